package com.prividex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.prividex.android.media.MediaImageLoader;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
	
	private static final String FILE = "file://";
	private static final String THUMBNAIL_PATH = "/generated_thumbnails/";	
	private static final String IMPORTED_VIDEO_THUMBNAIL = ".thumb";
	
	/**
	 * Converts a drawable to a bitmap
	 * @param ctx Android context
	 * @param resId Drawable resource ID
	 * @return bitmap
	 */
	public static Bitmap loadBitmap(Context ctx, int resId) {
	    Drawable d = ctx.getResources().getDrawable(resId);    
	    
	    int w = d.getIntrinsicWidth();
	    int h = d.getIntrinsicHeight();
	    
	    // ARGB_8888 keeps the drawable's alpha; the size is its intrinsic size, which must be
	    // positive for createBitmap.
	    Bitmap favBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(favBitmap);

	    d.setBounds(0, 0, w, h);
	    d.draw(canvas);
	    return favBitmap;
	}
	
	/**
	 * Loads a bitmap from a Uri with a constraint of the target size.
	 * Depending on the size, the image is decoded with a bigger subsampling value.
	 */
	public static Bitmap loadBitmap(Context ctx, Uri uri, Rect targetSize) throws FlipException{
		try {
			Rect original = getBitmapRect(ctx, uri);
			// A failed bounds read is turned into an exception here because getBitmapRect reports
			// failure only as null.
			if (original == null) {
				throw new FlipException("Could not read bounds of image "+uri.toString());
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
		    // The sample size is taken from the orientation-adjusted bounds, so a rotated image is
		    // scaled against its displayed shape.
		    options.inSampleSize = MediaImageLoader.getScale(original, targetSize);
			InputStream is = ctx.getContentResolver().openInputStream(uri);
			Bitmap bm;
			try {
				bm = BitmapFactory.decodeStream(is, null, options);
			} finally {
				closeQuietly(is);
			}
			if(bm==null) {
				String msg = "ImageUtils:loadBitmap Could not decode the image contained in \""+uri.toString()+"\"";
				Logger.e(msg);
				throw new FlipException(msg);
			}
			return bm;
		} catch(OutOfMemoryError ex) {
			MiscUtils.logHeap(ImageUtils.class);
			String msg = "ImageUtils:loadBitmap Out of memory while loading bitmap of "+uri.toString();
			Logger.e(msg);
			throw new FlipException(msg, ex);
		} catch(FileNotFoundException ex) {
			String msg = "ImageUtils:loadBitmap Could not load the image contained in \""+uri.toString()+"\"";
			Logger.e(msg,ex);
			throw new FlipException(msg, ex);
		}
	}
	
	/**
	 * Loads a bitmap from a byte array with a constraint of the target size.
	 * Depending on the size, the image is decoded with a bigger subsampling value.
	 */
	public static Bitmap loadBitmap(byte[] imgData, Rect targetSize) throws FlipException{
		try {
			// This overload does not check for null bounds before the size is computed.
			Rect original = getBitmapRect(imgData);
			BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inSampleSize = MediaImageLoader.getScale(original, targetSize);
			Bitmap bm = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
			if(bm==null) {
				String msg = "Could not decode the image contained in byte array";
				Logger.e(msg);
				throw new FlipException(msg);
			}
			return bm;
		} catch(OutOfMemoryError ex) {
			MiscUtils.logHeap(ImageUtils.class);
			String msg = "Could not load the image contained in byte array";
			Logger.e(msg);
			throw new FlipException(msg, ex);
		}
	}
	
	/**
	 * This takes a bitmap and puts it in the center of another bitmap containing a frame.
	 * 
	 * It is possible to get an OutOfMemoryError.
	 * 
	 * @param ctx Android context
	 * @param frameId Frame resource ID
	 * @param src Source bitmap
	 * @param frameWidth Frame width (should be the same as the view width)
	 * @param frameHeight Frame height (should be the same as the view height)
	 * @return new bitmap
	 */
	public static Bitmap addFrame(Context ctx, int frameId, Bitmap src, int frameWidth, int frameHeight){
		Bitmap bm = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Drawable frame = ctx.getResources().getDrawable(frameId);
		frame.setBounds(0, 0, frameWidth, frameHeight);
		frame.draw(canvas);
		// A source larger than the frame gives a negative offset, and its edges are clipped by the
		// canvas.
		int left = (frameWidth - src.getWidth()) / 2;
		int top = (frameHeight - src.getHeight()) / 2;
		canvas.drawBitmap(src, left, top, null);
		return bm;
	}
	
	/**
	 * Resize a bitmap to a fixed size.
	 * 
	 * Running out of memory is reported as a FlipException.
	 * 
	 * @param src	Source bitmap
	 * @param desiredWidth
	 * @param desiredHeight
	 * @param crop	If true, the resulting bitmap will be exactly desiredWidth x desiredHeight and will contain
	 * 				the central part of the image. If false, the resulting bitmap will have uniform axis
	 * 				ratio dimension, so one of this dimensions will be the desired and other will be smaller.
	 * @return new bitmap
	 */
	public static Bitmap resizeBitmap(Bitmap src, int desiredWidth, int desiredHeight, boolean crop) throws FlipException{
		Bitmap scaledBitmap = null;
		Bitmap to_recycle=null;
		int width=0, height=0;
		try {
			float scaleX = (float)desiredWidth / src.getWidth();
			float scaleY = (float)desiredHeight / src.getHeight();
			// Crop takes the larger factor so both sides cover the target, e.g. 400x200 into
			// 100x100 gives max(0.25, 0.5) = 0.5, so 200x100, then the middle 100x100 is cut out.
			float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
			
			width = Math.round(scale * src.getWidth());
			height = Math.round(scale * src.getHeight());
			// Marks the current bitmap to be recycled in finally if the next allocation throws, so
			// the input is never leaked on failure.
			to_recycle = src;
			scaledBitmap = Bitmap.createScaledBitmap(src, width, height, true);
			// createScaledBitmap may return the same instance when no scaling is needed, which
			// must not be recycled.
			if(scaledBitmap!=null && scaledBitmap!=src) {
				src.recycle();
				src = scaledBitmap;
			}
			if (crop) {
				// Offsets centre the crop; e.g. a 200-wide image cut to 100 starts at x = 50.
				int x = (width - desiredWidth) / 2;
				int y = (height - desiredHeight) / 2;
				to_recycle = src;
				scaledBitmap = Bitmap.createBitmap(src, x, y, desiredWidth, desiredHeight);
				to_recycle = null;
				if(scaledBitmap!=src) {
					src.recycle();
					src = scaledBitmap;
				}
			}
			// only recycle on failure
			to_recycle = null;
		} catch(OutOfMemoryError ex) {
			String msg = "Could not resize a bitmap with width " + 
				width + " height " + height;
			Logger.e(msg);
			MiscUtils.logHeap(ImageUtils.class);
			throw new FlipException(msg, ex);
		} finally {
			if(to_recycle!=null) {
				to_recycle.recycle();
			}
		}
		// The caller's bitmap is recycled whenever a new one was made, so the returned bitmap must
		// replace it.
		return src;
	}
	
	public static OutputStream createThumbnail(Context ctx, MediaInstance m) throws IOException{
		String path = ctx.getFilesDir().getAbsolutePath();
		path += THUMBNAIL_PATH;
		FileAccessProvider fap = new FileAccessProvider();
		
		fap.createDirectory(path);
		
		String filename = path + m.mediaInstanceId_ + IMPORTED_VIDEO_THUMBNAIL;
		OutputStream output = fap.openWriteFile(filename);
		
		m.thumbnailUrl_ = FILE + filename;
		return output;
	}
	
	public static void removeThumbnail(Context ctx, MediaInstance m) throws IOException {
		if (m.thumbnailUrl_!=null && m.thumbnailUrl_.startsWith(FILE)) {
			String filename = m.thumbnailUrl_.substring(FILE.length());
			FileAccessProvider fap = new FileAccessProvider();
			fap.deleteFile(filename);
		}
	}
	
	public static Rect getBitmapRect(Context ctx, Uri uri){
		Rect orit = null;
	    BitmapFactory.Options options;
		try {
			options = new BitmapFactory.Options();
			// Only the header is read, so no pixel memory is allocated; outWidth and outHeight
			// carry the size.
			options.inJustDecodeBounds = true;
			InputStream is = ctx.getContentResolver().openInputStream(uri);
			try {
				BitmapFactory.decodeStream(is, null, options);
			} finally {
				closeQuietly(is);
			}
			
			int degrees = getImageOrientation(ctx, uri);
			//if the image is rotated by 90 or 270 degrees we swap width and height
		    if((degrees%360)/90 % 2 !=0) {
				orit = new Rect(0, 0, options.outHeight, options.outWidth);
		    } else {
				orit = new Rect(0, 0, options.outWidth, options.outHeight);
		    }
		} catch(OutOfMemoryError ex) {
			MiscUtils.logHeap(ImageUtils.class);
			Logger.e("Out of memory while loading bitmap of "+uri.toString(), ex);
		} catch(FileNotFoundException ex) {
			Logger.e("Could not get bounds of bitmap "+uri.toString(), ex);
		}
		// Null when the stream cannot be opened or memory runs out; callers must check before
		// using the size.
		return orit;
	}
	
	public static Rect getBitmapRect(byte[] imgData){
		Rect orit = null;
	    BitmapFactory.Options options;
		try {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
			orit = new Rect(0, 0, options.outWidth, options.outHeight);
		} catch(OutOfMemoryError ex) {
			MiscUtils.logHeap(ImageUtils.class);
			Logger.e("Out of memory while loading bitmap");
		} 
		return orit;
	}
	
	private static void closeQuietly(InputStream is) {
		if (is == null) {
			return;
		}
		try {
			is.close();
		} catch (IOException ex) {
			Logger.w("Could not close image stream");
		}
	}
	
	/**
	 * Get the orientation of an image.
	 * A warning is logged if the MediaStore gives a non-integer value for rotation.
	 * 
	 * @param ctx	Android app context
	 * @param imageStreamUri Uri of the image
	 * @return the orientation in degrees (0 if not found)
	 */
	public static int getImageOrientation(Context ctx, Uri imageStreamUri) {
		String sdegrees = MediaFileUtils.getMediaStoreValue(ctx, imageStreamUri, MediaStore.Images.ImageColumns.ORIENTATION);
		int degrees = 0;
		if(sdegrees!=null) {
			try {
				degrees = Integer.parseInt(sdegrees);
			}catch (NumberFormatException e) {
				Logger.w("Obtained a non-integer orientation from the MediaStore: " + sdegrees);
			}			
		}
		return degrees;
	}
	
	/**
	 * Rotate a bitmap
	 * Returns null if running out of memory
	 * @param bitmap	Source bitmap
	 * @param degrees	Rotation degrees
	 * @return rotated bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees){
		try {
			Matrix m = new Matrix();
			m.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		} catch(OutOfMemoryError ex) {
			MiscUtils.logHeap(ImageUtils.class);
			Logger.e("Out of memory while rotating bitmap");
			// Null on out of memory, so callers must check the result.
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Get the size of a view that might not be created yet.
	 * @param v View
	 * @return visual size
	 */
	public static Rect getViewSize(View v) {
		int width = v.getWidth();
		int height = v.getHeight();
		// Before layout, getWidth returns 0; measure(0, 0) uses UNSPECIFIED specs, so the view
		// reports its wanted size.
		if(width<=0) {
			v.measure(0, 0);
			width = v.getMeasuredWidth();
			height = v.getMeasuredHeight();
		}
		Rect viewRectangle = new Rect(0, 0, width, height);
		return viewRectangle;
	}
}
