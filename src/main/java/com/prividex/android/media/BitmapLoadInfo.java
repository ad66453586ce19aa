/*
 * Plain holder for one image load request: source url, target size, listeners, optional
 * post-processor and delivery handler.
 */
package com.prividex.android.media;

import android.os.Handler;

/**
 * Bitmap information to be loaded
 */
public class BitmapLoadInfo {
	public String url_;
	public int width_;
	public int height_;
	public BitmapRemovedListener removeListener_;
	public ImagePostProcessor postProcessor_;
	public ImageReady imageReadyListener_;
	public Handler handler_;
}
