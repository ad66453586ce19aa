/*
 * Loads bitmaps from content and resource URIs, local files and network URLs, keeps them in the
 * shared SmartMediaCache, and hands them to callers synchronously, through consumers and
 * listeners, or from background work. initialize must run first: it stores the application context
 * used for content URIs, reads the display density, and builds the scaled video badge icon and the
 * default thumbnail. The synchronous loaders check the memory cache first, then mark the key in
 * processingCache so a second caller for the same key skips the load instead of starting a
 * duplicate, and remove the mark when done. Profile pictures and timeline thumbnails are also
 * saved as files in the external-storage cache directory, which is read before any download.
 */
package com.prividex.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.ui.R;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.ThumbnailConsumer;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.rest.FlipShareServiceError;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IThumbnailConsumer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaImageLoader {
	
	/**
	 * Set only by initialize; getNoCachedImage uses it to open content and android.resource URIs,
	 * so those loads need initialize to have run.
	 */
	private static Context applicationContext;
	/**
	 * Holds downloaded timeline thumbnails as files; the profile loaders build the same path
	 * locally before reading or writing their files.
	 */
	private static final File cacheDir_ = new File(Environment.getExternalStorageDirectory(), "FlipShare/cache");
	public static final int THUMBNAIL_WIDTH = 192;
	public static final int THUMBNAIL_HEIGHT = 192;
	
	/**
	 * Badge height and padding in density-independent units; multiplied by density they give
	 * pixels, so 8 and 3 become 16 and 6 pixels at density 2.
	 */
	static final float ICON_HEIGHT = 8;
	static final float BUFFER = 3;
	
	
	/**
	 * FILE is prepended to scheme-less paths in getNoCachedImage and stripped again before a File
	 * is built.
	 */
	private static final String CONTENT = "content://";
	private static final String FILE = "file://";
	
	// XXX: make it configurable
	public static int BUFFER_LENGTH = 64000;
	
	/**
	 * Shared options object passed to the unsampled stream and byte-array decodes; any field set
	 * on it affects every such decode.
	 */
	public static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	
	
	/**
	 * Badge icon built by initialize and drawn onto video thumbnails in loadTimelineImage; null
	 * until initialize runs.
	 */
	protected static Bitmap movie_ = null;
	
	/**
	 * Created lazily by loadImageInBackground; requests are queued onto this one thread rather
	 * than each starting its own.
	 */
	protected static ImageLoadingThread imageLoadingThread = null;

	protected static SmartMediaCache cache = SmartMediaCache.getInstance();

	/**
	 * Keys whose load is in progress; only the presence of a key matters, the Boolean is just a
	 * marker.
	 */
	protected static ConcurrentHashMap<String, Boolean> processingCache = new ConcurrentHashMap<String, Boolean>();
	/**
	 * Image views waiting for a timeline image, keyed by its cache name; checkProcessingCache
	 * delivers the bitmap to each view still alive and drops the entry, and the weak references
	 * let views be collected meanwhile.
	 */
	protected static ConcurrentHashMap<String, ArrayList<WeakReference<ImageView>>> processingTaskCache = new ConcurrentHashMap<String, ArrayList<WeakReference<ImageView>>>();

	private static final Pattern FACEBOOK_ID = Pattern.compile("^.*/(\\d+)/.*$");

	/**
	 * Display scale factor read in initialize; converts ICON_HEIGHT and BUFFER into pixels.
	 */
	protected static float density;
	
	/**
	 * Shown by loadImage while the timeline image is loading; created once, even across repeated
	 * initialize calls.
	 */
	protected static Drawable defaultThumbnail;
	
	/**
	 * Initialize all static attributes that need a context to be initialized.
	 * 
	 * @param context : context to use to initialize attributes
	 */
	public static void initialize(Context context) {
		applicationContext = context;
		density = context.getResources().getDisplayMetrics().density;
		
		// The aspect ratio is kept so scaling to the pixel height does not distort the icon; a
		// 40x20 resource at density 2 gives height 16 and width 32.
		Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.g935_008_n_hd_icon);
		float aspectRatio = image.getWidth() / (float) image.getHeight();

		float height = ICON_HEIGHT * context.getResources().getDisplayMetrics().density;
		
		movie_ = Bitmap.createScaledBitmap(image, Math.round(height * aspectRatio), 
				Math.round(height), false);
		
		// check if the cache directory is created
		if (!cacheDir_.exists()) {
			if (!cacheDir_.mkdirs()) {
				Logger.e("cannot create " + cacheDir_.getPath());
			}
		}
		
		// Initialize default thumbnail
		if (defaultThumbnail == null) {
			defaultThumbnail = context.getResources().getDrawable(R.drawable.default_snapshot_thumbnail);
		}
	}

	/**
	 * Size of the BufferedInputStream wrappers, separate from BUFFER_LENGTH, which is the chunk
	 * size of the read loops.
	 */
	private static int defaultBufferSize = 8192;
	
	/**
	 * Default bitmap removed listener.
	 * An IThumbnailConsumer implements this interface.
	 */
	static class ThumbnailConsumerBitmapRemovedListener implements BitmapRemovedListener {

		IThumbnailConsumer consumer;
		
		ThumbnailConsumerBitmapRemovedListener(IThumbnailConsumer consumer) {
			this.consumer = consumer;
		}
		
		@Override
		public void bitmapRemoved(String url, Bitmap bitmap) {
			// Adapts an IThumbnailConsumer to the cache's eviction callback; only
			// ThumbnailConsumer instances are told to release their bitmap, while other consumers
			// and a null consumer get nothing.
			if (consumer instanceof ThumbnailConsumer) {
				ThumbnailConsumer thumbnailConsumer = (ThumbnailConsumer) consumer; 
				thumbnailConsumer.releaseBitmap();
			}
		}

	}	
	
	/**
	 * Looks in the non-removable cache keyed by the account email, then in the email's ".profile"
	 * file, then asks the service for the picture URL and downloads it. Returns null when another
	 * call is already loading that email, when the service reports no picture, or on any error.
	 */
	public static Bitmap loadProfilePicture(AccountInfo user) {
		Bitmap bitmap = null;
		
		// try first to get the image from the cache
		bitmap = cache.getNonRemoveableCachedBitmap(user.getEmail());
		
		// if the picture is not cached, we call the server
		if (bitmap == null) {
			// The marker makes a concurrent call for the same email return null at once instead of
			// downloading a second time.
			boolean isCached = processingCache.containsKey(user.getEmail());
			// check if the image is currently being downloaded
			if (!isCached) {
				processingCache.put(user.getEmail(), true);
				try {
					// A FlipException whose cause carries the NO_PICTURE_ASSOCIATED error code
					// means the account has no picture, handled below as a quiet null.
					ProfilePicture profilePicture = FlipShareService.getProfilePicture(user.getAuthorizationToken());
					if (profilePicture == null) {
						return null;
					}
					String imageUrl = profilePicture.getUrl();
					if (imageUrl == null) {
						return null;
					}
					BufferedInputStream inputStream = null;
					try {
						File cacheDir_ = new File(
								Environment.getExternalStorageDirectory(), "FlipShare/cache");
						if (!cacheDir_.exists()) {
							if (!cacheDir_.mkdirs()) {
								Logger.e("cannot create " + cacheDir_.getPath());
								return null;
							}
						}

						String cacheName = user.getEmail() + ".profile";
						File cacheFile = new File(cacheDir_, cacheName);
						// check if the picture is cached
						if (cacheFile.exists()) {
							bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
							cache.addNonRemoveableCachedBitmap(user.getEmail(), bitmap);
							processingCache.remove(user.getEmail());
							return bitmap;
						}

						URL url = new URL(imageUrl);
						URLConnection ucon = url.openConnection();

						inputStream = new BufferedInputStream(ucon.getInputStream(), defaultBufferSize);

						byte[] buffer = new byte[BUFFER_LENGTH];
						// The loop collects the whole response in memory; it ends when read
						// returns -1 at end of stream.
						int bytesRead = inputStream.read(buffer);
						ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
						while (bytesRead > 0) {
							byteArrayBuffer.write(buffer, 0, bytesRead);
							bytesRead = inputStream.read(buffer);
						}
						byteArrayBuffer.close();
						inputStream.close();
						byte[] bytes = byteArrayBuffer.toByteArray();

						// write file to cache
						FileOutputStream out = new FileOutputStream(cacheFile);
						// The raw bytes are written to disk before decoding, so a later call finds
						// the file even after the memory cache is lost.
						out.write(bytes);
						out.close();
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						cache.addNonRemoveableCachedBitmap(user.getEmail(), bitmap);
						processingCache.remove(user.getEmail());
					} catch (MalformedURLException e) {
						Logger.e("loadProfilePicture:", e);
					} catch (IOException IOe) {
						Logger.e("loadProfilePicture:", IOe);
					}
				} catch (FlipException e) {
					Throwable cause = e.getCause();
					if (cause instanceof FlipShareServiceError) {
						if ("NO_PICTURE_ASSOCIATED".equalsIgnoreCase(((FlipShareServiceError) cause).getErrorCode())) {
							return null;
						}
					}
					Logger.e("MediaImageLoader", e);
				} finally {
					// Runs on every exit, including the early returns, so the email can be loaded
					// again after a failure.
					processingCache.remove(user.getEmail());
				}
			}
		}
		return bitmap;
	}

	/**
	 * Reads the regular cache through getCachedBitmap keyed by userId; returns null on a miss.
	 */
	public static Bitmap getCachedProfilePicture(String userId) {
		Bitmap bitmap = cache.getCachedBitmap(userId);
		if (bitmap != null) {
			return bitmap;
		}
		return null;
	}

	/**
	 * True only while a load for this key is in progress, since it tests processingCache rather
	 * than any bitmap cache.
	 */
	public static Boolean isCachedProfilePicture(String userId) {
		boolean isCached = processingCache.containsKey(userId);
		return isCached;
	}

	// XXX: Same as method above, we could have the id rather than URL to be able to check the cache
	public static Bitmap loadProfilePicture(String imageUrl) {
		Bitmap bitmap = null;
		
		// try first to get the image from the cache
		bitmap = cache.getNonRemoveableCachedBitmap(imageUrl);
		
		// if the picture is not cached, we call the server
		if (bitmap == null) {
			boolean isCached = processingCache.containsKey(imageUrl);
			// check if the image is currently being downloaded
			if (!isCached) {
				if (imageUrl == null) {
					return null;
				}
				processingCache.put(imageUrl, true);
				BufferedInputStream inputStream = null;
				try {
					File cacheDir_ = new File(Environment.getExternalStorageDirectory(), "FlipShare/cache");
					if (!cacheDir_.exists()) {
						if (!cacheDir_.mkdirs()) {
							Logger.e("cannot create " + cacheDir_.getPath());
							return null;
						}
					}

					String cacheName = imageUrl.substring(imageUrl.lastIndexOf("/")+1) + ".profile";
					
					// Cleaning up the cacheName when image comes from facebook
					Matcher m = null;
					m = FACEBOOK_ID.matcher(imageUrl);
					if (m.find()) {
						cacheName = m.group(1);
					}
						
					File cacheFile = new File(cacheDir_, cacheName);
					// check if the picture is cached
					if (cacheFile.exists()) {
						bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
						cache.addNonRemoveableCachedBitmap(imageUrl, bitmap);
						// Returning here still runs the finally block, which removes the marker.
						return bitmap;
					}

					URL url = new URL(imageUrl);
					URLConnection ucon = url.openConnection();

					inputStream = new BufferedInputStream(ucon.getInputStream(), defaultBufferSize);

					byte[] buffer = new byte[BUFFER_LENGTH];
					int bytesRead = inputStream.read(buffer);
					ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
					while (bytesRead > 0) {
						byteArrayBuffer.write(buffer, 0, bytesRead);
						bytesRead = inputStream.read(buffer);
					}
					byteArrayBuffer.close();
					byte[] bytes = byteArrayBuffer.toByteArray();

					// write file to cache
					FileOutputStream out = new FileOutputStream(cacheFile);
					out.write(bytes);
					out.close();
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					cache.addNonRemoveableCachedBitmap(imageUrl, bitmap);
				} catch (MalformedURLException e) {
					Logger.e("loadProfilePicture:", e);
				} catch (IOException IOe) {
					Logger.e("loadProfilePicture:", IOe);
				} finally {
					// Clears the marker on every path and closes the network stream if one was
					// opened.
					processingCache.remove(imageUrl);
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							Logger.e("loadProfilePicture:", e);
						}
					}
				}
			}
		}
		return bitmap;	
	}
	
	/**
	 * The consumer is called synchronously on the calling thread with the cached or freshly loaded
	 * bitmap, which may be null; when the key is already being processed, the consumer is not
	 * called at all.
	 */
	public static void getImage(String urlString, int width,int height,IThumbnailConsumer thumbnailConsumer) {
		if (urlString == null) {
			Logger.e("MediaImageLoader.getImage: urlString is null");
			return;
		}
		
		Bitmap bitmap = cache.getCachedBitmap(urlString);
		
		if (bitmap != null) {
			if (thumbnailConsumer != null) {
				thumbnailConsumer.onThumbnailReady(bitmap);
			}
			return;
		}
		
		boolean isCached = processingCache.containsKey(urlString);
		if (!isCached) {
			processingCache.put(urlString, true);
			bitmap = getNoCachedImage(urlString, width, height);
			
			if(bitmap!=null){
				// The listener wraps the consumer, so eviction from the cache tells a
				// ThumbnailConsumer to release its bitmap.
				cache.addCachedBitmap(urlString, bitmap, new ThumbnailConsumerBitmapRemovedListener(thumbnailConsumer));
			}
			processingCache.remove(urlString);
			if (thumbnailConsumer != null) {
				thumbnailConsumer.onThumbnailReady(bitmap);
			}
		}
		
	}

	public static Bitmap getCachedImage(String url) {
		return cache.getCachedBitmap(url);
	}

	/**
	 * Like the listener version of getImage, but the processor runs before caching, so the cache
	 * holds the processed bitmap and later hits skip processing. Returns null when another caller
	 * is processing the same key.
	 */
	public static Bitmap postProcessImage(String urlString, int width,int height, 
			BitmapRemovedListener bitmapRemovedListener, ImagePostProcessor processor) {
		if (urlString == null) {
			Logger.e("MediaImageLoader.postProcessImage: urlString is null");
			return null;
		}
		
		Bitmap bitmap = cache.getCachedBitmap(urlString);
		
		if (bitmap == null) {
			boolean isProcessing = processingCache.containsKey(urlString);
			if (!isProcessing) {
				processingCache.put(urlString, true);
				bitmap = getNoCachedImage(urlString, width, height);
				if (bitmap != null) {
					if (processor != null) {
						// If the processor returns null, nothing is cached and null is returned.
						bitmap = processor.postProcess(bitmap);
					}
					if(bitmap!=null){
						cache.addCachedBitmap(urlString, bitmap, bitmapRemovedListener);
					}
				}
				processingCache.remove(urlString);
			} else {
				Logger.d("MediaImageLoader.postProcessImage: " + urlString + " is already being processed");
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns the bitmap directly; null when loading fails or when another caller is already
	 * processing the key.
	 */
	public static Bitmap getImage(String urlString, int width,int height,
			BitmapRemovedListener bitmapRemovedListener) {
		if (urlString == null) {
			Logger.e("MediaImageLoader.getImage: urlString is null");
			return null;
		}
		
		Bitmap bitmap = cache.getCachedBitmap(urlString);
		
		if (bitmap == null) {
			boolean isProcessing = processingCache.containsKey(urlString);
			if (!isProcessing) {
				processingCache.put(urlString, true);
				bitmap = getNoCachedImage(urlString, width, height);
				if(bitmap!=null){
					cache.addCachedBitmap(urlString, bitmap, bitmapRemovedListener);
				}
				processingCache.remove(urlString);
			} else {
				Logger.d("MediaImageLoader.getImage: " + urlString + " is already being processed");
			}
		}
		return bitmap;
	}
	
	/**
	 * Load an image without going through the memory cache.
	 * Content and resource uris are read through the content resolver, local files
	 * are decoded with sampling, everything else is downloaded.
	 */
	public static Bitmap getNoCachedImage(String urlString, int width, int height) {
		if (urlString == null) {
			Logger.e("MediaImageLoader.getImage: urlString is null");
			return null;
		}
		
		BufferedInputStream inputStream = null;
		try {
			Uri uri = Uri.parse(urlString);
			// a path without scheme is a local file
			if (uri.getScheme() == null) {
				uri = Uri.parse(FILE + urlString);
			}
			String scheme = uri.getScheme();
			Bitmap bitmap;
			
			// Content and resource URIs go through the content resolver and are decoded at full
			// size; width and height are ignored here.
			if ("android.resource".equals(scheme) || "content".equals(scheme)) {
				inputStream = new BufferedInputStream(applicationContext.getContentResolver().openInputStream(uri),
						defaultBufferSize);
				bitmap = loadBitmap(inputStream);
			} else if ("file".equals(scheme)) {
				if (urlString.startsWith(FILE)) {
					urlString = urlString.substring(FILE.length());
				}
				File file = new File(urlString);
				if (!file.exists()) {
					Logger.e("getNoCachedImage: file " + urlString + " does not exist");
					return null;
				}
				// Only this branch uses width and height, as a power-of-two sample size computed
				// by getScale.
				bitmap = loadBitmap(file, width, height);
			} else {
				// Any other scheme goes through java.net.URL; one it does not support throws
				// MalformedURLException, which is logged below and gives null.
				URL url = new URL(urlString);
				URLConnection ucon = url.openConnection();
				inputStream = new BufferedInputStream(ucon.getInputStream(), defaultBufferSize);
				bitmap = loadBitmapFromStream(inputStream);
			}
			return bitmap;
		} catch (MalformedURLException e) {
			Logger.e("getNoCachedImage:", e);
		} catch (IOException IOe) {
			Logger.e("getNoCachedImage:", IOe);
		} finally {
			// Closes the stream of the resolver and URL branches; the file branch closes its own
			// streams inside loadBitmap.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.e("getNoCachedImage:", e);
				}
			}
		}
		return null;
	}
	
	/**
	 * Load image in background.
	 * @param urlString
	 * @param width
	 * @param height
	 * @param bitmapRemovedListener
	 * @param imageReadyListener listener called to notify application that image is done loading
	 * @param processor
	 */
	public static void loadImageInBackground(String urlString, int width,int height,
			BitmapRemovedListener bitmapRemovedListener, 
			ImageReady imageReadyListener, ImagePostProcessor processor) {
		
		if (urlString == null) {
			Logger.e("MediaImageLoader.getImage: urlString is null");
			return;
		}
		
		BitmapLoadInfo info;
		
		Bitmap bitmap = cache.getCachedBitmap(urlString);
		// A cache hit calls the listener synchronously on the calling thread instead of queueing
		// work.
		if (bitmap != null) {
			if (imageReadyListener != null) {
				imageReadyListener.ready(urlString, bitmap);
			}
		} else {
			
			if (imageLoadingThread == null) {
				imageLoadingThread = new ImageLoadingThread();
			}
			
			info = new BitmapLoadInfo();
			
			info.removeListener_ = bitmapRemovedListener;
			info.url_ = urlString;
			info.height_ = height;
			info.width_ = width;
			info.imageReadyListener_ = imageReadyListener;
			// On a miss the listener must be non-null, because its handler is read here and stored
			// with the request for the loading thread.
			info.handler_ = imageReadyListener.getHandler();
			info.postProcessor_ = processor;
			imageLoadingThread.addBitmapLoadInfo(info);
			
			// start the thread unless it is already initialized
			if (!imageLoadingThread.isInitialized()) {
				imageLoadingThread.start();
			}
		}
	}
	
	/**
	 * Optimized method to resize an image. 
	 * 
	 * @param bm the initial bitmap
	 * @param maxWidth max width
	 * @param maxHeight max height
	 * @param crop true if you want the image to fill the size and be cropped, false to fit it inside
	 * @return the scaled image
	 */
	public static Bitmap resizeBitmap(Bitmap bm, int maxWidth, int maxHeight, boolean crop) {
		// Returns null for a null or already recycled bitmap, and the input unchanged when it
		// already matches the target size.
		if(bm==null){
			return null;
		}
		if (bm.isRecycled()) {
			Logger.e("resizeBitmap: bitmap is already recycled", new Exception("Bitmap Recycled"));
			return null;
		}
		Bitmap to_recycle = null;
		int scaled_width = 0;
		int scaled_height = 0;
		try {
			
			if (bm.getWidth() != maxWidth || bm.getHeight() != maxHeight) {
				
				// Worked example for 400x200 into 100x100: hratio 0.25 and vratio 0.5; crop picks
				// 0.5, giving 200x100, then cuts a centred 100x100 at x 50; fit picks 0.25, giving
				// 100x50.
				float hratio = (float) maxWidth / bm.getWidth();
				float vratio = (float) maxHeight / bm.getHeight();
				float ratio;
				
				if (crop) {
					ratio = Math.max(hratio, vratio);
				} else {
					ratio = Math.min(hratio, vratio);
				}
				
				scaled_width = Math.round(ratio * bm.getWidth());
				scaled_height = Math.round(ratio * bm.getHeight());
				 
				// to_recycle holds the bitmap to free if an error interrupts the step; it is
				// cleared once the new bitmap has replaced it.
				to_recycle = bm;
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, scaled_width, scaled_height, true);
				if (scaledBitmap != null) {
					// createScaledBitmap can return the same object, and recycling it then would
					// destroy the result. Whenever scaling happens the caller's bitmap is
					// recycled, so callers must use only the returned one.
					if (scaledBitmap != bm) {
						bm.recycle();
					}
					bm = scaledBitmap;
					to_recycle = null;
				}
				if (crop) {
					if (scaled_width != maxWidth || scaled_height != maxHeight) {
						// does not need to be checked since this should never be less than 0
						int x = Math.max(0, (scaled_width - maxWidth) / 2);
						int y = Math.max(0, (scaled_height - maxHeight) / 2);
						to_recycle = bm;
						Bitmap newBm = Bitmap.createBitmap(bm, x, y, maxWidth, maxHeight);
						bm.recycle();
						to_recycle = null;
						bm = newBm;
					}
				}
				// bm is returned, so it must not be recycled
				to_recycle = null;
			} 
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError, bm is whatever the last completed step produced, after the
			// cache has been asked to free memory.
			String message = "Could not resize a bitmap with width " + scaled_width 
								+ " height " + scaled_height;
			Logger.e(message);
			MiscUtils.logHeap(MediaImageLoader.class);
			// Force a GC.
			System.gc();
			cache.handleOutOfMemoryError();
			Logger.e("resizeBitmap:", e);
		} finally {
			// Frees the intermediate bitmap only when an error left it pending.
			if (to_recycle != null) {
				to_recycle.recycle();
			}
		}
		return bm;
	}
	
	/**
	 * Decodes the stream at full size with the shared options; on OutOfMemoryError the cache is
	 * asked to free memory and null is returned.
	 */
	public static Bitmap loadBitmap(InputStream inputStream) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(inputStream, null, sBitmapOptions);
		} catch (OutOfMemoryError e) {
			MiscUtils.logHeap(MediaImageLoader.class);
			System.gc();
			cache.handleOutOfMemoryError();
			Logger.e("loadBitmap Failed", e);
		}
		return bitmap;
	}

	/**
	 * Decodes in two passes: the first reads only the image bounds, the second decodes with a
	 * sample size chosen from them, which needs a fresh stream on the file.
	 */
	public static Bitmap loadBitmap(File file, int width, int height) {
		Bitmap bitmap = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream stream = new FileInputStream(file);
			try {
				BitmapFactory.decodeStream(stream, null, options);
			} finally {
				closeStream(stream);
			}
			// For a 2000x1000 file and a 192x192 target, getScale returns 8, so the decode
			// produces 250x125.
			int scale = getScale(options.outWidth, options.outHeight, width, height);
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			stream = new FileInputStream(file);
			try {
				bitmap = BitmapFactory.decodeStream(stream, null, options);
			} finally {
				closeStream(stream);
			}
		} catch (OutOfMemoryError e) {
			MiscUtils.logHeap(MediaImageLoader.class);
			System.gc();
			cache.handleOutOfMemoryError();
			Logger.e("loadBitmap Failed", e);
		} catch (FileNotFoundException e) {
			Logger.e("loadBitmap Failed", e);
		}
		return bitmap;
	}

	private static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			Logger.e("loadBitmap:", e);
		}
	}

	/**
	 * The whole stream is buffered in memory before decoding; null bytes or a failed decode give
	 * null.
	 */
	public static Bitmap loadBitmapFromStream(InputStream inputStream) {
		Bitmap bitmap = null;
		try {
			byte[] bytes = getBytes(inputStream);
			if (bytes != null) {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sBitmapOptions);
			}
		} catch (OutOfMemoryError e) {
			MiscUtils.logHeap(MediaImageLoader.class);
			System.gc();
			cache.handleOutOfMemoryError();
			Logger.e("loadBitmapFromStream Failed", e);
		}
		return bitmap;
	}

	/**
	 * Reads the stream to the end and closes it; returns null on I/O error or OutOfMemoryError.
	 */
	private static byte[] getBytes(InputStream inputStream) {
		byte[] buffer = new byte[BUFFER_LENGTH];
		try {
			ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
			int len = 0;
			// read returns -1 at end of stream; a zero-length read writes nothing and the loop
			// continues.
			while((len = inputStream.read(buffer)) >= 0) {
				byteArrayBuffer.write(buffer, 0, len);
			}
			byteArrayBuffer.close();
			inputStream.close();
			return byteArrayBuffer.toByteArray();
		} catch (OutOfMemoryError e) {
			MiscUtils.logHeap(MediaImageLoader.class);
			System.gc();
			cache.handleOutOfMemoryError();
			Logger.e("loadBitmapFromStream Failed", e);
		} catch(IOException IOe) {
			Logger.e("loadBitmapFromStream Failed", IOe);
		}
		return null;
	}
	
	
	/**
	 * Load main timeline page image. 
	 * 
	 * @param media_ the media instance
	 * @param width the width of the image
	 * @param height the height of the image
	 * @param listener the BitmapRemoveListener
	 * @return the image
	 */
	public static Bitmap loadTimelineImage(MediaInstance media_, int width, int height, BitmapRemovedListener listener) {
		Bitmap bitmap = null;
		try {
			String cacheName = media_.mediaInstanceId_ + ".cache";
			File cacheFile = new File(cacheDir_, cacheName);
			
			if (cacheFile.exists()) {
				// if the file is in the cache, then no need to talk to the server
				bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
			}
			
			if (bitmap == null) {
				URL url = new URL(media_.thumbnailUrl_);
				byte[] buffer = new byte[BUFFER_LENGTH];	
				
				InputStream i_stream = url.openStream(); 
				ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();
				int len = 0;
				while((len = i_stream.read(buffer)) >= 0) {
					byteArrayBuffer.write(buffer, 0, len);
				}
				byteArrayBuffer.close();
				i_stream.close();
				byte[] bytes = byteArrayBuffer.toByteArray();
				
				// write file to cache
				FileOutputStream out = new FileOutputStream(cacheFile);
				out.write(bytes);
				out.close();
				
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			if (bitmap.getWidth() != width ||
					bitmap.getHeight() != width) {
				// resizeBitmap recycles the decoded bitmap when it scales, so only its result is
				// used from here on.
				bitmap = resizeBitmap(bitmap, width, height, true);
			}
			if (media_.isVideo()) {
				Canvas canvas = new Canvas(bitmap);
		
				int height_c = canvas.getHeight();
				int width_c = canvas.getWidth();
				
				// Badge strip geometry in pixels: at density 2 the strip is 16 plus 6, so 22
				// pixels tall, along the bottom edge.
				float py_height = ICON_HEIGHT * density;
				float buffer = BUFFER * density;
				
				
				RectF rect = new RectF(0, height_c - py_height - buffer, width_c,
										height_c);
				
				Paint background_paint = new Paint();
				// ARGB with alpha 0x80, a half-transparent black strip behind the icon and text.
				background_paint.setColor(0x80000000);
				canvas.drawRect(rect, background_paint);
				RectF icon_rect = new RectF(buffer, height_c - py_height - buffer,
									movie_.getHeight()+buffer, height_c);
				
				Paint text_paint = new Paint();
				text_paint.setTextAlign(Paint.Align.RIGHT);
				text_paint.setTextSize(12);
				text_paint.setColor(0xFFFFFFFF);
	
				
				
				String duration_text = MediaFileUtils.FormatMediaItemDuration(media_.duration_);
				
				canvas.drawBitmap(movie_,icon_rect.left,height_c - py_height - buffer/2, text_paint);
				
				// Right alignment places the duration text's end at the right edge minus the
				// padding.
				canvas.drawText(duration_text,width_c-buffer,height_c-buffer, text_paint);
			}
			
			cache.addCachedBitmap(cacheName, bitmap, listener);
			// Clears any in-progress marker under this cache name after caching.
			processingCache.remove(cacheName);
			
		} catch(OutOfMemoryError e) {
			MiscUtils.logHeap(MediaImageLoader.class);
			// Force a GC.
			System.gc();
			cache.handleOutOfMemoryError();
			Logger.e("out of memory while trying to load bitmap", e);
		}
		catch(Exception e){
			Logger.e("cannot get bitmap path", e);
		}
		return bitmap;
	}
	
	/**
	 * When the task is done downloading to image,we check if there is any waiting imageView 
	 * @param cacheName
	 * @param bm
	 */
	private static void checkProcessingCache(String cacheName,final Bitmap bm) {
		// check if there is a processing task view waiting for that item
		ArrayList<WeakReference<ImageView>> arrayList = processingTaskCache.get(cacheName);
		
		if (arrayList != null) {
			Handler mHandler = new Handler();
			for (WeakReference<ImageView> ref : arrayList) {
				final ImageView realImageView = ref.get();
				if (realImageView != null) {
					Logger.d("checkProcessingCache: found reference id " + cacheName);
					// this line needs to run on the UI thread
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							realImageView.setImageBitmap(bm);
						}
					});
				}
			}
			// The entry is dropped so the same views are not updated again by a later load.
			processingTaskCache.remove(cacheName);
		}
	}
		
	/**
	 * Show the cached image of the media in the view, or the default thumbnail
	 * while the timeline image is loaded.
	 */
	public static void loadImage(ImageView view, MediaInstance media, int width, int height, BitmapRemovedListener listener) {
		// The key format must match the one loadTimelineImage caches under, or cached thumbnails
		// would never be found here.
		String cacheName = media.mediaInstanceId_ + ".cache";
		Bitmap cachedBitmap = cache.getCachedBitmap(cacheName);
		
		if (cachedBitmap != null) {
			view.setImageBitmap(cachedBitmap);
		} else {
			// Each miss starts a new task, even if one is already loading the same media.
			view.setImageDrawable(defaultThumbnail);
			// ImageLoadTask runs the timeline load in the background.
			new ImageLoadTask(view, media, width, height, listener).execute();
		}
	}
	 
	/**
	 * doInBackground loads on a worker thread; onPostExecute runs on the UI thread, where the view
	 * is updated and waiting views are notified.
	 */
	static class ImageLoadTask extends AsyncTask<Void, Void, Void> {
		protected ImageView view_;
		protected MediaInstance media_;
		
		protected int width;
		protected int height;
		protected BitmapRemovedListener listener;
		protected Bitmap bm_;
		
		ImageLoadTask(ImageView view, MediaInstance media,
				int width,int height, BitmapRemovedListener listener) {
			this.view_ = view;
			this.media_ = media;
			this.width = width;
			this.height = height;
			this.listener = listener;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			bm_ = loadTimelineImage(media_, width, height, listener);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (bm_ != null && view_ != null) {
				view_.setImageBitmap(bm_);
			}
			
			
			String cacheName = media_.mediaInstanceId_ + ".cache";
			// Waiting views are notified even when loading failed, in which case they receive
			// null.
			checkProcessingCache(cacheName, bm_);
		}
	}

	/**
	 * Get proper scale for image loading.
	 * 
	 * @param original
	 * @param size
	 * @return scale
	 */
	public static int getScale(Rect original, Rect size) {
		// Delegates with the rectangles' width and height.
		return getScale(original.width(), original.height(), size.width(), size.height());
	}

	/**
	 * Get proper scale for image loading.
	 * 
	 * @param original_width
	 * @param original_height
	 * @param width
	 * @param height
	 * @return
	 */
	public static int getScale(int original_width, int original_height, int width, int height) {
		// Each dimension is halved while its half still exceeds the target, counting powers of
		// two, and the larger factor wins. The dimension needing it ends just above its target,
		// while the other may drop below, as the 125 height in the loadBitmap example shows.
		// Returns 1 when the image already fits.
		int original_width_temp = original_width;
		int original_height_temp = original_height;
		int scale;
		
		if (original_height_temp > height || original_width_temp > width) {
			// Find the correct scale value. It should be the power of 2.
			int scale_width = 1;
			int scale_height = 1;
			while (original_width_temp / 2 > width) {
				original_width_temp /= 2;
				scale_width *= 2;
			}
			while (original_height_temp / 2 > height) {
				original_height_temp /= 2;
				scale_height *= 2;
			}
			scale = Math.max(scale_width, scale_height);
		} else {
			scale = 1;
		}
		return scale;
	}
 
}
