/*
 * Downloads images by URL on one background thread and binds them to ImageView widgets through a
 * Handler. Callers put URLs into three lists guarded by mQueueLock. The worker takes the VIP list
 * first, then the super list, then the preload list, and saves each download into the disk cache
 * under url.hashCode(). For priority URLs it then posts ID_IMAGE_DOWNLOAD to ImageHandler. The
 * handler holds the view and callback registrations under that hash and decodes the file into the
 * view only if the view's tag still equals the hash. A URL that is already cached is decoded at
 * once on the caller's thread, with no queueing.
 */
package com.welmetro.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welmetro.Config;
import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.utils.net.HttpClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

/** 图片管理器（加载）
 *
 * 界面线程只把url放入队列，由后台线程异步下载，
 * 通过消息机制完成图片到widget的绑定
 */
public class ImageLoader {

	public static final int ID_IMAGEVIEW_FIXWID = R.string.login;		// tag ID: 如果有这个tag，表明ImageView是宽度固定，高度根据宽度和实际图片大小计算
	/**
	 * For example, a tag of 4800320 gives maxW 480 and maxH 320 in setImageViewFromFile, so the
	 * height part must stay below 10000.
	 */
	public static final int ID_IMAGEVIEW_SIZE = R.string.post_image;	// tag ID: 解码图片的最大size, 格式width * 10000 + height


	/**
	 * Assigned only after init() has started the worker.
	 */
	private static volatile ImageLoader mLoader = null;
	
	public static ImageLoader getInstance() {
		if (mLoader == null) {
			ImageLoader ldr = new ImageLoader();
			ldr.init();
			mLoader = ldr;
		}
		return mLoader;
	}
	
	/**
	 * Never creates the instance, so this returns null until getInstance has run once.
	 */
	public static ImageLoader tryGetInstance() {
		return mLoader;
	}
	
	private ImageLocalFile mLocalFile = null;
	private LinkedList<String> mSuperList = null;		// 用户刚刚点击进来的，需要迅速的加载
	private LinkedList<String> mXSuperList = null;		// VIP请求，优先级最高
	private LinkedList<String> mWaitList = null;		// 预先加载的
	/**
	 * Guards all three lists, because LinkedList is not synchronized and callers offer while the
	 * worker polls.
	 */
	private Object mQueueLock = null;
	private Thread mThread = null;
	/**
	 * Built with the no-argument Handler constructor, so its messages run on the Looper of the
	 * thread that first calls getInstance.
	 */
	private ImageHandler mHandler = null;

	public void testWorkThread() {
	}

	/** 加载图片到widget
	 * @param url 图片的地址
	 * @param img widget
	 * @param needVIP 是否放入最高优先级队列
	 * @param h 加载结果的回调Handler，可以为null
	 */
	public void loadPictureToImageView(String url, ImageView img, boolean needVIP, Handler h) {
		// The hash is the key for the disk cache, both handler maps and the view's tag, so two
		// URLs with equal hashCode share one entry.
		int urlHash = url.hashCode();
		File localFn = mLocalFile.getImageLocalFile(urlHash);
		if (localFn == null) {
			// Registration goes through the handler so the view and callback maps are only touched
			// on the handler's looper thread. A later registration for the same hash replaces the
			// earlier view. It is queued before the URL, so it is in place before the worker's
			// answer arrives.
			mHandler.sendMessage(mHandler.obtainMessage(ImageHandler.ID_REGISTER_SET, urlHash, 0, img));

			// On success this Handler gets ID_IMAGE_DOWNLOAD and, if a registered view still
			// exists, ID_IMAGEDECODE_OK; on failure it gets only ID_IMAGEDECODE_FAIL.
			if (h != null) {
				mHandler.sendMessage(mHandler.obtainMessage(ImageHandler.ID_REGISTER_HANDLER, urlHash, 0, h));
			}
			// Only these two lists get a reply from the worker; preload URLs are downloaded with
			// no reply.
			synchronized (mQueueLock) {
				if (needVIP)
					mXSuperList.offer(url);
				else
					mSuperList.offer(url);
			}
			wakeUpWorkThread(true);
		} else {
			// On a cache hit the decode runs on the calling thread and nothing is registered, so h
			// is not notified.
			setImageViewFromFile(img, urlHash);
		}
	}

	/** 加载图片到widget
	 * @param url 图片的地址
	 * @param img widget
	 */
	public void loadPictureToImageView(String url, ImageView img) {
		loadPictureToImageView(url, img, false, null);
	}
	
	/** 通知需要预先加载图片，例如在feed项还没有进入可见区域
	 * @param url 要需在cache中准备一下的
	 */
	public ImageLoader notifyPreLoad(String url) {
		Log.d("IMAGE", String.format("push into preload list: %s, at:%ds", url, (System.currentTimeMillis() - XqbApp.mStartAt) / 1000));
		synchronized (mQueueLock) {
			// Taken only when both priority lists are empty; duplicates are allowed, and the
			// worker skips them once the file is cached.
			mWaitList.offer(url);
		}
		wakeUpWorkThread(false);
		return this;
	}
	
	/** 找出下一个要下载的url
	 * @return 下一个优先级高的url地址，没有就返回null
	 */
	private String pollSuperPicUrl() {
		synchronized (mQueueLock) {
			// Both lists are FIFO, so within one list the oldest request is served first.
			String url = mXSuperList.poll();
			if (url == null)
				url = mSuperList.poll();
			return url;
		}
	}
	
	private String pollWaitingPicUrl() {
		synchronized (mQueueLock) {
			return mWaitList.poll();
		}
	}
	
	private void init() {
		mLocalFile = ImageLocalFile.getInstance();
		mQueueLock = new Object();
		mSuperList = new LinkedList<String>();
		mXSuperList = new LinkedList<String>();
		mWaitList = new LinkedList<String>();
		mHandler = new ImageHandler();
		// One worker serves all lists, so downloads run one at a time, and as a daemon it does not
		// keep the JVM alive.
		mThread = new ImageThread("xqb-image-1");
		mThread.setDaemon(true);
		mThread.start();
	}
	
	private void wakeUpWorkThread(boolean is_super) {
	}

	/**
	 * The current drawable must be null or a BitmapDrawable, or the cast throws. The old bitmap is
	 * recycled unless it is one of the two shared placeholders, which other views may still show.
	 * Setting tag 0 means a late ID_IMAGE_DOWNLOAD for a nonzero hash no longer matches this view.
	 */
	public static void replaceImageView(ImageView imageView, Bitmap pBitmap) {
		BitmapDrawable drawB = (BitmapDrawable) imageView.getDrawable();
		Bitmap bmp2destroy;
		if (drawB != null) {
			bmp2destroy = drawB.getBitmap();
			if (bmp2destroy != null && bmp2destroy != XqbApp.smDefaultAvatar && bmp2destroy != XqbApp.smImageLoading) {
				bmp2destroy.recycle();
			}
		}
		if (pBitmap != null) {
			correctImageViewSize(imageView, pBitmap);
		}
		imageView.setImageBitmap(pBitmap);
		imageView.setTag(0);
	}

	/**
	 * With once set, the old bitmap is not recycled and the tag is left as it is.
	 */
	public static void replaceImageView(ImageView imageView, Bitmap pBitmap, boolean once) {
		if (once) {
			if (pBitmap != null) {
				correctImageViewSize(imageView, pBitmap);
			}
			imageView.setImageBitmap(pBitmap);
		} else {
			replaceImageView(imageView, pBitmap);
		}
	}

	private static void correctImageViewSize(ImageView imageView, Bitmap pBitmap) {
		Integer fixedWidth = (Integer) imageView.getTag(ID_IMAGEVIEW_FIXWID);
		if (fixedWidth != null) {
			int w = pBitmap.getWidth();
			int h = pBitmap.getHeight();
			int ivW = fixedWidth;
			// Example: fixed width 300 and a 600x400 bitmap give 300*400/600 = 200, and integer
			// division truncates; the new LinearLayout params replace the view's layout params.
			int ivH = ivW * h / w;
			imageView.setLayoutParams(new LinearLayout.LayoutParams(ivW, ivH));
		}
	}

	private static void setImageViewFromFile(ImageView imageView, int urlHash) {
		// Rebuilds the path from the hex name the worker writes, without asking the LRU map.
		File file = ImageLocalFile.getCacheFilePath(Integer.toHexString(urlHash));
		setImageViewFromFile(imageView, file);
	}

	public static boolean setImageViewFromFile(ImageView imageView, File file) {
		boolean done = false;
		Integer ivSize = (Integer) imageView.getTag(ID_IMAGEVIEW_SIZE);
		int maxW, maxH;
		if (ivSize == null) {
			// A zero width means no limit, so decodeBitmapFile uses sample size 1.
			maxW = maxH = 0;
		} else {
			maxW = ivSize / 10000;
			maxH = ivSize % 10000;
		}
		Bitmap bmp = decodeBitmapFile(file, maxW, maxH);
		if (bmp != null) {
			replaceImageView(imageView, bmp);
			done = true;
		} else {
			Log.e("IMG-LD", String.format("decode bitmap from file fail: %s", file.getPath()));
		}
		return done;
	}
	
	public static Bitmap decodeBitmapFile(File file, int maxW, int maxH) {
		BitmapFactory.Options decOpt = new BitmapFactory.Options();
        decOpt.inJustDecodeBounds = true;		// 只获取image的大小
        decOpt.inPreferredConfig = Bitmap.Config.RGB_565;
        // With inJustDecodeBounds set this returns null and fills only outWidth and outHeight,
        // which are -1 when the file cannot be read.
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), decOpt);
        int inSampleSize = 0;
        if (maxW == 0) {
        	inSampleSize = 1;
        } else {
        	inSampleSize = getSampleSize(decOpt, maxW, maxH);
        }
        if (inSampleSize != 1) {
        	Log.i("IMG-LD", String.format("original size %dx%d, need %dx%d, and sample size: %d",
            		decOpt.outWidth, decOpt.outHeight, maxW, maxH, inSampleSize));
        }
		decOpt.inJustDecodeBounds = false;
		// A sample size of 0 comes only from failed bounds in getSampleSize, so no full decode is
		// tried.
		if (inSampleSize > 0) {
			decOpt.inSampleSize = inSampleSize;
			bmp = BitmapFactory.decodeFile(file.getPath(), decOpt);
		} else {
			bmp = null;
			Log.i("IMG-LD", String.format("original size %dx%d, need %dx%d, and sample size: %d",
					decOpt.outWidth, decOpt.outHeight, maxW, maxH, inSampleSize));
		}
		return bmp;
	}
	
	private static int getSampleSize(BitmapFactory.Options option, int maxW, int maxH) {
		int v = 0;
		if (option.outHeight < 0 || option.outWidth < 0) {
			v = 0;
		} else {
			// The limits are raised by 10%, so an image below 1.1 times the limit still decodes at
			// sample size 1. Example: 2000x1500 with limit 480x320 gives 2000/528 ≈ 3.79 and
			// 1500/352 ≈ 4.26. The larger ratio wins, so v = 4 + 1 = 5.
			float newWidth = maxW * 1.1f;
            float newHeight = maxH * 1.1f;
            
    		float multiDivide1 = option.outWidth / newWidth;
    		float multiDivide2 = option.outHeight / newHeight;
    		
    		if (multiDivide1 > multiDivide2) {
    			v = (int) multiDivide1 + 1;
    		} else {
    			v = (int) multiDivide2 + 1;
    		}
		}
		return v;
	}
	
	/**
	 * Loops forever, taking one URL per pass and sleeping 100 ms when all lists are empty.
	 */
	private class ImageThread extends Thread {
		public ImageThread(String name) {
			super(name);
		}
		
		@Override
		public void run() {
			// One client is reused for every download on this thread.
			HttpClient client = HttpClient.newInstance();
			boolean nothing_done;
			while (true) {
				nothing_done = false;
				Handler hdl = null;
				try {
					String url = mLoader.pollSuperPicUrl();		// 用户最新触发的一条，优先级更高
					if (url == null) {
						url = mLoader.pollWaitingPicUrl();
					} else {
						// Only priority URLs get a reply; hdl stays null for preload URLs.
						hdl = mHandler;
					}
					if (url != null) {
						int urlHash = url.hashCode();
						File file = mLocalFile.getImageLocalFile(urlHash);
						if (file == null) {
							// All downloads share one temp name, relying on this thread being the
							// only writer. The rename afterwards means the file under the hash
							// name exists only once a download has succeeded.
							File tmpFn = ImageLocalFile.getCacheFilePath("tmp-dn");
							if (client.getImageToFile(url, tmpFn)) {
								File newFn = ImageLocalFile.getCacheFilePath(Integer.toHexString(urlHash));
								tmpFn.renameTo(newFn);
								// Adding to the LRU map may evict an older entry and delete its
								// file.
								mLocalFile.setImageLocalFile(urlHash, newFn);
								if (hdl != null)
									hdl.sendMessage(hdl.obtainMessage(ImageHandler.ID_IMAGE_DOWNLOAD, urlHash, ImageHandler.ID_IMAGE_OK));
								if (Config.value.mDebugMode)
									Log.d("IMAGE", String.format("download image ok: %s => %s, at: %ds",
										url, newFn.toString(), (System.currentTimeMillis() - XqbApp.mStartAt) / 1000));
							} else {
								tmpFn.delete();
								if (Config.value.mDebugMode)
									Log.d("IMAGE", String.format("download image fails: %s", url));
								if (hdl != null)
									hdl.sendMessage(hdl.obtainMessage(ImageHandler.ID_IMAGE_DOWNLOAD, urlHash, ImageHandler.ID_IMAGE_FAIL));
							}
						} else {
							// The URL is already cached, for example because it was queued twice,
							// so the view is still answered and binds from disk.
							if (hdl != null)
								hdl.sendMessage(hdl.obtainMessage(ImageHandler.ID_IMAGE_DOWNLOAD, urlHash, ImageHandler.ID_IMAGE_OK));
							if (Config.value.mDebugMode)
								Log.d("IMAGE", String.format("image file exist, skip: %s => %x, handler: %s", url, urlHash, hdl));
						}
					} else {
						nothing_done = true;
					}
				} catch (Exception e) {
					// An exception ends only this item and the loop goes on; no reply is sent, so
					// the item's registrations stay in the handler maps.
					Log.e("IMG-download", "something error in processing an item");
				}
				if (nothing_done) {
					try {
						sleep(100);
					} catch (InterruptedException e) { }
				}
			}
		}
	}
	
	/**
	 * Both maps are read and written only in handleMessage, on this handler's Looper thread, so
	 * they need no lock.
	 */
	public static class ImageHandler extends Handler {

		/**
		 * Weak references, so a pending download does not keep a discarded view alive.
		 */
		private SparseArray<WeakReference<ImageView>> mImageViewToLoad = null;
		private SparseArray<Handler> mHandlerList = null;

		/** 请求绑定一个ImageView
		 *  arg1 - urlHash
		 *  arg2 - none
		 *  obj - ImageView
		 */
		public static final int ID_REGISTER_SET = 1110;
		/** 请求发送图片已经加载完毕的回调消息
		 *  arg1 - urlHash
		 *  arg2 - none
		 *  obj - Handler
		 */
		public static final int ID_REGISTER_HANDLER = 1112;

		/** 文件已经下载好（在本地磁盘上）
		 *  arg1 - urlHash
		 *  arg2 - {@link ImageHandler#ID_IMAGE_OK} {@link ImageHandler#ID_IMAGE_FAIL}
		 */
		public static final int ID_IMAGE_DOWNLOAD = 1113;
		/** 下载结果，放在 {@link ImageHandler#ID_IMAGE_DOWNLOAD} 的arg2中
		 */
		public static final int ID_IMAGE_OK = 12;
		public static final int ID_IMAGE_FAIL = 13;

		/** 下载的图片已处理完毕
		 *  arg1 - none
		 *  arg2 - none
		 *  obj - none
		 */
		public static final int ID_IMAGEDECODE_OK = 1114;
		/** 图片下载失败
		 *  arg1 - none
		 *  arg2 - none
		 *  obj - none
		 */
		public static final int ID_IMAGEDECODE_FAIL = 1115;

		public ImageHandler() {
			mImageViewToLoad = new SparseArray<WeakReference<ImageView>>(40);
			mHandlerList = new SparseArray<Handler>(10);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case ID_REGISTER_SET:
					ImageView iv = (ImageView) msg.obj;
					// The tag records the hash the view wants now; a newer request for another URL
					// overwrites it, which lets the download reply spot a reused view.
					iv.setTag(msg.arg1);
					mImageViewToLoad.put(msg.arg1, new WeakReference<ImageView>(iv));
					break;

				case ID_REGISTER_HANDLER:
					mHandlerList.put(msg.arg1, (Handler) msg.obj);
					Log.i("large-img", String.format("handler register for %x", msg.arg1));
					break;

				case ID_IMAGE_DOWNLOAD: {
					// Both registrations are removed on any result, so each request is answered at
					// most once.
					WeakReference<ImageView> pIv = mImageViewToLoad.get(msg.arg1);
					mImageViewToLoad.delete(msg.arg1);
					Handler handler = mHandlerList.get(msg.arg1);
					if (handler != null) {
						mHandlerList.delete(msg.arg1);
						Log.i("large-img", String.format("file download for %x", msg.arg1));
					}
					if (msg.arg2 != ID_IMAGE_OK) {
						Log.w("IMG-LD", String.format("image file download fails: %x", msg.arg1));
						if (handler != null) handler.sendEmptyMessage(ID_IMAGEDECODE_FAIL);
						break;
					} else {
						if (handler != null) handler.sendEmptyMessage(ID_IMAGE_DOWNLOAD);

						if (pIv == null) {
							Log.e("IMG-LD", "not exist widget is request in handle list");
							break;
						}
						iv = pIv.get();
						if (iv == null) {
							Log.w("IMG-LD", String.format("widget need image: %x was destroyed", msg.arg1));
							break;
						}
						// The tag must be an Integer here; ID_REGISTER_SET sets the hash and
						// replaceImageView sets 0.
						int hashNeed = (Integer) iv.getTag();
						// A reused list row now wants another URL, and its newer request will bind
						// it, so this result is dropped.
						if (hashNeed != msg.arg1) {
							Log.w("IMG-LD", String.format("widget %s change it's need from %s to %s", iv, msg.arg1, hashNeed));
						} else {
							setImageViewFromFile(iv, msg.arg1);
						}
						if (handler != null) handler.sendEmptyMessage(ID_IMAGEDECODE_OK);
					}
					break;
				}
			}
		}
	}
}
