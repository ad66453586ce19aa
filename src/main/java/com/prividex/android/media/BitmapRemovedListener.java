package com.prividex.android.media;

import android.graphics.Bitmap;

/**
 * Listener that is notified when an image gets removed from the cache
 */
public interface BitmapRemovedListener {
	/**
	 * The key may carry a ".cache" suffix after the media instance id.
	 */
	public void bitmapRemoved( String key, Bitmap bitmap );
}
