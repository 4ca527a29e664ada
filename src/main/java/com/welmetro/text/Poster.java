/*
 * Queues article votes, articles, comments, suggestions and comment reports, and sends them to the
 * main server. Votes go through one looper thread: each vote is written to the local database and
 * kept in an in-memory map, and the database is read back on a timer and posted in batches.
 * Articles, comments and suggestions are each posted on their own short-lived thread. Each first
 * writes its content to a private file, which is deleted only after the server answers with err 0.
 * Recently commented articles are kept in a list that is saved to a file by a delayed message on
 * the same looper thread.
 */
package com.welmetro.text;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.activity.PostArticleActivity;
import com.welmetro.activity.PostCommentActivity;
import com.welmetro.image.ImageLoader;
import com.welmetro.model.Article;
import com.welmetro.model.User;
import com.welmetro.utils.LocalDatabase;
import com.welmetro.utils.Login;
import com.welmetro.utils.Misc;
import com.welmetro.utils.net.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poster {

	private static final int ID_SINGLE_VOTE = 1001;
	private static final int ID_INIT_VOTE_LIST = 1002;
	private static final int ID_VOTE_TO_SERVER = 1003;
	private static final int ID_SAVE_COMMENTED_ARTICLE = 1004;
	
	private static final String COMMENTED_ARTICLE_FILENAME = "commented-articles.objs";
	
	/**
	 * Writes happen under the Poster.class lock. The map is replaced whole when the database
	 * finishes loading and is created on demand by putVote.
	 */
	SparseIntArray mVotedArticle = null;	// K=article id, V=vote value
	/**
	 * Kept only in memory, so a comment reported in an earlier run can be reported again.
	 */
	private SparseBooleanArray mReportedComment;
	/**
	 * Stays null until getCommentedArticle loads it from the saved file or pushToCommentedArticle
	 * creates it.
	 */
	private LinkedList<Article> mCommentedArticle = null;
	
	private PostThread mThread;
	
	public static class Vote implements Serializable {
		private static final long serialVersionUID = 2126253588477970895L;

		/**
		 * id is the local database row id and is set only by the four-argument constructor. Votes
		 * built by putVote leave it 0.
		 */
		int id, articleId;
		int score;
		String extra;
		
		public Vote(int aid, int s, String e) {
			articleId = aid;
			score = s;
			extra = e;
		}
		
		public Vote(int aid, int s, String e, int id) {
			articleId = aid;
			score = s;
			extra = e;
			this.id = id;
		}
	}
	
	static class PostThread extends Thread {
		
		LocalDatabase mLocalDb = null;
		/**
		 * Starts true so the first upload cycle reads the database. It is set back to true by each
		 * queued vote and cleared when the database has nothing pending.
		 */
		boolean mMaybeHaveVote = true;
		/**
		 * Set after one cycle skips a single pending vote, so the next cycle sends it however many
		 * votes there are.
		 */
		boolean mBeenDelayed = false;
		
		/**
		 * handler bound to this thread's looper; null until the thread has started.
		 */
		public Handler mHandler = null;

		public PostThread() {
			super("post-thread");
		}

		@Override
		public void run() {
			// The Handler created next must come after prepare so it binds to this thread's
			// looper.
			Looper.prepare();
			
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					try {
						switch (msg.what) {
						case ID_INIT_VOTE_LIST:
							ArrayList<Vote> list = mLocalDb.getLocalVotes(true);
							if (list != null) {
								SparseIntArray sia = new SparseIntArray(list.size());
								for (Vote v : list) {
									sia.append(v.articleId, v.score);
								}
								// Votes made while the list loaded stay.
								synchronized (Poster.class) {
									// Vote values already put in memory by putVote while the
									// database was loading overwrite the loaded ones, so a fresh
									// vote is not undone by an older stored value.
									SparseIntArray made = smPoster.mVotedArticle;
									for (int i = 0; made != null && i < made.size(); i++) {
										sia.put(made.keyAt(i), made.valueAt(i));
									}
									smPoster.mVotedArticle = sia;
								}
								Log.i("vote", String.format("init vote sparseArray, " +
										"get %d votes", sia.size()));
							}
							break;
						case ID_VOTE_TO_SERVER:
							// Reschedules before any other work, so the cycle keeps running after
							// the early breaks below and after an exception caught at the bottom.
							mHandler.sendEmptyMessageDelayed(ID_VOTE_TO_SERVER, 
									Config.value.mVoteInterval);
							if (mMaybeHaveVote || mBeenDelayed) {
								list = mLocalDb.getLocalVotes(false);
								if (list != null && list.size() > 0) {
									// With one pending vote on the first check, the upload waits
									// one interval so it can be batched with later ones. For
									// example, one vote at cycle 1 is postponed, and at cycle 2 it
									// is sent even if still alone.
									if (!mBeenDelayed && list.size() < 2) {
										Log.d("post", "only one vote, pospone to next cycle");
										mBeenDelayed = true;
										break;
									}
									mBeenDelayed = false;
									boolean ok = postVoteServer(list);
									if (ok) {
										// Marks the last vote in the posted list as done. Nothing
										// is marked on failure, so the same votes are read and
										// retried next cycle.
										int lastId = list.get(list.size()-1).id;
										mLocalDb.setCompletedVoteId(lastId);
									}
									break;
								} else {
									mMaybeHaveVote = false;
									break;
								}
							}
							break;
						case ID_SINGLE_VOTE:
							Vote vote = (Vote)msg.obj;
							mLocalDb.putVote(vote.articleId, vote.score, vote.extra);
							mMaybeHaveVote = true;
							break;
						case ID_SAVE_COMMENTED_ARTICLE:
							// Drops the other save requests still waiting, so a burst of pushes
							// within 20 s produces a single write of the current list.
							this.removeMessages(ID_SAVE_COMMENTED_ARTICLE);
							Poster.getInstance().saveCommentedArticle();
							break;
						}
					} catch (Exception e) {
						Log.e("vote", String.format("msg process fail for %s: %s", 
								msg.what, e.toString()));
					}
				}
				
			};
			
			// Set before the looper starts, so every message, including ones sent from other
			// threads as soon as mHandler is visible, runs with the database ready.
			mLocalDb = LocalDatabase.getInstance();
			mHandler.sendEmptyMessage(ID_INIT_VOTE_LIST);
			
			// The first upload runs 5 s after start. Later ones follow every
			// Config.value.mVoteInterval.
			mHandler.sendEmptyMessageDelayed(ID_VOTE_TO_SERVER, 5000);
			
			Log.i("vote", "vote work thread ready");
			
			Looper.loop();
		}

		/**
		 * post the votes in list to server
		 * @param list
		 * @return true if the server accepted the votes
		 */
		final boolean postVoteServer(ArrayList<Vote> list) {
			// Returns false on a null response, on a nonzero err and on any exception, including
			// malformed JSON.
			boolean ret = false;
			try {
				// create json array as data.
				JSONArray jsonArr = new JSONArray();
				JSONObject jsonObj;
				for (Vote l : list) {
					jsonObj = new JSONObject();
					jsonObj.put("aid", l.articleId);
					jsonObj.put("score", l.score);
					// org.json drops a key whose value is null, so a vote without extra is sent
					// without the "extra" field.
					jsonObj.put("extra", l.extra);	// NULL OR String
					jsonArr.put(jsonObj);
				}
				jsonObj = new JSONObject();
				// Body sent: {"votes":[{"aid":..,"score":..,"extra":..},...]}.
				jsonObj.put("votes", jsonArr);
				
				String url = String.format("%s/appvote", Config.value.mMainServer);
				
				String resp = HttpClient.getInstance().postText(url, jsonObj.toString());
				
				if (resp != null) {
					jsonObj = new JSONObject(resp);
					int err = jsonObj.getInt("err");
					if (err == 0) {
						ret = true;
					}
				}
			} catch (Exception e) {
				Log.e("vote", String.format("put vote to server fail: %s", e.toString()));
			}
			return ret;
		}
	}

	static Poster smPoster;
	
	private Poster() {
		
	}
	
	/**
	 * The first call creates the singleton and starts the post thread as a daemon, so that thread
	 * does not keep the process alive.
	 */
	public static Poster getInstance() {
		if (smPoster == null) {
			smPoster = new Poster();
			
			smPoster.mThread = new PostThread();
			smPoster.mThread.setDaemon(true);
			smPoster.mThread.start();
			
			smPoster.mReportedComment = new SparseBooleanArray(100);
		}
		return smPoster;
	}
	
	/**
	 * put article vote to local database so it can later be posted to server.
	 * @param articleId
	 * @param score vote value
	 * @param extra extra text for this vote
	 */
	public static void putVote(int articleId, int score, String extra) {
		Poster poster = Poster.getInstance();
		Vote vote = new Vote(articleId, score, extra);
		// May block about 1.2 s when the post thread has not yet created its handler.
		Handler hdl = poster.getWorkHandler();
		if (hdl == null) {
			// The vote is then not stored in the database and lives only in the in-memory map for
			// this run.
			Log.e("Vote", "wait for work thread, but still null handler");
		} else {
			hdl.sendMessage(hdl.obtainMessage(ID_SINGLE_VOTE, vote));
		}
		
		// Updated right away so getVote shows the new value before the post thread has written it
		// to the database.
		synchronized (Poster.class) {
			if (poster.mVotedArticle == null) {
				poster.mVotedArticle = new SparseIntArray(500);
			}
			poster.mVotedArticle.put(articleId, score);
		}
	}
	
	/**
	 * get vote value
	 * @param articleId
	 * @return if the specific article has been voted, return its vote value.
	 * 			if not found, return 0.
	 */
	public static int getVote(int articleId) {
		SparseIntArray sia = Poster.getInstance().mVotedArticle;
		int ret = 0;
		if (sia != null) {
			ret = sia.get(articleId);
		}
		return ret;
	}
	
	/**
	 * Waits once, about 1.2 s, for the post thread to publish its handler, and returns whatever is
	 * there then, which can still be null.
	 */
	private Handler getWorkHandler() {
		Handler hdl;
		if (mThread.mHandler != null) {
			hdl = mThread.mHandler;
		} else {
			try {
				Thread.sleep(1200, 200);	// wait for work thread 
			} catch (Exception e) {}
			hdl = mThread.mHandler;
		}
		return hdl;
	}
	
	/**
	 * Runs on the caller's thread and returns null on success, or else a message to show. The text
	 * is saved to "article2publish" first, so a failed post leaves it on disk.
	 */
	public static String putArticleInThread(String content, String tags, boolean anony, 
			String fileName) {
		String errMsg = null;
		
		try {
			// save posted article, avoid be lost.
			ObjectOutputStream oos = new ObjectOutputStream(
					XqbApp.mContext.openFileOutput("article2publish", Context.MODE_PRIVATE));
			oos.writeUTF(content);
			oos.writeUTF(tags);
			// A null file name is an article without a picture.
			oos.writeUTF(fileName == null ? "" : fileName);
			oos.close();
		} catch (IOException e1) {
			Log.e("post", String.format("can not save temporary file for posting article: %s", 
					e1.toString()));
			e1.printStackTrace();
			// but we are still going to try to post.
		}
		
		if (!Misc.isNullString(fileName)) {
			try {
				// 1. compress the picture for uploads
				File file = new File(fileName);
				// Decoding is bounded at 2400 pixels on each side before the finer scaling below.
				Bitmap bitmap = ImageLoader.decodeBitmapFile(file, 2400, 2400);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				
				// The smaller of the two ratios fits the picture into 900x1200. For example,
				// 1800x1200 gives 0.5 and 1.0, so 0.5 is used and the result is 900x600. A 600x800
				// picture gives 1.5 and 1.5, so no resize happens.
				float scale = 900.0f / width;
				float scaleY = 1200.0f / height;
				if (!(scale < scaleY)) scale = scaleY;
				if (scale < 1) {
					Matrix matrix = new Matrix();
					matrix.setScale(scale, scale);
					Bitmap cropBmp = Bitmap.createBitmap(bitmap, 0, 0, 
							width, height, 
							matrix, true);
					// The scaled JPEG goes to a file named after the original plus a hex timestamp
					// and is then renamed over the original. The uploaded picture is therefore the
					// scaled one, and the user's file is replaced.
					file = new File(String.format("%s-%x", fileName, System.currentTimeMillis()));
					try (FileOutputStream fos = new FileOutputStream(file)) {
						cropBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
						fos.flush();
					}
					cropBmp.recycle();
					// If compression fails, the error is logged and the original, unscaled file is
					// uploaded below.
					file.renameTo(new File(fileName));
				}
				bitmap.recycle();
			} catch (Exception e) {
				Log.e("post", String.format("can not compress image file: %s", e.toString()));
			}
		}
		
		// 2. upload image and post article.
		try {
			ArrayList<Pair<String, String>> array = new ArrayList<Pair<String, String>>(4);
			array.add(new Pair<String, String>("content", content));
			array.add(new Pair<String, String>("tags", tags));
			array.add(new Pair<String, String>("anony", anony ? "true" : "false"));
			
			// The picture, if any, is sent as part of the multipart body together with the three
			// text fields.
			byte[] body = HttpClient.getInstance().codeByMultipart(array, fileName);
			if (body == null) {
				errMsg = "程序错误，无法创建帖子内容";
			} else {
				String url = String.format("%s/contribute", Config.value.mMainServer);
				String resp = HttpClient.getInstance().postTextMP(url, body);
				if (Misc.isNullString(resp)) {
					errMsg = "网络连接失败";
				} else {
					JSONObject jsonObj = new JSONObject(resp);
					int err = jsonObj.getInt("err");
					if  (err != 0) {
						errMsg = jsonObj.getString("err_msg");
					} else {
						// The saved copy is deleted only after the server accepts the article.
						new File(XqbApp.mContext.getFilesDir(), "article2publish").delete();
					}
				}
			}
		} catch (JSONException e) {
			errMsg = "网络访问异常";
		}
		
		return errMsg;
	}
	
	/**
	 * Success and failure are reported on the new thread, by toast or by notification, since
	 * nothing is returned to the caller.
	 */
	public static void putArticle(final String content, final String tags, 
			final boolean anony, final String fileName) {
		new Thread("post-article") {
			public void run() {
				String errMsg = putArticleInThread(content, tags, anony, fileName);
				if (!Misc.isNullString(errMsg)) {
					notifyArticlePostError(errMsg);
				} else {
					XqbApp.postToast(R.string.msg_send_article_ok);
				}
			}
		}.start();
	}
	
	/**
	 * The saved copy is named by article id, so a newer comment on the same article replaces the
	 * older one on disk. The article is written whole with writeObject, and the text is written
	 * after it.
	 */
	public static String putCommentInThread(Article article, String text) {
		final String preStr = "post";
		String errMsg = null;
		
		// save posted comment, avoid be lost.
		String fileName = String.format("cmt2pub-%d", article.id);
		try {
			ObjectOutputStream oos = new ObjectOutputStream(
					XqbApp.mContext.openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeObject(article);
			oos.writeUTF(text);
			oos.close();
		} catch (IOException e) {
			Log.e(preStr, String.format("can not save temporary file for posting article: %s", 
					e.toString()));
		}
		
		// post comment
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("article_id", article.id);
			jsonObj.put("content", text);
			
			String url = String.format("%s/comments/%d", 
					Config.value.mMainServer, article.id);
			String resp = HttpClient.getInstance().postText(url, jsonObj.toString());
			if (Misc.isNullString(resp)) {
				errMsg = "网络连接失败";
			} else {
				JSONObject respObj = new JSONObject(resp);
				int err = respObj.getInt("err");
				if  (err != 0) {
					// A nonzero err posts a failure notification carrying err_msg, and the same
					// text is returned.
					notifyCommentPostError(article, respObj.getString("err_msg"));
					errMsg = respObj.getString("err_msg");
				} else {
					new File(XqbApp.mContext.getFilesDir(), fileName).delete();
					
					// On success the article's comment field is refreshed from the response, and
					// the article goes to the head of the commented-article list.
					article.comment = 
							CommentList.updateAfterPost(article.id, respObj);
					Poster.getInstance().pushToCommentedArticle(article);
				}
			}
		} catch (JSONException e) {
			errMsg = "网络访问异常";
		}
		return errMsg;
	}
	
	/**
	 * post the comment to server, async.
	 * @param article
	 * @param text
	 */
	public static void putComment(final Article article, final String text) {
		new Thread("post-comment") {
			public void run() {
				final String errMsg = putCommentInThread(article, text);
				if (!Misc.isNullString(errMsg)) {
					notifyCommentPostError(article, errMsg);
				} else {
					XqbApp.postToast(R.string.msg_send_comment_ok);
				}
			}
		}.start();
	}
	
	/**
	 * Follows the same save, post and delete-on-success order as the article and comment posts. It
	 * returns null when the server reports err 0.
	 */
	public static String putSuggestInThread(String text, String contact) {
		String errMsg = null;
		// save posted suggest, avoid be lost.
		String fileName = "suggest.sobj";
		try {
			ObjectOutputStream oos = new ObjectOutputStream(
					XqbApp.mContext.openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeUTF(text);
			oos.writeUTF(contact);
			oos.close();
		} catch (IOException e) {
			Log.e("post", String.format("can not save temporary file for posting suggest: %s", 
					e.toString()));
		}
		
		// post suggest
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("contact", contact);
			jsonObj.put("content", text);
			User user = Login.getUser();
			// user_id is sent only when someone is logged in, so anonymous feedback carries only
			// contact and content.
			if (user != null) {
				jsonObj.put("user_id", user.id);
			}
			
			String data = jsonObj.toString();
			String url = String.format("%s/feedback", Config.value.mMainServer);
			
			String resp = HttpClient.getInstance().postText(url, data);
			if (Misc.isNullString(resp)) {
				errMsg = "网络连接失败";
			} else {
				JSONObject respObj = new JSONObject(resp);
				int err = respObj.getInt("err");
				if  (err != 0) {
					errMsg = respObj.getString("err_msg");
				} else {
					new File(XqbApp.mContext.getFilesDir(), fileName).delete();
				}
			}
		} catch (JSONException e) {
			errMsg = "网络访问异常";
		}
		return errMsg;
	}
	
	private static void notifyCommentPostError(Article article, String err) {
		Context ctx = XqbApp.mContext;
		
		Intent intent = new Intent();
		intent.putExtra("article", article);
		intent.putExtra("src", "notify");
		intent.setClass(ctx, PostCommentActivity.class);

		// FLAG_UPDATE_CURRENT with request code 0 makes the notification's tap open the comment
		// screen with the article from the latest failure.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Resources res = ctx.getResources();
		NotificationManager notifyMgr = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.app_logo)
				.setContentTitle(res.getString(R.string.msg_post_comment_fail))
				.setTicker(res.getString(R.string.msg_post_comment_fail_ticker))
				.setContentText(err).setAutoCancel(true)
				.setContentIntent(pIntent).build();
		// A fixed id means a later comment failure replaces the earlier notification rather than
		// adding a second one.
		notifyMgr.notify(13102005, n);
	}
	
	private static void notifyArticlePostError(String err) {
		Context ctx = XqbApp.mContext;
		
		Intent intent = new Intent();
		intent.putExtra("src", "notify");
		intent.setClass(ctx, PostArticleActivity.class);

		// Tapping opens the article screen with src "notify". The saved "article2publish" copy is
		// still on disk, since it is deleted only after a successful post.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		
		Resources res = ctx.getResources();
		NotificationManager notifyMgr = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.app_logo)
				.setContentTitle(res.getString(R.string.msg_post_article_fail))
				.setTicker(res.getString(R.string.msg_post_article_fail_ticker))
				.setContentText(err).setAutoCancel(true)
				.setContentIntent(pIntent).build();
		notifyMgr.notify(13102006, n);
	}
	
	public static void reportComment(final int articleId, final int commentId, 
			final int reason) {
		final SparseBooleanArray reported = getInstance().mReportedComment;
		// The mark is set before the request, so a second tap while the first is still running is
		// refused too. Keys are comment ids alone, whatever the article.
		if (reported.get(commentId)) {
			XqbApp.postToast(R.string.msg_has_been_report);
		} else {
			reported.put(commentId, true);
			new Thread("xqb-report-cmt") {
				public void run() {
					String info = null;
					boolean firstTime = false;
					try {
						String url = String.format("%s/report/%d/%d?reason=%d", 
								Config.value.mMainServer, articleId, commentId, reason);
						String resp = HttpClient.getInstance().getText(url);
						JSONObject jsonObj = new JSONObject(resp);
						int err = jsonObj.getInt("err");
						if (err == 0) {
							info = "举报评论成功，谢谢";
							firstTime = true;
						} else {
							info = jsonObj.getString("err_msg");
						}
					} catch (Exception e) {
						info = "举报评论失败，:(";
						firstTime = false;
					}
					// Clears the mark on a nonzero err or an exception so the user can report
					// again. Only a successful report stays marked.
					if (!firstTime) {
						reported.delete(commentId);
					}
					XqbApp.postToast(info);
				}
			}.start();
		}
	}
	
	/**
	 * Loads the list lazily from the saved file. On any failure it logs and returns null, leaving
	 * the field null so the next call tries the file again. External storage under "saved" is used
	 * when mounted, otherwise internal storage, and the save and clear code pick the directory the
	 * same way.
	 */
	public static LinkedList<Article> getCommentedArticle() {
		Poster p = Poster.getInstance();
		if (p.mCommentedArticle == null) {
			File dir;
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				dir = XqbApp.mContext.getExternalFilesDir("saved");
			} else {
				dir = XqbApp.mContext.getFilesDir();
			}
			File savedFile = new File(dir, COMMENTED_ARTICLE_FILENAME);
			try (FileInputStream fis = new FileInputStream(savedFile)) {
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// Deserialization accepts only classes that pass isSavedArticleClass, and
						// reading stops with InvalidClassException on any other class in the
						// stream.
						if (!isSavedArticleClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"unexpected class in saved articles");
						}
						return super.resolveClass(desc);
					}
				};
				@SuppressWarnings("unchecked")
				LinkedList<Article> articles = (LinkedList<Article>) ois.readObject();
				ois.close();
				p.mCommentedArticle = articles;
			} catch (Exception e) {
				Log.i("post",
						String.format("read saved commented article fail: %s",
								e.toString()));
			}
		}
		return p.mCommentedArticle;
	}

	/**
	 * Strips array brackets before checking the package. For example,
	 * "[Lcom.welmetro.model.Article;" becomes "com.welmetro.model.Article" and passes, while "[[I"
	 * is a primitive array and passes at once.
	 */
	private static boolean isSavedArticleClass(String name) {
		int i = 0;
		while (i < name.length() && name.charAt(i) == '[') {
			i++;
		}
		if (i > 0) {
			if (i >= name.length() || name.charAt(i) != 'L') {
				return true;	// array of primitives
			}
			name = name.substring(i + 1, name.length() - 1);
		}
		return name.startsWith("java.") || name.startsWith("com.welmetro.");
	}

	/**
	 * A save message still pending afterwards finds the field null and writes nothing.
	 */
	public static void clearCommentedArticle() {
		Poster p = Poster.getInstance();
		p.mCommentedArticle = null;
		
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			dir = XqbApp.mContext.getExternalFilesDir("saved");
		} else {
			dir = XqbApp.mContext.getFilesDir();
		}
		File savedFile = new File(dir, COMMENTED_ARTICLE_FILENAME);
		savedFile.delete();
	}
	
	/**
	 * Shares the instance lock with saveCommentedArticle, so a save never writes the list in the
	 * middle of an edit.
	 */
	private synchronized void pushToCommentedArticle(Article a) {
		LinkedList<Article> l = getCommentedArticle();
		if (l == null) {
			l = new LinkedList<Article>();
			mCommentedArticle = l;
		}
		l.addFirst(a);
		// delete duplication, then schedule saving.
		try {
			// Starts after the new head, so the newest copy is kept. For example, ids [5,3,7] plus
			// 3 become [3,5,3,7] and then [3,5,7].
			ListIterator<Article> iter = l.listIterator(1);
			while (iter.hasNext()) {
				Article saved = iter.next();
				if (saved.id == a.id) {
					iter.remove();
				}
			}
		} catch (Exception e) {
			Log.w("post", String.format("delete duplication fail: %s", 
					e.toString()));
		}
		
		// The save waits 20 s, and the handler drops the other pending requests when the first one
		// fires.
		getWorkHandler().sendEmptyMessageDelayed(ID_SAVE_COMMENTED_ARTICLE, 
				20 * 1000);
	}
	
	/**
	 * Called on the post thread. It overwrites the whole file with the current list and does
	 * nothing when the list is null.
	 */
	final synchronized void saveCommentedArticle() {
		if (mCommentedArticle != null) {
			File dir;
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				dir = XqbApp.mContext.getExternalFilesDir("saved");
			} else {
				dir = XqbApp.mContext.getFilesDir();
			}
			File savedFile = new File(dir, COMMENTED_ARTICLE_FILENAME);
			try (FileOutputStream fos = new FileOutputStream(savedFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(mCommentedArticle);
				oos.flush();
			} catch (Exception e) {
				Log.i("post",
						String.format("write saved commented article fail: %s",
								e.toString()));
			}
		}
	}
}
