/*
 * Shows a splash screen with the app version, warms up image loading, the hot article cache and
 * the poster, then opens ArticleListActivity. On the first start it shows a swipeable guide of
 * cover images with indicator dots and a start button instead; otherwise it moves on by itself
 * after two seconds. The back key, the start button, the timer and reaching the last guide page
 * all lead to startArticleList, which cancels any pending timer message.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.image.ImageLoader;
import com.welmetro.text.ArticleList;
import com.welmetro.text.Poster;

import java.util.LinkedList;

public class CoverActivity extends Activity {
	/**
	 * Milliseconds the splash stays up on a normal start.
	 */
	private static final int MS_WAIT_TIME = 2000;
	private static final int ID_MSG_GONE = 101;
	private static final int ID_MSG_INIT = 103;

	private SwitchHandler mHandler;
	/**
	 * When true, the back key opens the list instead of leaving; it starts true, and in the guide
	 * it is true only on the page that shows the start button.
	 */
	private boolean mKeyBackStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover);
		mHandler = new SwitchHandler();
		// The message is posted rather than run inline, so the preloading happens after onCreate
		// returns.
		mHandler.sendEmptyMessage(ID_MSG_INIT);
		((TextView) findViewById(R.id.act_cover_vertext)).setText(String.format("Ver_%s", Config.value.mVersionName));
		mKeyBackStart = true;
		if (Config.value.mFirstStart) {
			// The first start of an installed version shows the guide pages; the last one opens the list.
			ViewGroup indicator = (ViewGroup) findViewById(R.id.cover_indicator);
			View start = findViewById(R.id.cover_start);
			start.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startArticleList();
				}
			});
			ViewPager pager = (ViewPager) findViewById(R.id.cover_viewpager);
			pager.setAdapter(new CoverPagerAdapter(this, R.array.cover_images, indicator));
			pager.setOnPageChangeListener(new CoverPagerListener(indicator, start));
			pager.setVisibility(View.VISIBLE);
			// The flag is cleared and saved as soon as the guide is set up, so the guide appears
			// only once even if the app exits during it.
			Config.value.mFirstStart = false;
			Config.value.saveConfigValue();
		} else {
			mHandler.sendEmptyMessageDelayed(ID_MSG_GONE, MS_WAIT_TIME);
		}
		StatService.setLogSenderDelayed(10);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && mKeyBackStart) {
			startArticleList();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void startArticleList() {
		if (mHandler != null) {
			// Dropping the pending timer message keeps a back press or button tap before the two
			// seconds end from opening the list a second time.
			mHandler.removeMessages(ID_MSG_GONE);
		}
		startActivity(new Intent(this, ArticleListActivity.class));
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private class SwitchHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ID_MSG_INIT:
				// The return values are discarded; only the side effects of these calls matter
				// here.
				ImageLoader.getInstance();
				ArticleList.getFromCache("hot");
				Poster.getInstance();
				break;
			case ID_MSG_GONE:
				startArticleList();
				break;
			}
		}
	}

	private class CoverPagerListener implements ViewPager.OnPageChangeListener {
		private ViewGroup mViewGroup;
		private View mStart;

		public CoverPagerListener(ViewGroup viewGroup, View startView) {
			mViewGroup = viewGroup;
			mStart = startView;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int index) {
			// nPage is the indicator's child count, and the adapter adds one dot fewer than there
			// are images. With 4 images there are 3 dots: index 2 shows the start button, and
			// index 3, the last image, opens the list directly.
			int nPage = mViewGroup.getChildCount();
			for (int i = 0; i < nPage; i++) {
				View v = mViewGroup.getChildAt(i);
				v.setEnabled(i == index);
			}
			mKeyBackStart = index + 1 == nPage;
			mStart.setVisibility(mKeyBackStart ? View.VISIBLE : View.INVISIBLE);
			if (index ==  nPage) {
				startArticleList();
			}
		}
	}

	private class CoverPagerAdapter extends PagerAdapter {
		private Context mContext;
		private TypedArray mCoverImages;
		private LinkedList<ImageView> mViewPool;
		private ImageView[] mViewList;

		/**
		 * Builds a dot for every image except the last and enables only the first, to match page
		 * 0.
		 */
		public CoverPagerAdapter(Context context, int imageIds, ViewGroup viewGroup) {
			mContext = context;
			mCoverImages = context.getResources().obtainTypedArray(imageIds);
			mViewPool = new LinkedList<ImageView>();
			mViewList = new ImageView[mCoverImages.length()];
			// 10 dp converted to pixels, for example 20 px at density 2.0.
			int pd = (int) (10 * context.getResources().getDisplayMetrics().density);
			for (int i = 0; i < mCoverImages.length()-1; i++) {
				ImageView iv = new ImageView(context);
				iv.setPadding(pd, pd, pd, pd);
				iv.setImageResource(R.drawable.indicator_point);
				iv.setEnabled(i == 0);
				viewGroup.addView(iv);
			}
		}

		@Override
		public int getCount() {
			return mCoverImages.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// mViewList records which view currently shows this position; that view goes back into
			// the pool for reuse.
			ImageView v = mViewList[position];
			container.removeView(v);
			mViewPool.offer(v);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A pooled view is reused when one exists; a new ImageView is created only when the
			// pool is empty.
			ImageView v = mViewPool.poll();
			if (v == null) {
				v = new ImageView(mContext);
			}
			v.setImageDrawable(mCoverImages.getDrawable(position));
			mViewList[position] = v;
			container.addView(v);
			return v;
		}

	}
}
