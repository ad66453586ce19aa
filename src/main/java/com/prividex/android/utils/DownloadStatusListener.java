/*
 * Moves download progress and status callbacks onto the thread of a Handler. Each callback copies
 * its arguments into a Runnable and posts it to the Handler. When the Runnable runs, it calls the
 * wrapped listener with those values. When either the listener or the Handler is null, the event
 * is dropped and an error is logged instead.
 */
package com.prividex.android.utils;

import android.os.Handler;

import com.prividex.common.log.Logger;
import com.prividex.common.utils.DownloadedFile;

public class DownloadStatusListener implements DownloadedFile.IDownloadStatusListener {

	/**
	 * The listener that finally receives events; it is called only from posted runnables, on the
	 * Handler's thread.
	 */
	DownloadedFile.IDownloadStatusListener	listener_;
	Handler									receiver_;

	/**
	 * Creates a new status listener. It uses the provided receiver to pass
	 * messages to the listener. If the receiver or the listener is null,
	 * events are not delivered and an error is logged.
	 * 
	 * @param listener
	 * @param receiver
	 */
	public DownloadStatusListener(DownloadedFile.IDownloadStatusListener listener, Handler receiver) {
		listener_ = listener;
		receiver_ = receiver;
	}

	@Override
	public void onDownloadProgressChanged(DownloadedFile file, long downloadedBytes, int remainingTime) {
		if ((receiver_ != null) && listener_ != null) {
			// The arguments are captured in the event now, because the Handler may run it later.
			receiver_.post(new ProgressEvent(file, downloadedBytes, remainingTime));
		}
		else {
			Logger.e("Cannot notify download progress changed event: receiver and listener cannot be null.");
		}
	}

	@Override
	public void onDownloadStatusChanged(DownloadedFile file, int oldStatus, int newStatus) {
		if ((receiver_ != null) && listener_ != null) {
			receiver_.post(new StatusEvent(file, oldStatus, newStatus));
		}
		else {
			Logger.e("Cannot notify download status changed event: receiver and listener cannot be null.");
		}
	}

	/**
	 * Runs on the Handler's thread and reads listener_ at that time, so the listener must still be
	 * set when the event executes.
	 */
	private class ProgressEvent implements Runnable {

		private DownloadedFile	file_;
		private long			downloadedBytes_;
		private int				remainingTime_;

		public ProgressEvent(DownloadedFile file, long downloadedBytes, int remainingTime) {
			file_ = file;
			downloadedBytes_ = downloadedBytes;
			remainingTime_ = remainingTime;
		}

		@Override
		public void run() {
			listener_.onDownloadProgressChanged(file_, downloadedBytes_, remainingTime_);
		}
	}

	private class StatusEvent implements Runnable {

		private DownloadedFile	file_;
		private int				oldStatus_;
		private int				newStatus_;

		public StatusEvent(DownloadedFile file, int oldStatus, int newStatus) {
			file_ = file;
			oldStatus_ = oldStatus;
			newStatus_ = newStatus;
		}

		@Override
		public void run() {
			listener_.onDownloadStatusChanged(file_, oldStatus_, newStatus_);
		}
	}
}
