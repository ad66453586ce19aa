/*
 * Wraps an ITransferListener so that every transfer callback, whatever thread calls it, is
 * replayed with the same arguments on the thread that built this wrapper. Each method posts a
 * Runnable to a single Handler, so the callbacks arrive in the order they were posted.
 */
package com.prividex.android.utils;

import android.os.Handler;

import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.ITransferListener;

public class TransferListener implements ITransferListener {

	public TransferListener(ITransferListener listener)
	{
		listener_ = listener;		
	}
	
	public void onStarted(final MediaInstance media, final int activeCount, final int totalCount) {
		handler_.post(new Runnable() {

			public void run() {
				listener_.onStarted(media, activeCount, totalCount);
			}
			
		});
	}

	public void onProgress(final MediaInstance media, final int percent, final int activeCount, final int totalCount) {
		handler_.post(new Runnable() {

			public void run() {
				listener_.onProgress(media, percent, activeCount, totalCount);
			}
			
		});
	}

	public void onCompleted(final MediaInstance media, final int activeCount, final int totalCount) {
		handler_.post(new Runnable() {

			public void run() {
				listener_.onCompleted(media, activeCount, totalCount);
			}
		});
	}

	public void onError(final MediaInstance media, final Exception ex, final int activeCount, final int totalCount) {
		handler_.post(new Runnable() {

			public void run() {
				listener_.onError(media, ex, activeCount, totalCount);
			}
		});
	}

	public void onPaused(final MediaInstance media, final int activeCount, final int totalCount) {
		handler_.post(new Runnable() {

			public void run() {
				listener_.onPaused(media, activeCount, totalCount);
			}
		});
	}

	/**
	 * A Handler made with no Looper argument binds to the constructing thread's Looper, so the
	 * wrapper must be built on a thread that has one, such as the UI thread.
	 */
	private Handler handler_ = new Handler();
	private ITransferListener listener_;

}
