/*
 * Fetches paged article lists from the server and keeps them in two static caches: an LRU of up to
 * four ListAndMore lists keyed by list name, and a map of articles by id. On a cache miss, the
 * list is read back from a file named after it in the app's cache directory, and only a fixed set
 * of classes may be deserialized. getFromServer merges each fetched page into the cached list,
 * indexes its articles, preloads thumbnails on wifi and writes the list to disk on a background
 * thread. initPre must run before anything touches the disk, because the cache directory comes
 * from its Context.
 */
package com.welmetro.text;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.welmetro.Config;
import com.welmetro.XqbApp;
import com.welmetro.image.ImageLoader;
import com.welmetro.model.Article;
import com.welmetro.utils.Misc;
import com.welmetro.utils.net.HttpClient;
import com.welmetro.utils.net.NetworkStatus;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleList {
    /**
     * Set only by initPre; getListCacheFile dereferences it.
     */
    private static Context mContext = null;
    private static LruCache<String, ListAndMore> mCache = null;
    private static SparseArray<Article> mCacheArticles = null;

    public static void initPre(Context ctx) {
        ArticleList.mContext = ctx;
    }

    /**
     * Never returns null: a list missing from both memory and disk comes back as an empty
     * placeholder.
     */
    public static ListAndMore getFromCache(String listName) {
        if (ArticleList.mCache == null) {
            ArticleList.initCache();
        }
        ListAndMore res = ArticleList.mCache.get(listName);
        if (res == null) {   // need to load from disk
            res = loadAndCacheIt(listName);
        }
        return res;
    }

    private static void initCache() {
        // Built lazily on the first getFromCache. The capacity counts entries, so four lists are
        // kept and the least recently used is dropped first.
        ArticleList.mCache = new LruCache<>(4);
        ArticleList.mCacheArticles = new SparseArray<>(200);
    }

    private static ListAndMore loadAndCacheIt(String listName) {
        ListAndMore res = null;
        File file = ArticleList.getListCacheFile(listName);
        try (FileInputStream fis = new FileInputStream(file)) {
            // resolveClass runs for each class descriptor in the stream, so any class outside
            // isListCacheClass fails the read before an object of that class is created.
            ObjectInputStream ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!ArticleList.isListCacheClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in list cache");
                    }
                    return super.resolveClass(desc);
                }
            };
            res = (ListAndMore) ois.readObject();
            // Makes every article of a loaded list findable through getArticle.
            for (Article art : res.mList) {
                ArticleList.mCacheArticles.put(art.id, art);
            }
        } catch (Exception e) {
            Log.w("Cache", String.format("article list cache file not found for %s: %s", listName, e.toString()));
            // Any failure yields an empty placeholder whose mList is null and whose mTotalPages is
            // 1000. Failures include a missing file, a rejected class, a bad cast or a null mList.
            // The placeholder is cached too, so the file is not read again until this entry is
            // evicted.
            res = new ListAndMore(null, 0L, 0, 1000);
        }
        ArticleList.mCache.put(listName, res);
        return res;
    }

    /**
     * The classes a saved ListAndMore holds: the list holder, its ArrayList, the articles and
     * their users.
     */
    private static boolean isListCacheClass(String name) {
        return name.equals(ListAndMore.class.getName())
                || name.equals(ArrayList.class.getName())
                || name.equals(Article.class.getName())
                || name.equals(com.welmetro.model.User.class.getName());
    }

    private static void saveExternalCache(final String listName, final ListAndMore list) {
        final File file = ArticleList.getListCacheFile(listName);
        // write the list to disk in the background
        Thread thread = new Thread("save-list") {
            @Override
            public void run() {
                // Saves of pages fetched one after another write the file one at a time.
                synchronized (ArticleList.class) {
                    // Writes the same ListAndMore instance that getFromServer returns to its
                    // caller; a failed write is only logged.
                    try (FileOutputStream fos = new FileOutputStream(file);
                            ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                        oos.writeObject(list);
                    } catch (Exception e) {
                        Log.e("Cache", String.format("save list %s locally fails: %s", listName, e.toString()));
                    }
                }
            }
        };
        thread.start();
    }

    private static File getListCacheFile(String listName) {
        File cacheDir;
        // Uses the external cache directory when storage is mounted and the internal one
        // otherwise, so a list saved in one is not found while the other is in use.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = mContext.getExternalCacheDir();
        } else {
            cacheDir = mContext.getCacheDir();
        }
        return new File(cacheDir, listName);
    }

    /**
     * Returns null for a null list, which getFromServer reads as nothing to deduplicate against.
     */
    private static SparseBooleanArray getLocalIds(ArrayList<Article> aList) {
        SparseBooleanArray arr = null;
        if (aList != null) {
            arr = new SparseBooleanArray(aList.size());
            for (Article art : aList) {
                arr.put(art.id, true);
            }
        }
        return arr;
    }

    public static ListAndMore getFromServer(String listName, int page, int count) {
        Log.d("list", NetworkStatus.getNetworkType());

        // Starts from the cached list, the same object held in the LRU cache, so the field updates
        // below also update the cache.
        ArticleList.ListAndMore list = ArticleList.getFromCache(listName);
        if (list == null) {
            list = new ListAndMore(null, 0L, 0, 1000);
        }

        String url = String.format("%s/list/%s?page=%d&count=%d",
                Config.value.mMainServer, listName, page, count);
        Log.d("Cache", String.format("try to get: %s", url));
        String jsonStr = HttpClient.getInstance().getText(url);
        // On an empty reply, the cached list is returned unchanged after the last network error,
        // if any, is shown as a toast.
        if (Misc.isNullString(jsonStr)) {
            Log.e("LIST", "data from article list server is empty!!");
            String errMsg = Misc.getLastError();
            if (errMsg != null) {
                XqbApp.postToast(errMsg);
            }
            return list;
        }

        try {
            JSONObject alles = new JSONObject(jsonStr);
            int iPage = alles.getInt("page");
            ArrayList<Article> workList;
            // Page 1 or a list without articles starts over, dropping pages loaded before. Later
            // pages are appended to a copy, so the cached ArrayList is untouched if parsing fails
            // midway.
            if (list.mList == null || iPage == 1) {
                workList = new ArrayList<>(40);
            } else {
                workList = new ArrayList<>(list.mList);  // copy the cached list
            }
            // preload thumbnails only on wifi
            ImageLoader noteImgLoader = NetworkStatus.isWifiType() ? ImageLoader.tryGetInstance() : null;
            SparseBooleanArray localIds = ArticleList.getLocalIds(workList);
            JSONArray artArray = alles.getJSONArray("articles");
            for (int i = 0; i < artArray.length(); i++) {
                JSONObject obj = artArray.getJSONObject(i);
                Article art = new Article(obj);
                // Each parsed article replaces any cached copy with the same id, even when it is
                // not appended.
                ArticleList.mCacheArticles.put(art.id, art);
                // Example: cached ids 5, 6, 7 and a page with 7, 8 give 5, 6, 7, 8, and only
                // article 8 gets its thumbnail preloaded.
                if (localIds == null || !localIds.get(art.id)) {   // avoid duplicate
                    workList.add(art);
                    if (!Misc.isNullString(art.thumbnail) && noteImgLoader != null) {
                        noteImgLoader.notifyPreLoad(art.thumbnail);
                    }
                }
            }
            list.mList = workList;
            // mPages records the page the server reports, mTotalPages its total, and mUpdatedAt
            // the local fetch time in ms.
            list.mPages = iPage;
            list.mTotalPages = alles.getInt("total");
            list.mUpdatedAt = System.currentTimeMillis();
            saveExternalCache(listName, list);
        } catch (JSONException e) {
            Log.e("LIST", String.format("article list from server for %s fails: %s", listName, e.toString()));
        }

        Log.d("DEB", String.format("get from %s, page: %d", url, list.mPages));
        return list;
    }

    public static ListAndMore getFromServer(String listName) {
        // Fetches the first page, which replaces any cached pages of this list.
        return ArticleList.getFromServer(listName, 1, Config.value.mNumArticlePerPage);
    }

    public static Article getArticle(int aid) {
        // Null until a cache exists, and null for unknown ids.
        return (ArticleList.mCacheArticles == null) ? null : ArticleList.mCacheArticles.get(aid);
    }

    public static void putArticle(Article article) {
        if (ArticleList.mCacheArticles == null) {
            // Creates the map when neither getFromCache nor an earlier putArticle has done so.
            ArticleList.mCacheArticles = new SparseArray<>(100);
        }
        ArticleList.mCacheArticles.put(article.id, article);
    }

    /**
     * Serializable holder that is written to and read from the list cache file; a placeholder has
     * a null mList.
     */
    public static class ListAndMore implements Serializable {
        private static final long serialVersionUID = -5532674574408420065L;
        public ArrayList<Article> mList;
        public long mUpdatedAt;
        public int mPages;
        public int mTotalPages;

        public ListAndMore(ArrayList<Article> list, long timestamp, int page, int total) {
            this.mList = list;
            this.mUpdatedAt = timestamp;
            this.mPages = page;
            this.mTotalPages = total;
        }

        /**
         * Leaves mTotalPages at 0 and stamps mUpdatedAt with the current time in ms.
         */
        public ListAndMore(ArrayList<Article> list, int iPage) {
            this.mList = list;
            this.mUpdatedAt = System.currentTimeMillis();
            this.mPages = iPage;
        }

    }
}
