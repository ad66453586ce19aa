/*
 * Takes a thumbnail bitmap, scales it to the ImageView's layout size and optionally wraps it in a
 * frame drawable. It then posts a ThumbnailEvent to the receiver Handler, which installs the
 * result in the view. The event clears the view's previous bitmap tag, then sets the image, tag
 * and background. Afterwards it drops the consumer's view and receiver, so once an event has run,
 * a later onThumbnailReady only logs that the receiver is null. cancel() stops the view update,
 * but the event still drops those references.
 */
package com.prividex.android.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.prividex.android.ui.R;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IThumbnailConsumer;

public class ThumbnailConsumer implements IThumbnailConsumer {

	protected class ThumbnailEvent implements Runnable {
		protected Object bitmap_;
		protected boolean background_;
		
		public ThumbnailEvent(Object bitmap, boolean background) {
			bitmap_ = bitmap;
			background_ = background;
		}
		
		public void run() {
			if (!cancelled_) {
				releaseBitmap();
				if (allowBackgroundChange_) {
					if (background_) {
						view_.setBackgroundResource(R.color.thumbnail_background);
					} else {
						view_.setBackgroundResource(0);
					}
				}
				view_.setImageBitmap((Bitmap)bitmap_);
				view_.setTag(bitmap_);
				++tagCount_;
			}
			view_ = null;
			receiver_ = null;
		}
	}
	
	/**
	 * Counts views currently tagged with a bitmap by this class and is shared by every instance.
	 * An event increments it when it sets the tag, and releaseBitmap decrements it when it clears
	 * one.
	 */
	static int tagCount_ = 0;
	
	boolean cancelled_ = false;
	boolean allowBackgroundChange_ = true;
	boolean favorite_;
	Integer frameResId_;
	boolean crop_;
	int destWidth_;
	int destHeight_;
	protected boolean background;
	protected Bitmap bitmap;
	
	protected Handler receiver_;
	ImageView view_;
	
	public ThumbnailConsumer(Handler receiver, ImageView view,  boolean favorite, Integer frameResId,boolean crop) {
		receiver_ = receiver;
		view_ = view;
		favorite_ = favorite;
		frameResId_ = frameResId;	
		crop_ = crop;
		// The view must already have layout params; their width and height at construction become
		// the target size.
		destWidth_  =  view_.getLayoutParams().width;
		destHeight_ =  view_.getLayoutParams().height;
	}
	
	public void allowBackgroundChange(boolean allow) {
		allowBackgroundChange_ = allow;
	}
	
	public void releaseBitmap() {
		if (view_ != null) {
			if (view_.getTag() instanceof Bitmap) {
				view_.setTag(null);
				--tagCount_;
			}
		}
		if (view_ != null)
			view_.setImageDrawable(null);
	}
	
	public void cancel() {
		cancelled_ = true;
	}
	
	public void onThumbnailReady(Object bitmap) {
		
        if (receiver_ == null) {
            Logger.e("Cannot handle \"thumbnail ready\" notification: " +
                     "receiver is null.");
        } else if (bitmap == null) {
            Logger.e("Cached bitmap is unavailable.");
        } 
        else {
					
			
			int width = destWidth_;
			int height = destHeight_;
			
			// The frame's padding is taken off the target size. For example, a 100x80 view with
			// left/right padding 5/5 and top/bottom padding 4/6 scales the image to 90x70, and
			// addFrame then draws it back out to 100x80.
			if (frameResId_ != null) {
				Drawable dr = view_.getContext().getResources().getDrawable(
					frameResId_);
				dr.setBounds(0, 0, width, height);
				Rect pad = new Rect();
				dr.getPadding(pad);
				width -= (pad.right + pad.left);
				height -= (pad.top + pad.bottom);
	    	}
			
			Bitmap bm = (Bitmap)bitmap;
			try {
				Bitmap newBm = ImageUtils.resizeBitmap(bm,
					width, height, crop_);

				bm = newBm;
			} catch (FlipException ex) {
				Logger.e("ThumbnailConsumer: could not resize the bitmap", ex);
				return;
			}
			
			// Framed images get their view background cleared; unframed ones get the
			// thumbnail_background colour. Both apply only if background changes are allowed.
			boolean background = true;
			if (frameResId_ != null) {
				
				Bitmap newBm = ImageUtils.addFrame(view_.getContext(), 
					this.frameResId_, bm, destWidth_, destHeight_);
				// The scaled, unframed bitmap is recycled once addFrame has produced the framed
				// copy.
				bm.recycle();
				bm = newBm;
				background = false;
			}
			this.bitmap = bm;
			this.background = background;
	        receiver_.post(new ThumbnailEvent(bm, background));
        } 
	}
}
