package com.prividex.android.media;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * Intrfece to notify a class that an image is ready
 */
public interface ImageReady {
	public void ready(String url, Bitmap bmp);
	/**
	 * Callers may use this handler for BitmapLoadInfo.handler_ so ready runs on it.
	 */
	public Handler getHandler();
}
