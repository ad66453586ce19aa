package com.prividex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ImageView;

import com.prividex.common.log.Logger;
import com.prividex.common.utils.DownloadedFile;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IDownloadHelper;
import com.prividex.common.utils.IFileAccessProvider;
import com.prividex.common.utils.IImageHelper;
import com.prividex.common.utils.IThumbnailConsumer;
import com.prividex.common.utils.ThumbnailCache;
import com.prividex.common.utils.WorkerTask;

public class AndroidThumbnailCache implements IDownloadHelper, IImageHelper {

	private static final String CACHE_EXT = ".cache";
	private static final String CACHE_PATH = "/thumbnail_cache/";
	private static final String CONTENT = "content://";
	private static final String FILE = "file://";
	private static AndroidThumbnailCache instance_;
	private Context context_;
	private ThumbnailCache cache_;

	private AndroidThumbnailCache(Context context, int width, int height) throws FlipException {
		// Build the thumbnail cache path - this will be used to store a thumbnail cache on disk.
		String path = context.getFilesDir().getAbsolutePath();
		path+=CACHE_PATH;
		try {
			// A disk cache under the app files directory is tried first; if it throws, a
			// memory-only cache is used and thumbnails are not kept across restarts.
			cache_ = new Cache(this, width, height, this, new FileAccessProvider(), path);
		} catch (FlipException e) {
			Logger.w("Could not access the SDCARD, reverting to memory cache");
			cache_ = new Cache(this, width, height, this);
		}
		
		// context_ is set after the cache is built, so the Cache constructors must not call back
		// into methods that use context_.
		context_ = context;
	}
	
	/**
	 * A second call is logged and ignored, so the width and height passed the first time stay in
	 * effect until removeInstance().
	 */
	public static void createInstance(Context context, int width, int height) throws FlipException {
		if (instance_ == null) {
			instance_ = new AndroidThumbnailCache(context, width, height);
		} else {
			// TODO: message should come from properties
			String message = "Cannot create Android thumbnail cache instance - it already exists!";
			Logger.e(message);
		}

	}
	
	public static AndroidThumbnailCache getInstance() {
		if (instance_ != null) {
			return instance_;
		} else {
			// TODO: message should come from properties
			String message = "Cannot get Android thumbnail cache instance - it does not exist!";
			Logger.e(message);
			// Throws instead of returning null, so every caller needs createInstance() to have run
			// first.
			throw new IllegalStateException(message);
		}
	}
	
	/**
	 * Worker threads are stopped before the references are cleared; an exception from stopping is
	 * logged and the instance is still dropped.
	 */
	public static void removeInstance() {
        try {
            if (instance_ == null) {
                // TODO: message should come from properties
                Logger.e("Cannot remove Android thumbnail cache instance - it does not exist!");
            } else {
                instance_.cache_.stopThreads();
            }
        } catch (Exception e) {
            Logger.e("Error when shutting down AndroidThumbnailCache", e);
        }
		if (instance_ != null) {
			instance_.cache_ = null;
		}
		instance_ = null;
		
	}
	
	/**
	 * Returns the maximum thumbnail width that will be supported.
	 */
	public int getMaxWidth() {
		return cache_.getThumbnailWidth();
	}

	/**
	 * Returns the maximum thumbnail height that will be supported.
	 */
	public int getMaxHeight() {
		return cache_.getThumbnailHeight();
	}

	/**
	 * Returns an image if it is already loaded.
	 * 
	 * @param fileUrl The URL of the image.
	 * @param rect The size of the bitmap that will be returned.
	 * @return An image or null if the image is not loaded yet.
	 */
	public Object getCachedImage(String fileUrl, Rect rect) {
		Object bm = null;
		
		if (fileUrl == null) {
			Logger.e("AndroidThumbnailCache.getImage: fileurl is null");
		} else if (fileUrl.toLowerCase().startsWith(CONTENT) || fileUrl.toLowerCase().startsWith(FILE)) {
			// If the uri is a content or file uri, load it directly.
			try {
				bm = ImageUtils.loadBitmap(context_, Uri.parse(fileUrl), rect);
			} catch (FlipException e) {
				Logger.e("AndroidThumbnailCache.getImage: could not load local file: " + fileUrl, e);
			}
		} else {
			bm = cache_.getCachedImage(fileUrl);			
		}
		
		return bm;

	}
	
	/**
	 * Returns an image if it is already loaded.
	 * 
	 * @param fileUrl The URL of the image.
	 * @return An image or null if the image is not loaded yet.
	 */
	public Object getCachedImage(String fileUrl) {
		return cache_.getCachedImage(fileUrl);
	}
	
	/**
	 * The consumer is called here only when an image is already at hand; otherwise the cache is
	 * left to deliver it later through the consumer.
	 */
	public void getImage(String fileUrl, IThumbnailConsumer consumer, ImageView dest) {
		Object bm = null;
		
		if (fileUrl == null) {
			Logger.e("AndroidThumbnailCache.getImage: fileurl is null");
		} else {

			if (fileUrl.toLowerCase().startsWith(CONTENT) || fileUrl.toLowerCase().startsWith(FILE)) {
				// If the uri is a content or file uri, load it directly.
				try {
					// Local images are decoded at the size of the target view.
					Rect size = ImageUtils.getViewSize(dest);
					bm = ImageUtils.loadBitmap(context_, Uri.parse(fileUrl), size);
				} catch (FlipException e) {
					Logger.e("AndroidThumbnailCache.getImage: could not load local file: " + fileUrl, e);
				}
			} else {
				bm = cache_.getImage(fileUrl, consumer);			
			}
	
			if (bm != null) {			
				consumer.onThumbnailReady(bm);
			}
		}
	}

	@Override
	public void startDownload(DownloadedFile df) {
		DownloadTask dt = new DownloadTask(df);
		DownloadThreads.pool.queueTask(dt);
	}

	@Override
	public WorkerTask createDownloadTask(DownloadedFile df) {
		DownloadTask dt = new DownloadTask(df);

		return dt;
	}

	@Override
	public Object loadImageFile(String filePath, int maxWidth, int maxHeight) throws FlipException {
		Bitmap newBm = null;

		Bitmap bm = null;
		try {
			if (!filePath.toLowerCase().startsWith(FILE)) {
				filePath = FILE + filePath;
			}

			bm = ImageUtils.loadBitmap(context_, Uri.parse(filePath), new Rect(0, 0, maxWidth, maxHeight));
		} catch (FlipException e) {
			Logger.e("Could not load image file " + filePath, e);
			
			throw new FlipException(e);
		}

		try {
			// The decoded bitmap is only an intermediate; the resized copy is returned and the
			// original is recycled.
			newBm = ImageUtils.resizeBitmap(bm, maxWidth, maxHeight, false);
		} finally {
			// Make sure that the memory of the bitmap is recycled - even if an exception is thrown.
			bm.recycle();
		}
		
		return newBm;
	}

	@Override
	public Object loadImageBytes(byte[] bytes, int maxWidth, int maxHeight) throws FlipException {
		Bitmap newBm = null;

		Rect rect = new Rect(0, 0, maxWidth, maxHeight);
		Bitmap bm = ImageUtils.loadBitmap(bytes, rect);
		
		try {
			newBm = ImageUtils.resizeBitmap(bm, maxWidth, maxHeight, false);
		} finally {
			// Make sure that the memory of the bitmap is recycled - even if an exception is thrown.
			bm.recycle();
		}
		
		return newBm;
	}

	@Override
	public void releaseImage(Object image) {
		// Java will take care of it.
	}

	/**
	 * Adds the .cache extension to every non-null cache file name, so "abc" is stored as
	 * "abc.cache".
	 */
	private class Cache extends ThumbnailCache {

		public Cache(IDownloadHelper downloadHelper, int width, int height, IImageHelper imageHelper,
				IFileAccessProvider fileAccessProvider, String thumbnailCachePath) throws FlipException {
			super(downloadHelper, width, height, imageHelper, fileAccessProvider, thumbnailCachePath);
		}

		public Cache(IDownloadHelper downloadHelper, int width, int height, IImageHelper imageHelper) {
			super(downloadHelper, width, height, imageHelper);
		}

		@Override
		protected String getFileName(String sourceURL) {
			String fileName = super.getFileName(sourceURL);
			
			if (fileName != null) {
				fileName+=CACHE_EXT;
			}
			return fileName;
		}
	}
	
}
