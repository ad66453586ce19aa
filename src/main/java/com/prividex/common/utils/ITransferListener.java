/*
 * Callbacks for one media transfer's lifecycle (started, progress, paused, completed or error),
 * each given the MediaInstance and its size plus an elapsed time, transferred count or position.
 */
package com.prividex.common.utils;

import com.prividex.common.soap.MediaInstance;

public interface ITransferListener
{
	public abstract void onPaused(MediaInstance media, int size, int position);
	public abstract void onProgress(MediaInstance media, int size, int transferred, int elapsed);
	
	/**
	 * Called when the transfer starts.
	 * @param media
	 * @param size
	 * @param elapsed
	 */
	public abstract void onStarted(MediaInstance media, int size, int elapsed);
	
	public abstract void onCompleted(MediaInstance media, int size, int elapsed);
	public abstract void onError(MediaInstance media, Exception exception, int size, int elapsed);
}
