/*
 * An image view that copes with bitmaps freed elsewhere. It registers as a removal listener. When
 * told a bitmap was removed, it posts work to the UI thread that either clears its image, if the
 * view is on screen, or detaches the drawable's callback. Before each draw it swaps a recycled
 * bitmap for a shared default thumbnail. Every constructor makes sure that thumbnail is loaded
 * once into a static field.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.prividex.android.media.BitmapRemovedListener;
import com.prividex.android.ui.R;
import com.prividex.android.ui.ThumbnailItem;
import com.prividex.common.log.Logger;

public class BitmapImageView extends ImageView implements BitmapRemovedListener {

	protected Rect visibilityRect = new Rect();
	protected final Handler mHandler = new Handler();
	
	public BitmapImageView(Context context) {
		super(context);
		makeDefaultThumbnail(context);
	}
	public BitmapImageView(Context context, AttributeSet attrs)	{
		super(context, attrs);
		makeDefaultThumbnail(context);
	}
	public BitmapImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		makeDefaultThumbnail(context);
	}

	private void makeDefaultThumbnail(Context context) {
		// Only the first view constructed loads the drawable; later views reuse the same static
		// instance.
		if(null == ThumbnailItem.defaultThumbnail) {
			ThumbnailItem.defaultThumbnail = context.getApplicationContext().getResources().getDrawable(R.drawable.default_snapshot_thumbnail);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if(drawable instanceof BitmapDrawable) {
			BitmapDrawable bm = (BitmapDrawable)drawable;
			Bitmap bitmap = bm.getBitmap();
			// Drawing a recycled bitmap throws, so it is replaced with the default thumbnail
			// before super.onDraw runs.
			if(bitmap.isRecycled()) {
				setImageDrawable(ThumbnailItem.defaultThumbnail);
			}
		}
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			// Any remaining draw failure is logged and swallowed, so the exception does not
			// propagate out of onDraw.
			Logger.e("BitmapImageView:OnDraw", e);
		} 

		
	}
	
	public void bitmapRemoved(String cacheKey, Bitmap b) {
		// The callback may arrive on any thread; the handler, created on the thread that
		// constructed the view, runs the view changes there.
		mHandler.post(new Runnable() {
			public void run() {
				if(isCurrentlyVisible()) {
					setImageDrawable(null);
				} else {
					Drawable drawable = getDrawable();
					if(drawable instanceof BitmapDrawable) {
						drawable.setCallback(null);
						unscheduleDrawable(drawable);
					}
				}
			}
		});
	}
	
	private boolean isCurrentlyVisible() {
		boolean currentlyVisible = true;
		// No window token means the view is detached, so it counts as not visible.
		if(getWindowToken() == null) {
			currentlyVisible = false;
		} else {
			// visibilityRect is reused as scratch; getGlobalVisibleRect overwrites it and returns
			// false when no part of the view is on screen.
			getHitRect(visibilityRect);
			if(!getGlobalVisibleRect(visibilityRect)) {
				currentlyVisible = false;
			} else if(getVisibility() == View.GONE) {
				currentlyVisible = false;
			}
		}	
		return currentlyVisible;
	}
}
