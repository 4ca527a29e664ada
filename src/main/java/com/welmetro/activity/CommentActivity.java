/*
 * Shows one article and its comments in a list backed by CommentAdapter. When an "aids" id array
 * is passed, the list sits inside a three-page ViewPager that lets the reader flip to the next
 * article of that array. The pager keeps a back page before and after the article lists, and
 * landing on either one ends the activity through completeSingleArticle, as do the back key and
 * any action-bar item. mCurrentListView and article track whichever list is showing and are shared
 * by result handling, the report dialog and the vote data returned to the caller.
 */
package com.welmetro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.activity.adapter.CommentAdapter;
import com.welmetro.activity.manactivity.ManLeftRightFlipActivity;
import com.welmetro.model.Article;
import com.welmetro.model.Comment;
import com.welmetro.service.TimerPullService;
import com.welmetro.text.ArticleList;
import com.welmetro.text.CommentList;
import com.welmetro.text.Poster;

public class CommentActivity extends ActionBarActivity {
	/**
	 * Request codes for startActivityForResult; a successful LOGIN_REQUEST chains straight into
	 * posting a comment under POST_COMMENT_REQUEST.
	 */
	public static final int POST_COMMENT_REQUEST = 1178;
	public static final int LOGIN_REQUEST = 1177;
	/**
	 * Ids of the articles the pager may step through, in order; null or empty selects the
	 * single-list layout.
	 */
	private int[] mArticleIds;

	private ListView mCurrentListView;
	/**
	 * Set only in pager mode, so gotoFirstComment scrolls to the first comment once and not on
	 * every onStart.
	 */
	private boolean mFirstStart;
	private Article article;
	/**
	 * True when opened from the pull-best notification; closing then opens the article list
	 * instead of returning a result.
	 */
	private boolean mSourceFromNotify;

	/**
	 * The back key closes through completeSingleArticle, so the caller still gets the vote data or
	 * the list is reopened.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			completeSingleArticle();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action-bar item, including the up arrow enabled in onCreate, closes the screen the
		// same way as back.
		completeSingleArticle();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.goback);
		actionBar.setDisplayShowCustomEnabled(true);

		Intent intent = getIntent();
		String src = intent.getStringExtra("src");
		if (src != null) {
			StatService.onEvent(this, "Article", src);
		}
		// Any other source, or none, counts as a normal open from within the app.
		mSourceFromNotify = TimerPullService.ID_PULL_BEST.equals(src);
		if (mSourceFromNotify) {
			StatService.onEvent(this, "PullBest", "show");
			long stamp = intent.getLongExtra("stamp", 0);
			// A missing stamp reads as 0 and is not stored, which keeps the last saved
			// best-article time.
			if (stamp > 0) {
				Config.value.mLastBestArticleTimeStamp = stamp;
				getSharedPreferences(Config.ID_PREF_PULLSRV, Context.MODE_PRIVATE).edit()
						.putLong(Config.ID_LAST_BEST_ARTICLE, stamp).commit();
			}
		}

		mArticleIds = intent.getIntArrayExtra("aids");

		article = (Article) intent.getSerializableExtra("ARTICLE");
		// Without an id list only this article is shown, so no pager or next-article lookup is
		// needed.
		if (mArticleIds == null || mArticleIds.length == 0) {
			setContentView(R.layout.activity_comment_list);

			ReportCommentListener reportListen = new ReportCommentListener();
			// The cached list may be null; when present, its total count overwrites the article's
			// comment count.
			CommentList.ListAndMore commentList = CommentList.getFromCache(article.id);
			if (commentList != null) {
				article.comment = commentList.mNumAll;
			}
			mCurrentListView = (ListView) findViewById(R.id.commentList);
			mCurrentListView.setAdapter(new CommentAdapter(this, commentList, article));
			mCurrentListView.setOnItemLongClickListener(reportListen);
		} else {
			setContentView(R.layout.article_viewpager);
			ViewPager viewpager = (ViewPager) findViewById(R.id.article_viewpager);
			// getNextArticle runs before the pager exists, so page 2 already holds either the next
			// article or the tail back page.
			viewpager.setAdapter(new ArticlePagerAdapter(this, article, getNextArticle(article.id)));
			viewpager.setOnPageChangeListener(new ArticlePagerListener(viewpager));

			// Page 0 is the head back page, so the article list at page 1 is where the reader
			// starts, reached without animation.
			viewpager.setCurrentItem(1, false);
			mFirstStart = true;

			// The flip guide is shown only on the first pager open; after that the flag is cleared
			// in this activity's own preferences.
			if (getPreferences(Context.MODE_PRIVATE).getBoolean("firstFlip", true)) {
				Intent in = new Intent(this, ManLeftRightFlipActivity.class);
				in.putExtra("layout", R.layout.activity_man_article_switch);
				startActivity(in);
				getPreferences(Context.MODE_PRIVATE).edit().putBoolean("firstFlip", false).commit();
			}
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Called on every start, but mFirstStart limits the jump to the first one.
		gotoFirstComment();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			if (POST_COMMENT_REQUEST == requestCode) {
				CommentList.ListAndMore commentList = CommentList.getFromCache(article.id);
				if (mCurrentListView != null) {
					// The row count is read before the adapter is updated, so the scroll lands on
					// the last row that existed before the post; with 12 rows, row 11 is placed
					// half the list height from the top.
					int oriCount = mCurrentListView.getCount();
					CommentAdapter adapter = (CommentAdapter) mCurrentListView.getAdapter();
					adapter.updateCommentList(commentList, true);
					adapter.notifyDataSetChanged();
					int y = mCurrentListView.getHeight();
					mCurrentListView.setSelectionFromTop(oriCount - 1, y >> 1);
				}
			}
			if (LOGIN_REQUEST == requestCode) {
				// A successful login opens the comment editor, whose result returns here as
				// POST_COMMENT_REQUEST and refreshes the list.
				Intent in = new Intent(this, PostCommentActivity.class);
				in.putExtra("src", "sa");
				in.putExtra("article", article);
				startActivityForResult(in, POST_COMMENT_REQUEST);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * From the notification this opens the article list; otherwise it returns the current list
	 * adapter's vote data under "vc-back" with RESULT_OK, so mCurrentListView must be set in that
	 * case.
	 */
	private void completeSingleArticle() {
		if ( mSourceFromNotify ) {
			startActivity(new Intent(this, ArticleListActivity.class));
		} else {
			Intent in = new Intent();
			in.putExtra("vc-back", ((CommentAdapter) mCurrentListView.getAdapter()).getVoteCommentBack());
			setResult(RESULT_OK, in);
		}
		finish();
	}

	public void gotoFirstComment() {
		// This needs a current list, the first start and more than two rows; row 1 is then placed
		// at half the list height, for example 400 px down in an 800 px list.
		if (mCurrentListView != null && mFirstStart && ((CommentAdapter) mCurrentListView.getAdapter()).getCount() > 2) {
			int y = mCurrentListView.getHeight();
			mCurrentListView.setSelectionFromTop(1, y >> 1);
			mFirstStart = false;
		}
	}

	/**
	 * Finds currentAid by linear search and loads the following id through ArticleList. With ids
	 * {5, 8, 9}, 8 gives index 1 and loads 9, while 9 gives index 2 and returns null. An id not in
	 * the array also returns null, because the index then equals the length.
	 */
	private Article getNextArticle(int currentAid) {
		Article article = null;
		if (mArticleIds != null) {
			int index = 0;
			for (int id : mArticleIds) {
				if (id == currentAid) {
					break;
				}
				index++;
			}
			if(index >= 0 && index + 1 < mArticleIds.length) {
				int aid = mArticleIds[index + 1];
				article = ArticleList.getArticle(aid);
			}
		}
		return article;
	}

	/**
	 * Holds four views for three pages: slot 0 is the head back page, slot 1 the current list,
	 * slot 2 the next list or the tail back page, and slot 3 always the tail back page. The tags
	 * tell onPageSelected what kind of page it is: 0 for a list, 1 for the head back page, 2 for
	 * the tail back page.
	 */
	private class ArticlePagerAdapter extends PagerAdapter {
		private View[] mViewList;

		public ArticlePagerAdapter(Activity activity, Article article, Article nextArticle) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			mViewList = new View[4];
			mViewList[0] = inflater.inflate(R.layout.singlearticle_headback, null);
			mViewList[0].setTag(Integer.valueOf(1));
			mViewList[3] = inflater.inflate(R.layout.singlearticle_tailback, null);
			mViewList[3].setTag(Integer.valueOf(2));

			mViewList[1] = inflater.inflate(R.layout.activity_comment_list, null);
			ReportCommentListener reportListen = new ReportCommentListener();
			CommentList.ListAndMore commentList = CommentList.getFromCache(article.id);
			if (commentList != null) {
				article.comment = commentList.mNumAll;
			}
			ListView listView = (ListView) mViewList[1].findViewById(R.id.commentList);
			listView.setAdapter(new CommentAdapter(CommentActivity.this, commentList, article));
			listView.setOnItemLongClickListener(reportListen);
			mViewList[1].setTag(Integer.valueOf(0));
			// With no next article, page 2 shares the tail back view with slot 3.
			if (nextArticle != null) {
				mViewList[2] = LayoutInflater.from(activity).inflate(R.layout.activity_comment_list, null);
				ListView nextListView = (ListView)mViewList[2].findViewById(R.id.commentList);
				nextListView.setAdapter(new CommentAdapter(CommentActivity.this, CommentList.getFromCache(nextArticle.id), nextArticle));
				nextListView.setOnItemLongClickListener(reportListen);
				mViewList[2].setTag(Integer.valueOf(0));
			} else {
				mViewList[2] = mViewList[3];
			}
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object keyObj) {
			return view == keyObj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViewList[position]);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = mViewList[position];
			container.addView(v);
			return v;
		}

		/**
		 * Returns the slot that now holds the view, so after switchNextArticle the view that was
		 * page 2 reports 1. The first matching slot wins, so a tail back view held in both slots 2
		 * and 3 reports 2.
		 */
		@Override
		public int getItemPosition(Object object) {
			int position = 0;
			for (View v:mViewList) {
				if (v == object) {
					break;
				}
				position ++;
			}
			return position;
		}
		public View getView(int index) {
			return mViewList[index];
		}

		/**
		 * Moves the next article into the middle slot and reuses the old middle list for the
		 * article after it, refilling its adapter from the comment cache. When there is no further
		 * article, the tail back page takes slot 2.
		 */
		public void switchNextArticle(Article article) {
			View oriCur = mViewList[1];
			mViewList[1] = mViewList[2];
			if (article == null) {
				mViewList[2] = mViewList[3];
			} else {
				CommentAdapter ca = (CommentAdapter) ((ListView)oriCur.findViewById(R.id.commentList)).getAdapter();
				CommentList.ListAndMore commentList = CommentList.getFromCache(article.id);
				ca.renewCommentAdapter(commentList, article);
				mViewList[2] = oriCur;
			}
			// Makes the pager call getItemPosition again and move its views to their new slots.
			notifyDataSetChanged();
		}
	}

	private class ArticlePagerListener implements ViewPager.OnPageChangeListener {
		private ViewPager mVP;

		public ArticlePagerListener(ViewPager viewPager) {
			mVP = viewPager;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int index) {
			ArticlePagerAdapter apa = (ArticlePagerAdapter) mVP.getAdapter();
			View v = apa.getView(index);
			int tag = ((Integer)v.getTag()).intValue();
			if (tag == 0) { // ListView
				mCurrentListView = (ListView) v.findViewById(R.id.commentList);
				CommentAdapter ca = (CommentAdapter) mCurrentListView.getAdapter();
				// Row 0 of a list adapter is taken as its Article; this also updates the
				// activity's current article, which reports and posting use.
				article = (Article) ca.getItem(0);
				setTitle(String.format("糗事 #%d", article.id));
				// Reaching page 2 shifts the pages, so the article just shown moves to page 1 and
				// the article after it is placed behind it.
				if (2 == index) { // At the tail
					apa.switchNextArticle(getNextArticle(article.id));
				}
			} else { // The backs
				// The head back page closes at once; the tail back page stays on screen for 1.2 s
				// before closing.
				if (1 == tag) {
					setTitle("糗事");
					completeSingleArticle();
				} else {
					setTitle("糗事");
					new Handler() {
						public void handleMessage(Message msg) {
							completeSingleArticle();
						}
					}.sendEmptyMessageDelayed(1, 1200);
				}
			}
		}
	}

	private class ReportCommentListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// One listener serves every list, and the adapter row is either a Comment or the
			// Article itself.
			Object obj = ((CommentAdapter) parent.getAdapter()).getItem(position);
			Log.d("item", String.format("long click at: %s", obj));
			if (obj instanceof Comment) {
				final Comment cmt = (Comment) obj;
				String msg = String.format("举报%d楼评论：%s", cmt.floor, cmt.content);
				AlertDialog.Builder dlgBlder = new AlertDialog.Builder(CommentActivity.this);
				dlgBlder.setTitle(msg).setItems(R.array.comment_report_reason, 
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the index of the chosen reason in comment_report_reason;
							// the article id comes from the activity's current article, not from
							// the list.
							Poster.reportComment(article.id, cmt.id, which);
						}
				}).setNegativeButton(getResources().getString(R.string.cancel_string), null).create().show();
			} else if (obj instanceof Article) {
				Article art = (Article) obj;
				Log.i("share", "to share article: " + art.id);
				Intent in = new Intent(CommentActivity.this, ShareActivity.class);
				in.putExtra("article", art);
				startActivity(in);
			}

			// Returning false leaves the long click unconsumed.
			return false;
		}
	}
}
