/*
 * Posts an article to one of four services, Weibo status, QQ microblog, QZone blog or QZone share,
 * by building form parameters and sending them through HttpClient, then reading the error field of
 * the JSON reply. Each share method returns null on success and a message otherwise: a fixed text
 * for an empty reply, the service's own message for a nonzero code, or the exception text.
 * shortenContent and shortenContentForText build the article text with a link back to the article
 * page.
 */
package com.welmetro.utils;

import android.util.Log;
import android.util.Pair;

import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.image.ImageLocalFile;
import com.welmetro.model.Article;
import com.welmetro.utils.net.HttpClient;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DirectShare {

	/**
	 * Text-only and picture variants of the status endpoint; the picture variant is chosen when
	 * the article has a thumbnail.
	 */
	private static final String sWBServer_t = "https://api.weibo.com/2/statuses/update.json";
	private static final String sWBServer_pic_t = "https://upload.api.weibo.com/2/statuses/upload_url_text.json";

	private static final String sQQWBServer_t = "https://graph.qq.com/t/add_t";
	private static final String sQQWBServer_pic_t = "https://graph.qq.com/t/add_pic_t";
	
	private static final String sQZone_blog = "https://graph.qq.com/blog/add_one_blog";
	private static final String sQZone_share = "https://graph.qq.com/share/add_share";
	
	private static void addParam(ArrayList<Pair<String, String>> paras, String first, String second) {
		paras.add(new Pair<String, String>(first, second));
	}
	
	/**
	 * With a thumbnail, the image URL is sent to the picture endpoint as a plain parameter rather
	 * than uploaded. error_code is read with optInt, so a reply without that field counts as
	 * success.
	 */
	public static String shareToWB(Article article, String access_token) {
		String errMsg = null;
		try {
			ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
			addParam(params, "source", XqbApp.mContext.getResources().getString(R.string.wb_api_id));
			addParam(params, "access_token", access_token);
			addParam(params, "status", shortenContent(article));
			String resp = null;
			if (Misc.isNullString(article.thumbnail)) {
				resp = HttpClient.getInstance().postText(sWBServer_t, params);
			} else {
				addParam(params, "url", article.thumbnail);
				resp = HttpClient.getInstance().postText(sWBServer_pic_t, params);
			}
			if (Misc.isNullString(resp)) {
				errMsg = "访问服务器失败，是否未连接网络？";
			} else {
				Log.d("share", "resp: " + resp);
				JSONObject json = new JSONObject(resp);
				int err = json.optInt("error_code");
				if (err != 0) {
					errMsg = json.getString("error");
					Log.w("share", String.format("Error from weibo: %s", errMsg));
				}
			}
		} catch (Exception e) {
			errMsg = e.toString();
			Log.w("share", String.format("exception %s", errMsg));
		}
		return errMsg;
	}
	
	/**
	 * With a thumbnail, the image is read from the local image cache and sent as a multipart body;
	 * if the cache returns no file, a fixed message is returned before any request. Success means
	 * ret is 0; a reply without ret throws, and the exception text is returned.
	 */
	public static String shareToQQWB(Article article, String access_token, String openId) {
		String errMsg = null;
		try {
			Log.d("share", String.format("qq auth: %s", openId));
			ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
			addParam(params, "oauth_consumer_key", XqbApp.mContext.getResources().getString(R.string.qq_api_id));
			addParam(params, "access_token", access_token);
			addParam(params, "openid", openId);
			addParam(params, "content", shortenContent(article));
			String resp = null;
			if (Misc.isNullString(article.thumbnail)) {
				resp = HttpClient.getInstance().postText(sQQWBServer_t, params);
			} else {
				File file = ImageLocalFile.getInstance().getImageLocalFile(article.thumbnail);
				if (file == null) {
					return "提取图片出错";
				}
				byte [] body = HttpClient.getInstance().codeByMultipartNonJSON(params, file.getPath());
				resp = HttpClient.getInstance().postTextMP(sQQWBServer_pic_t, body);
			}
			if (Misc.isNullString(resp)) {
				errMsg = "访问服务器失败，是否未连接网络？";
			} else {
				Log.d("share", resp);
				JSONObject json = new JSONObject(resp);
				int err = json.getInt("ret");
				if (err != 0) {
					errMsg = json.getString("msg");
					Log.w("share", String.format("Error from qq weibo: %s", errMsg));
				}
			}
		} catch (Exception e) {
			errMsg = e.toString();
			Log.w("share", String.format("exception %s", errMsg));
			e.printStackTrace();
		}
		return errMsg;
	}
	
	/**
	 * Posts the article as HTML: the content wrapped in a paragraph, an img tag when a thumbnail
	 * exists, and a source line linking to the article page.
	 */
	public static String shareToQZoneBlog(Article article, String access_token, String openId, String title) {
		String errMsg = null;
		try {
			Log.d("share", String.format("qq auth for qZone: %s", openId));
			ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
			addParam(params, "oauth_consumer_key", XqbApp.mContext.getResources().getString(R.string.qq_api_id));
			addParam(params, "access_token", access_token);
			addParam(params, "openid", openId);
			addParam(params, "title", title);
			StringBuilder sb = new StringBuilder();
			sb.append("<p>").append(article.content).append("</p>");
			if (!Misc.isNullString(article.thumbnail))
				sb.append("<img src=\"").append(article.thumbnail).append("\" />");
			sb.append("<br />来自：<a href=\"http://www.jokesite.example/article/")
				.append(article.id).append("\">糗友百科</a> http://www.jokesite.example");
			addParam(params, "content", sb.toString());
			String resp = HttpClient.getInstance().postText(sQZone_blog, params);
			
			if (Misc.isNullString(resp)) {
				errMsg = "访问服务器失败，是否未连接网络？";
			} else {
				Log.d("share", resp);
				JSONObject json = new JSONObject(resp);
				int err = json.getInt("ret");
				if (err != 0) {
					errMsg = json.getString("msg");
					Log.w("share", String.format("Error from qq weibo: %s", errMsg));
				}
			}
		} catch (Exception e) {
			errMsg = e.toString();
			Log.w("share", String.format("exception %s", errMsg));
			e.printStackTrace();
		}
		return errMsg;
	}
	
	/**
	 * The summary is the first 76 characters when the content is longer than 80; for example, 90
	 * characters send 76, while exactly 80 are sent whole.
	 */
	public static String shareToQZoneShare(Article article, String access_token, String openId, String comment) {
		String errMsg = null;
		try {
			Log.d("share", String.format("qq auth for qZone: %s", openId));
			ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>(11);
			addParam(params, "oauth_consumer_key", XqbApp.mContext.getResources().getString(R.string.qq_api_id));
			addParam(params, "access_token", access_token);
			addParam(params, "openid", openId);
			addParam(params, "title", "糗事分享");
			addParam(params, "url", String.format("http://www.jokesite.example/article/%d", article.id));
			addParam(params, "site", "糗友百科");
			addParam(params, "fromurl", "http://www.jokesite.example");
			String summary = null;
			if (article.content.length() > 80) {
				summary = article.content.substring(0, 76);
			} else {
				summary = article.content;
			}
			addParam(params, "summary", summary);
			addParam(params, "comment", comment);
			addParam(params, "nswb", "1");
			String resp = HttpClient.getInstance().postText(sQZone_share, params);
			
			if (Misc.isNullString(resp)) {
				errMsg = "访问服务器失败，是否未连接网络？";
			} else {
				Log.d("share", resp);
				JSONObject json = new JSONObject(resp);
				int err = json.getInt("ret");
				if (err != 0) {
					errMsg = json.getString("msg");
					Log.w("share", String.format("Error from qq weibo: %s", errMsg));
				}
			}
		} catch (Exception e) {
			errMsg = e.toString();
			Log.w("share", String.format("exception %s", errMsg));
			e.printStackTrace();
		}
		return errMsg;
	}

	/**
	 * Content longer than 100 characters is cut to its first 81 and followed by a read-more link,
	 * so 150 characters give 81 plus the link. Shorter content is sent whole with a source note
	 * and the link. article.content must not be null.
	 */
	public static String shortenContent(Article article) {
		String content = null;
		if (article.content.length() > 100) {
			content = String.format("%s  >>>看全文：http://www.jokesite.example/article/%d 糗友百科"
					, article.content.substring(0, 81), article.id);
		} else {
			content = String.format("%s （来自：糗友百科http://www.jokesite.example/article/%d ）"
					, article.content, article.id);
		}
		return content;		
	}
	
	/**
	 * With addHead, the text starts with a fixed lead line, a picture note when there is a
	 * thumbnail, and the article link. The body uses the same rule as shortenContent: over 100
	 * characters it is cut to 81 and a marker is added.
	 */
	public static String shortenContentForText(Article article, boolean addHead) {
		StringBuilder sb = new StringBuilder();
		if (addHead) {
			sb.append("我在糗友百科上发现一个有趣的帖子");
			if (!Misc.isNullString(article.thumbnail))
				sb.append("（原文有图）");
			sb.append(" http://www.jokesite.example/article/").append(article.id).append(" 分享给你看看：\n");
		}
		if (article.content.length() > 100) {
			sb.append(article.content.substring(0, 81)).append(" ...(未完)");
		} else {
			sb.append(article.content);
		}
		return sb.toString();
	}
}
