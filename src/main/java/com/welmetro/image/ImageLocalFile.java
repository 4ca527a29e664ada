/*
 * Keeps a disk cache of downloaded images, each named by the hex form of its URL hash, and indexes
 * it with an LRU map of at most 200 entries. The singleton builds the map on a background thread
 * by scanning the cache directory. Until that finishes, lookups check the disk and
 * setImageLocalFile records nothing. Evicting or replacing a map entry deletes its file.
 */
package com.welmetro.image;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.welmetro.XqbApp;

import java.io.File;

/** 本地文件缓存系统
 *
 */
public class ImageLocalFile {
	
	private static ImageLocalFile smImageLocalFile = null;
	private static Context smContext = null;
	/**
	 * volatile, so other threads see the map once the init thread publishes it.
	 */
	private volatile LruCache<Integer, File> mLocalFile = null;		// urlHash => fileObj
	
	private ImageLocalFile() { }
	
	private void init(Context ctx) {
		smContext = ctx;
		new Thread("image-local-init") {
			public void run() {
				LruCache<Integer, File> localFile = new LruCache<Integer, File>(200) {
					@Override
					protected void entryRemoved(boolean evicted, Integer key, File oldValue,
							File newValue) {
						// Called on eviction and when a key is replaced, and deletes the old file
						// from disk.
						oldValue.delete();
					}
				};
				File file = getCacheDir();
				if (!file.isDirectory()) {		// not a directory, maybe the path is occupied by a file
					file.delete();
					file.mkdirs();
				}
				File[] fileList = file.listFiles();
				if (fileList != null) {
					for (File f : fileList) {
						if (f.length() < 10) {		// < 10bytes is invalid
							f.delete();
							continue;
						}
						try {
							// Parsing as long and then narrowing maps names such as ffff0000 to
							// the negative hash that Integer.toHexString produced. Names that are
							// not hex, such as tmp-dn, fail to parse and are skipped.
							Integer nameHash = (int) Long.parseLong(f.getName(), 16);
							localFile.put(nameHash, f);
						} catch (Exception e) {
							Log.w("IMG-cache", String.format("process cache fail: %s, %s", f.toString(), e.toString()));
						}
					}
				}
				Log.i("IMG-cache", String.format("init image cache from local file, get %d files", localFile.putCount()));
				smImageLocalFile.mLocalFile = localFile;		// 初始化完成前这个字段为null，查找时直接检查文件是否存在
			}
		}.start();
	}
	
	/**
	 * synchronized, so only one instance and one init thread are created; XqbApp.mContext must be
	 * set before the first call.
	 */
	public static synchronized ImageLocalFile getInstance() {
		if (smImageLocalFile == null) {
			smImageLocalFile = new ImageLocalFile();
			smImageLocalFile.init(XqbApp.mContext);
		}
		return smImageLocalFile;
	}
	
	public File getImageLocalFile(String url) {
		return getImageLocalFile(url.hashCode());
	}
	
	public File getImageLocalFile(int urlHash) {
		File f = null;
		if (mLocalFile != null) {
			f = mLocalFile.get(urlHash);
		} else {
			// Before the map is ready this falls back to the file on disk, so files from earlier
			// runs are still found.
			f = ImageLocalFile.getCacheFilePath(Integer.toHexString(urlHash));
			if (!f.exists())
				f = null;
		}
		return f;
	}
	
	public void setImageLocalFile(int urlHash, File fn) {
		// Before the map is ready the entry is dropped, but the file stays on disk and the
		// fallback lookup still finds it.
		if (mLocalFile != null)
			mLocalFile.put(urlHash, fn);
	}
	
	private static File getCacheDir() {
		File dir;
		// Checked on every call, so the cache location follows the current storage state.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = smContext.getExternalCacheDir();
		} else {
			dir = smContext.getCacheDir();
		}
		return new File(dir, "imghex");
	}
	
	public static File getCacheFilePath(String filename) {
		return new File(getCacheDir(), filename);
	}
}
