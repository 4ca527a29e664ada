/*
 * Shows a queue of articles to a logged-in user for review, one at a time, and sends each verdict
 * to the inspect server. A background thread fetches a page of articles into mArticleList under
 * mListLock, then posts to InspHandler on the UI thread, which shows the head of the queue through
 * loadArticle. Each button click sends the verdict request on its own thread, drops the head,
 * shows the next article and refills the queue once it runs low. A mCurrentArticleId of 0 marks
 * that no article is on screen, and both the click listener and the handler test for it.
 */
package com.welmetro.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.image.ImageLoader;
import com.welmetro.model.Article;
import com.welmetro.model.User;
import com.welmetro.utils.Login;
import com.welmetro.utils.Misc;
import com.welmetro.utils.net.HttpClient;
import com.welmetro.utils.net.NetworkStatus;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspectActivity extends ActionBarActivity {

	/**
	 * Page size, sent as the num parameter of each fetch request.
	 */
	private static final int N_ARTICLE_PER_PAGE = 10;
	private InspHandler mHandler;
	/**
	 * Id of the article on screen. A value of 0 means the queue was empty when last drawn, so
	 * clicks are ignored and the next successful fetch draws the head.
	 */
	private int mCurrentArticleId;
	private LinkedList<Article> mArticleList;
	/**
	 * Guards mArticleList, which the fetch thread fills while the UI thread peeks at and removes
	 * from it.
	 */
	private Object mListLock;

	private ImageView mIvImage;
	private TextView mTvContent;
	private TextView mTvTags;
	/**
	 * Set while a fetch thread runs so that a non-forced refill does not start a second fetch. It
	 * is volatile because the fetch thread clears it.
	 */
	private volatile boolean mLoadingList = false;



	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.goback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check login
		User user = Login.getUser();
		// A missing user or an id of 0 counts as not logged in, and the activity closes before any
		// layout or fetch is set up.
		if (user == null || user.id == 0) {
			Toast.makeText(this, R.string.msg_login_for_inspect, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		setContentView(R.layout.activity_inspect);

		// 用户 id 大于 20000 时隐藏“废文”按钮
		if (user.id > 20000)
			findViewById(R.id.act_inspect_rubbish).setVisibility(View.GONE);

		InspectOnClickListener onclick = new InspectOnClickListener();
		findViewById(R.id.act_inspect_rubbish).setOnClickListener(onclick);
		findViewById(R.id.act_inspect_ok).setOnClickListener(onclick);
		findViewById(R.id.act_inspect_no).setOnClickListener(onclick);
		findViewById(R.id.act_inspect_pass).setOnClickListener(onclick);

		mTvContent = (TextView) findViewById(R.id.act_inspect_content);
		mTvTags = (TextView) findViewById(R.id.act_inspect_tags);
		mIvImage = (ImageView) findViewById(R.id.act_inspect_image);

		// set ImageView mark， for adjusting size to Screen.
		int wMax = getWindowManager().getDefaultDisplay().getWidth();
		// The image width is the screen width less 14dp of margin. For example, 1080 px at density
		// 3 gives 1080 - 42 = 1038, which is stored as a tag under the ImageLoader key.
		int w = wMax - (int) (14 * getResources().getDisplayMetrics().density);
		mIvImage.setTag(ImageLoader.ID_IMAGEVIEW_FIXWID, Integer.valueOf(w));

		initActionBar();
		mListLock = new Object();
		mArticleList = new LinkedList<Article>();
		mHandler = new InspHandler();
		// The lock, list and handler must exist before this first fetch, since its thread uses all
		// three.
		tryLoadArticleList(false);
	}

	// 右上角的menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_article_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// for menu click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh_article:
			// Refresh forces a fetch even while one is running, and the new page replaces the
			// queue.
			tryLoadArticleList(true);
			break;

		default:
			// Any other item, including the up arrow, closes the activity.
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, so coming back redraws the current head. On the first start
		// the list is usually still empty, so the empty-queue prompt shows until the fetch
		// arrives.
		loadArticle();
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
		super.onStop();
	}

	private void tryLoadArticleList(boolean clearIt) {
		// A fetch starts when forced, or when fewer than three articles remain and none is
		// running. For example, with 2 queued and no fetch running, it requests 10 more and
		// appends them after the 2.
		if (clearIt || (mArticleList.size() < 3 && !mLoadingList)) {
			mLoadingList = true;
			new Thread("xqb-inspect-fetch") {
				@Override
				public void run() {
					try {
						String resp = HttpClient.getInstance().getText(String.format("%s/fetch?num=%d", Config.value.mInspectServer, N_ARTICLE_PER_PAGE));
						if (Misc.isNullString(resp)) {
							Log.e("insp", "nothing return from server");
						} else {
							JSONObject jsonObj = new JSONObject(resp);
							// A non-zero err field sends the server's err_msg string to the
							// handler, which shows it in a toast.
							if (jsonObj.getInt("err") != 0) {
								InspectActivity.this.mHandler.sendMessage(InspectActivity.this.mHandler.obtainMessage(InspHandler.ID_FETCH_FAIL, jsonObj.getString("err_msg")));
							} else {
								ImageLoader imgLdr;
								// Thumbnails are preloaded only on Wi-Fi. Otherwise imgLdr stays
								// null and each image loads when it is shown.
								if(NetworkStatus.isWifiType())
									imgLdr= ImageLoader.tryGetInstance();
								else
									imgLdr = null;
								JSONArray jsonArr = jsonObj.getJSONArray("articles");
								synchronized (mListLock) {
									// Clearing inside the same lock as the appends means the UI
									// thread never peeks at a half-replaced queue.
									if (clearIt)
										mArticleList.clear();
									for (int i = 0; i < jsonArr.length(); i++) {
										Article art = new Article(jsonArr.getJSONObject(i));
										mArticleList.add(art);
										if(imgLdr!=null && !Misc.isNullString(art.thumbnail))
											imgLdr.notifyPreLoad(art.thumbnail);
									}
								}
								// A forced refresh always redraws the head, while a normal fetch
								// draws it only if the empty prompt is on screen.
								mHandler.sendEmptyMessage(clearIt ? InspHandler.ID_REFRESH_QUEUE : InspHandler.ID_FETCH_OK);
							}
						}
					} catch (Exception e) {
						Log.w("insp", String.format("fetch article to inspect fail: %s", e.toString()), e);
						// no msg to user since this thread is silent
					}
					// Cleared after empty responses and caught exceptions as well, so later
					// refills can start.
					mLoadingList = false;
				}
			}.start();
		}
	}

	 private void loadArticle() {
		Article art;
		synchronized (mListLock) {
			// peek leaves the article in the queue; it is removed only when a verdict button is
			// clicked.
			art = mArticleList.peek();
		}
		if (art == null) {
			// prompt that list is drained
			mTvContent.setText("待审核队列已空，请刷新列表…");
			mTvTags.setVisibility(View.GONE);
			// Setting 0 here makes the buttons do nothing until a fetch draws a new article.
			mCurrentArticleId = 0;
		} else {
			mCurrentArticleId = art.id;
			mTvContent.setText(art.content);

			if (Misc.isNullString(art.tags)) {
				mTvTags.setVisibility(View.GONE);
			} else {
				mTvTags.setText(art.tags);
				mTvTags.setVisibility(View.VISIBLE);
			}

			// case ImageView
			if (Misc.isNullString(art.thumbnail)) {
				ImageLoader.replaceImageView(mIvImage, null);
				mIvImage.setVisibility(View.GONE);
			} else {
				// The loading placeholder goes in first so the previous article's picture does not
				// linger while the thumbnail loads.
				ImageLoader.replaceImageView(mIvImage, XqbApp.smImageLoading);
				ImageLoader.getInstance().loadPictureToImageView(art.thumbnail, mIvImage, true, null);
				mIvImage.setVisibility(View.VISIBLE);
			}
		}
	}

	private class InspectOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (mCurrentArticleId != 0) {
				// req Server
				String resTag = (String) v.getTag();
				final String url = String.format("%s/inspect/%d/%s", Config.value.mInspectServer, mCurrentArticleId, resTag);
				// The request's result is ignored, so the local queue advances whether or not the
				// server accepts the verdict.
				new Thread("xqb-inspect2") {
					@Override
					public void run() {
						HttpClient.getInstance().getText(url);
					}
				}.start();

				// local delete
				synchronized (mListLock) {
					try {
						// removeFirst throws on an empty list, and that exception is dropped here
						// so the redraw below still runs.
						mArticleList.removeFirst();
					} catch (Exception ex) {
					}
				}

				loadArticle();

				// Tops up the queue when fewer than three articles remain after this removal.
				tryLoadArticleList(false);
			}
		}
	}

	/**
	 * Created on the UI thread in onCreate, so fetch results reach the views only through this
	 * handler.
	 */
	private class InspHandler extends Handler {
		public static final int ID_FETCH_OK = 128;
		public static final int ID_FETCH_FAIL = 129;
		public static final int ID_REFRESH_QUEUE = 130;

		@Override
		public void handleMessage(Message msg) {
			if (ID_FETCH_OK == msg.what) {
				if (mCurrentArticleId == 0)
					loadArticle();
			} else if (ID_FETCH_FAIL == msg.what) {
				// The message object is the server's err_msg. It also replaces the content text
				// when no article is on screen.
				String s = (String) msg.obj;
				Toast.makeText(InspectActivity.this, s, Toast.LENGTH_SHORT).show();
				if (mCurrentArticleId == 0)
					mTvContent.setText(s);
			} else if (ID_REFRESH_QUEUE == msg.what) {
				loadArticle();
			}
		}
	}
}
