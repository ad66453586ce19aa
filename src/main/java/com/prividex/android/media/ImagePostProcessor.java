package com.prividex.android.media;

import android.graphics.Bitmap;

/**
 * Post processes an Image
 */
public interface ImagePostProcessor {
	/**
	 * Post process a bitmap and return it
	 * @param bitmap bitmap to be post processed
	 * @return result of post processing
	 */
	public Bitmap postProcess(Bitmap bitmap);
}
