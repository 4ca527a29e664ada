/*
 * Keeps each article's comments in a singleton LRU cache keyed by article id and sized by
 * Config.value.mNumCommentList. getFromServer fetches the next batch of up to 50 comments after
 * the last cached floor and appends it to the cached list. updateCommentList merges a comments
 * payload the caller already holds, such as a post response. setCache and appendCache let callers
 * store lists directly. The server merges go through appendCommentToList, which skips ids already
 * present, and each merge replaces the counts with the newest total and left values.
 */
package com.welmetro.text;

import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.welmetro.Config;
import com.welmetro.model.Comment;
import com.welmetro.utils.Misc;
import com.welmetro.utils.net.HttpClient;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList {
    private static CommentList smCommentList = null;

    /**
     * One article's loaded comments together with the last total and left values received; the
     * parsers clamp left at 0.
     */
    public static class ListAndMore implements Serializable {
        private static final long serialVersionUID = 8913449245179439945L;
        public ArrayList<Comment> mList;
        public int mNumAll;
        public int mNumLeft;

        public ListAndMore(ArrayList<Comment> cmts, int numAll, int numLeft) {
            this.mList = cmts;
            this.mNumAll = numAll;
            this.mNumLeft  = numLeft;
        }
    }

    private CommentList() {
        this.mCache = null;
    }

    /**
     * Creates the single instance lazily; the cache size is read from Config once, on first use.
     */
    public static CommentList getInstance() {
        if (CommentList.smCommentList == null) {
            CommentList.smCommentList = new CommentList();
            CommentList.smCommentList.mCache = new LruCache<>(Config.value.mNumCommentList);
        }
        return CommentList.smCommentList;
    }

    public static ListAndMore getFromCache(int articleId) {
        // Returns null for an article with no cached entry.
        return CommentList.getInstance().mCache.get(Integer.valueOf(articleId));
    }

    public static void setCache(int articleId, ListAndMore cmtListAndMore) {
        // Replaces any cached entry for the article, list and counts together.
        CommentList.getInstance().mCache.put(articleId, cmtListAndMore);
    }

    public static void appendCache(int articleId, ListAndMore cmtListMore) {
        Integer key = Integer.valueOf(articleId);
        ListAndMore origin = CommentList.getInstance().mCache.get(key);
        if (origin == null) {
            CommentList.getInstance().mCache.put(key, cmtListMore);
        } else {
            // Appends without checking ids, unlike the server merges, and takes the counts of the
            // newer batch.
            origin.mList.addAll(cmtListMore.mList);
            origin.mNumAll = cmtListMore.mNumAll;
            origin.mNumLeft = cmtListMore.mNumLeft;
        }

    }

    public static ListAndMore getFromServer(int articleId) {
        Integer key = Integer.valueOf(articleId);
        ListAndMore origin = CommentList.getInstance().mCache.get(key);
        ArrayList<Comment> workList;
        int cmtStartId = 1;
        int nAll = 0;
        int nLeft = 0;

        if (origin == null || origin.mList == null) {
            workList = new ArrayList<>(50);
        } else {
            workList = origin.mList;
            if (workList.isEmpty()) {
                cmtStartId = 1;
            } else {
                // Continues after the last cached comment: if its floor is 50, the request asks
                // for start=51, so cached comments are not fetched again.
                cmtStartId = workList.get(workList.size() - 1).floor + 1;
            }
        }

        String url = String.format("%s/comments/%d?start=%d&count=%d",
                Config.value.mMainServer, articleId, cmtStartId, 50);
        try {
            String resp = HttpClient.getInstance().getText(url);
            JSONObject jsonObj = new JSONObject(resp);
            if (jsonObj.getInt("err") != 0) {
                // A non-zero err returns null and leaves the cache untouched, after the server's
                // err_msg is handed to Misc.
                Misc.setErrorMessage(jsonObj.getString("err_msg"));
                return null;
            }

            nAll = jsonObj.getInt("total");
            nLeft = jsonObj.getInt("left");
            if (nLeft < 0) {
                nLeft = 0;
            }
            JSONArray jsonArr = jsonObj.getJSONArray("comments");
            // workList is the cached list itself when one exists, so comments are appended in
            // place; if parsing fails partway, the comments already appended stay.
            appendCommentToList(workList, jsonArr);
        } catch (Exception e) {
            Log.e("ART",
                    String.format("fetch comment for article %d fail: %s", articleId, e.toString()));
            // A failed fetch is no answer: the cached counts stay, and the caller offers a retry.
            return null;
        }

        // Only a first fetch creates and caches an entry; otherwise the existing entry just gets
        // the new counts.
        if (origin == null) {
            origin = new ListAndMore(workList, nAll, nLeft);
            CommentList.getInstance().mCache.put(key, origin);
        } else {
            origin.mNumAll = nAll;
            origin.mNumLeft = nLeft;
        }

        return origin;
    }

    public static int updateAfterPost(int articleId, JSONObject obj) {
        // Merges a post response into the cached comments without clearing them and returns the
        // server's total.
        return CommentList.updateCommentList(articleId, obj, false);
    }

    public static int updateCommentList(int articleId, JSONObject obj, boolean clearOld) {
        Integer key = Integer.valueOf(articleId);
        ListAndMore origin = CommentList.getInstance().mCache.get(key);

        ArrayList<Comment> workList;
        int nAll = 0;
        // clearOld or a missing entry starts a fresh list that replaces the cached one; otherwise
        // new comments join the cached list.
        if (clearOld || origin == null) {
            workList = new ArrayList<>(20);
        } else {
            workList = origin.mList;
        }

        try {
            nAll = obj.getInt("total");
            int nLeft = obj.getInt("left");
            if (nLeft < 0) {
                nLeft = 0;
            }

            JSONArray jsonArr = obj.getJSONArray("comments");
            CommentList.appendCommentToList(workList, jsonArr);

            if (origin == null) {
                origin = new ListAndMore(workList, nAll, nLeft);
                CommentList.getInstance().mCache.put(key, origin);
            } else {
                origin.mList = workList;
                origin.mNumAll = nAll;
                origin.mNumLeft = nLeft;
            }

            Log.d("post", String.format("after post, there are all %d, got %d and left %d comments",
                    origin.mNumAll, workList.size(), origin.mNumLeft));

        } catch (Exception e) {
            Log.e("ART",
                    String.format("after post, parse comment for article %d fail: %s", articleId, e.toString())
                );
        }

        // Returns 0 when total is missing or the payload cannot be read at all.
        return nAll;
    }

    private static int appendCommentToList(ArrayList<Comment> workList, JSONArray jsonArr)
            throws JSONException {
        int numAppended = 0;
        Comment cmt;
        // Ids come from the list as it was before this call, and the set is not updated while
        // adding. Example: existing ids 3, 4 and a batch of 4, 5 append only 5 and return 1.
        SparseBooleanArray haveIds = new SparseBooleanArray(workList.size());
        for (Comment rec : workList) {
            haveIds.append(rec.id, true);
        }

        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject obj = jsonArr.getJSONObject(i);
            cmt = new Comment(obj);
            if (!haveIds.get(cmt.id)) {
                workList.add(cmt);
                numAppended++;
            }
        }

        return numAppended;
    }

    // INSTANCE's attributes and methods go here
    private LruCache<Integer, ListAndMore> mCache;

}
