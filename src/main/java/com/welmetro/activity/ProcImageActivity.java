/*
 * Lets the user rotate and crop one existing image file, named by the "image_fn" extra, and then
 * keep or drop the result. Edits go to a side file named after the original with "-proc" appended.
 * Rotation writes that side file directly. The crop request reads the side file, or the original
 * if no side file exists yet, and writes its result to the side file. The view always shows the
 * side file when it exists, else the original. OK renames a non-empty side file over the original
 * and Cancel deletes it; both set the activity result and finish.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.welmetro.R;
import com.welmetro.image.ImageLoader;
import com.welmetro.utils.Misc;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Process one image file: crop / rotate. image file is
 * specified via intent extra: "image_fn".
 * 
 */
public class ProcImageActivity extends Activity {
	/**
	 * Request code sent with the crop intent; onActivityResult does not check it.
	 */
	private final static int ID_CROP_IMAGE = 8233;
	public final static String IMAGE_FILENAME = "image_fn";
	private final static int MAX_W = 1800;
	private final static int MAX_H = 1800;

	private File mImageFile;
	/**
	 * Side file holding the edited image; deleted in onCreate so each session starts from the
	 * original.
	 */
	private File mMidFile;
	private ImageView mImageView;

	/**
	 * Turns the shown image by a quarter turn, shows the new bitmap and writes it to the side
	 * file.
	 */
	private class RotateOnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			Matrix matrix = new Matrix();
			// The pos button turns by -90 degrees; any other view id turns by +90.
			matrix.setRotate(v.getId() == R.id.act_proc_image_btn_pos ? -90 : 90);
			Bitmap bmp = null, bmpnew = null;
			BitmapDrawable drawable = (BitmapDrawable) mImageView.getDrawable();
			if (drawable != null) {
				bmp = drawable.getBitmap();
			}
			// Falls back to decoding from disk, side file first, when the view holds no bitmap
			// yet, for example before the loader has set one.
			if (bmp == null) {
				bmp = ImageLoader.decodeBitmapFile(mMidFile.exists() ? mMidFile : mImageFile, MAX_W, MAX_H);
			}
			bmpnew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			mImageView.setImageBitmap(bmpnew);
			// createBitmap can hand back the source itself, so the old bitmap is recycled only
			// when a new one was made; the new one stays in the view.
			if (bmp != bmpnew)
				bmp.recycle();
			// try to write this bitmap to file
			// Saved after every turn so a later crop or OK sees the rotated image.
			try (FileOutputStream stream = new FileOutputStream(mMidFile)) {
				bmpnew.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				stream.flush();
			} catch (Exception except) {
				Log.e("image", String.format("save bitmap to file fails: %s, %s", mMidFile.getPath(), except.toString()));
				// the middle file is corrupt, need delete it
				mMidFile.delete();
			}
		}
	}

	/**
	 * Starts the system crop screen. Before any edit, the input is the original and the output is
	 * the side file, so the original is untouched. Once the side file exists, it is both input and
	 * output.
	 */
	private class CropOnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean hasMidFile = mMidFile.exists();
			Intent intent = new Intent("com.android.camera.action.CROP");
			Uri fileIn = Uri.fromFile(hasMidFile ? mMidFile : mImageFile);
			Uri fileOut = hasMidFile ? fileIn : Uri.fromFile(mMidFile);
			intent.setDataAndType(fileIn, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("output", fileOut);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			// Asks the crop screen to write to the output uri rather than return the bitmap in the
			// result intent.
			intent.putExtra("return-data", false);
			startActivityForResult(intent, ID_CROP_IMAGE);
		}
	}

	/**
	 * Shared by OK and Cancel, which are told apart by view id.
	 */
	private class OkOnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.act_proc_image_btn_cancel) {
				mMidFile.delete();
				setResult(Activity.RESULT_CANCELED);
			} else {
				// replace original file with processed file
				if (mMidFile.length() > 0) {
					// On a failed rename the result is cancelled and a toast shows, and the side
					// file stays on disk.
					if (mMidFile.renameTo(mImageFile)) {
						setResult(Activity.RESULT_OK);
					} else {
						setResult(Activity.RESULT_CANCELED);
						Toast.makeText(ProcImageActivity.this, "图片处理结果文件替换失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					setResult(Activity.RESULT_OK);
				}
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String fn = getIntent().getStringExtra(IMAGE_FILENAME);
		// The assignment inside the condition sets mImageFile; a name rejected by
		// Misc.isNullString, or a file that does not exist, ends the activity before any layout is
		// set.
		if (Misc.isNullString(fn) || ((mImageFile = new File(fn)).exists() == false) ) {
			Toast.makeText(this, R.string.msg_no_imagefile_todo, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mMidFile = new File(String.format("%s-proc", fn));
		// Removes a side file left over from an earlier run.
		mMidFile.delete();

		setContentView(R.layout.activity_proc_image);
		mImageView = (ImageView)findViewById(R.id.act_proc_image_view);
		// Width and height are packed into one Integer: 1800*10000+1800 = 18001800, which stays
		// unambiguous only while the height is below 10000.
		mImageView.setTag(ImageLoader.ID_IMAGEVIEW_SIZE, Integer.valueOf(MAX_W*10000+MAX_H));

		View.OnClickListener onClickListener = new RotateOnClickListener();
		findViewById(R.id.act_proc_image_btn_pos).setOnClickListener(onClickListener);

		onClickListener = new CropOnClickListener();
		findViewById(R.id.act_proc_image_btn_crop).setOnClickListener(onClickListener);

		onClickListener = new OkOnClickListener();
		findViewById(R.id.act_proc_image_btn_ok).setOnClickListener(onClickListener);
		findViewById(R.id.act_proc_image_btn_cancel).setOnClickListener(onClickListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again when the crop screen closes, so the view reloads and shows the
		// cropped side file.
		ImageLoader.setImageViewFromFile(mImageView, mMidFile.exists() ? mMidFile : mImageFile);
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
		// Drops the view's image while hidden; onStart loads it again.
		ImageLoader.replaceImageView(mImageView, null);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
