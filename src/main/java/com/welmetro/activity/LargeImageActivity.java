/*
 * Shows one picture full screen, taken from the url extra, with the thumbnail from the nail extra
 * as a placeholder while the full image downloads. onStart uses the cached local file if there is
 * one. Otherwise it shows a progress dialog and downloads the file into the cache on a background
 * thread. ProgressHandler turns progress, success and failure into UI changes on the main thread:
 * on success a GIF goes into the GifView and any other image into an ImageView. enableSaveTool
 * then wires SaveOrRotateListener to the save button and image views, so taps show the tool bar
 * for two seconds and the save button copies the cached file to the public Pictures folder.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.baidu.mobstat.StatService;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.image.ImageLoader;
import com.welmetro.image.ImageLocalFile;
import com.welmetro.utils.net.HttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LargeImageActivity extends Activity {
	private String mImageUrl;
	private String mThumbnailUrl;
	private ImageView mLargeImageView, mThumbnailView;
	private GifView mGifView;
	/**
	 * Created lazily by showProgDialog and reused. hideProgDialog only hides it; it is dismissed
	 * in onDestroy.
	 */
	private ProgressDialog mProgDlg=null;
	/**
	 * Stays null until enableSaveTool runs after a successful load, which also creates mOnClick.
	 */
	private View mImageToolLayout = null;
	/**
	 * Null until the image has loaded, so touches before then do nothing.
	 */
	private SaveOrRotateListener mOnClick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mThumbnailUrl = intent.getStringExtra("nail");
		mImageUrl = intent.getStringExtra("url");
		if (mImageUrl == null) {
			finish();
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_large_image);
		mThumbnailView = (ImageView) findViewById(R.id.large_image_iv);
		mLargeImageView = (ImageView) findViewById(R.id.large_image_iv2);
		mGifView = (GifView) findViewById(R.id.large_image_gif);
	}

	@Override
	protected void onStart() {
		super.onStart();

		File fileTarget = ImageLocalFile.getInstance().getImageLocalFile(mImageUrl);
		final ProgressHandler progressHandler = new ProgressHandler();
		// With a cached file there is no dialog and no download. ID_OK is posted, so it is handled
		// after onStart returns.
		if(fileTarget!=null && fileTarget.exists()) {
			progressHandler.sendEmptyMessage(ProgressHandler.ID_OK);
		} else {
			// show progress dialog and the thumbnail while downloading
			showProgDialog("正在下载图片…");
			mProgDlg.setProgress(1);
			File filenail = ImageLocalFile.getInstance().getImageLocalFile(mThumbnailUrl);
			if(filenail!=null && filenail.exists())
				ImageLoader.getInstance().loadPictureToImageView(mThumbnailUrl, mThumbnailView);
			else
				ImageLoader.replaceImageView(mThumbnailView, XqbApp.smImageLoading);

			// The cache file name is the url's hashCode in hex, e.g. a hash of 255 gives ff. The
			// same key registers the downloaded file with ImageLocalFile.
			final int key = mImageUrl.hashCode();
			final File downloadFile = ImageLocalFile.getCacheFilePath(Integer.toHexString(key));
			new Thread("largimg-dl0") {
				@Override
				public void run() {
					final int msgid;
					// One download at a time writes the cache file: a viewer started again, or
					// recreated, meanwhile waits and then finds the file that the first one saved.
					// Download progress is reported to progressHandler on the UI thread.
					synchronized (LargeImageActivity.class) {
						File done = ImageLocalFile.getInstance().getImageLocalFile(mImageUrl);
						if (done != null && done.exists()) {
							msgid = ProgressHandler.ID_OK;
						} else if (HttpClient.getInstance().getImageToFile(mImageUrl, downloadFile, progressHandler)) {
							msgid = ProgressHandler.ID_OK;
							ImageLocalFile.getInstance().setImageLocalFile(key, downloadFile);
						} else {
							msgid = ProgressHandler.ID_FAIL;
						}
					}
					// Sent after the lock is released, and on success only after the file has been
					// registered.
					progressHandler.sendEmptyMessage(msgid);
				}
			}.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Clears the large image when the activity stops. A GIF viewer is closed outright rather
		// than kept in the background.
		ImageLoader.replaceImageView(mLargeImageView, null);
		super.onStop();
		if(mImageUrl.endsWith(".gif")) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed here because hideProgDialog only hides the dialog.
		if(mProgDlg!=null) mProgDlg.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finger lift that reaches the activity acts like a tap with no view, which shows the
		// tool bar.
		if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP && mOnClick!=null)
			mOnClick.onClick(null);
		return super.onTouchEvent(event);
	}

	private void showProgDialog(String s) {
		if (mProgDlg == null) {
			mProgDlg = new ProgressDialog(this);
			mProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Indeterminate spinner: download progress appears as text in the message, not as a
			// bar.
			mProgDlg.setIndeterminate(true);
		}
		mProgDlg.setMessage(s);
		mProgDlg.show();
	}

	private void hideProgDialog() {
		if(mProgDlg!=null) mProgDlg.hide();
	}

	private class SaveOrRotateListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final int vid;
			// A null view, passed from onTouchEvent or enableSaveTool, maps to id 0, the
			// show-tool-bar case.
			if (v == null) vid = 0;
			else vid = v.getId();
			if (R.id.large_image_save == vid) {
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					File srcFile = ImageLocalFile.getInstance().getImageLocalFile(mImageUrl);
					if(srcFile==null) {
						Toast.makeText(LargeImageActivity.this, R.string.msg_unknown_error, Toast.LENGTH_SHORT).show();
						return;
					}
					File dir = new File(
							Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							"xqb");
					// If a file holds the folder's name, it is deleted so the folder can be made.
					if (!dir.isDirectory()) {
						dir.delete();
						dir.mkdir();
					}
					// The saved name is the url's last path segment, e.g. .../a/b.jpg saves as
					// b.jpg and replaces any file with that name.
					File file = new File(dir, mImageUrl.substring(mImageUrl
							.lastIndexOf('/') + 1));
					try (BufferedInputStream bis = new BufferedInputStream ( new FileInputStream(srcFile));
							BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream ( file ))) {
						byte[] buf = new byte[1024];
						int len;
						// read returns -1 at end of stream, which ends the copy.
						// try-with-resources closes both streams whether the copy succeeds or
						// fails.
						while((len=bis.read(buf))>=0) {
							bos.write(buf,0,len);
						}
						bos.flush();
						Toast.makeText(LargeImageActivity.this, R.string.msg_image_saved,
								Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(LargeImageActivity.this, R.string.msg_io_error_tosave,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LargeImageActivity.this, R.string.msg_no_external_media_tosave,
							Toast.LENGTH_SHORT).show();
				}
			} else if (vid == 0) {
				// show the tool bar, hide it again after 2 seconds
				if (mHideHandler == null){
					mHideHandler = new Handler() {
						@Override
						public void handleMessage( Message msg ) {
							mImageToolLayout.setVisibility(View.INVISIBLE);
						}
					};
				}
				mImageToolLayout.setVisibility(View.VISIBLE);
				// Removing any pending hide first restarts the two-second timer on each tap.
				mHideHandler.removeMessages(11);
				mHideHandler.sendEmptyMessageDelayed(11,2000);
			} else {
				// Any other view id, such as a tap on an image view or on the thumbnail after a
				// failed download, closes the viewer.
				finish();
			}
		}
		private Handler mHideHandler = null;
	}

	private class ProgressHandler extends Handler {
		private static final int ID_OK = 1312_1203;
		private static final int ID_FAIL = 1312_1204;
		private static final int ID_GIF_FRAMECNT = 1312_1301;
		@Override
		public void handleMessage( Message msg ) {
			switch(msg.what) {
				// Download progress from HttpClient, with kilobytes done in arg1 and the total in
				// arg2.
				case HttpClient.ID_PROG_TICK:
					mProgDlg.setMessage(String.format("正在下载文件：%dk/%dk",msg.arg1,msg.arg2));
					break;
				case ID_OK:
					hideProgDialog();
					if(mImageUrl.endsWith(".gif")) {
						try {
							File f = ImageLocalFile.getInstance().getImageLocalFile(mImageUrl);
							mGifView.setHandler(this);
							mGifView.setGifImage(new FileInputStream(f));
						}
						catch (Exception e) {
							Log.e("LI-st",e.toString(),e);
						}
						enableSaveTool(true);
					} else {
						ImageLoader.getInstance().loadPictureToImageView(mImageUrl, mLargeImageView);
						enableSaveTool(false);
					}
					break;
				case ID_FAIL:
					hideProgDialog();
					String s = mImageUrl.endsWith(".gif")?"下载动画失败，单击图片返回":"下载大图失败，无法放大查看";
					Toast.makeText(LargeImageActivity.this, s, Toast.LENGTH_SHORT).show();
					// After a failure the thumbnail gets a listener whose tap falls through to the
					// finish branch, so tapping it closes the viewer.
					mThumbnailView.setOnClickListener( new SaveOrRotateListener() );
					break;
				case ID_GIF_FRAMECNT:
					// arg1 carries the frame number. A value of -1 hides the dialog, frame 1
					// reopens it, and every frame updates its text.
					if(-1==msg.arg1) {
						hideProgDialog();
					} else {
						if(1==msg.arg1){
							showProgDialog("");
							mProgDlg.setIndeterminate(true);
						}
						s = String.format("正在解码GIF：第 %d 帧",msg.arg1);
						if(mProgDlg!=null) {
							mProgDlg.setMessage(s);
						}
					}
					break;
			}
		}
	}

	private void enableSaveTool(boolean isGif) {
		if(isGif)
			mGifView.setVisibility(View.VISIBLE);
		else {
			mLargeImageView.setVisibility(View.VISIBLE);
			mLargeImageView.setClickable(true);
		}
		// The thumbnail is cleared and hidden now that the full image takes its place.
		ImageLoader.replaceImageView(mThumbnailView, null);
		mThumbnailView.setVisibility(View.INVISIBLE);
		// The listeners are wired only on the first call.
		if(mImageToolLayout==null) {
			mImageToolLayout = findViewById(R.id.large_image_tools);
			mOnClick = new SaveOrRotateListener();
			findViewById(R.id.large_image_save).setOnClickListener(mOnClick);
			mLargeImageView.setOnClickListener(mOnClick);
			mGifView.setOnClickListener(mOnClick);
		}
		// Calls the listener with no view so the tool bar shows briefly once the image appears.
		mOnClick.onClick(null);
	}
}
