package com.prividex.android.soap;

import android.os.Handler;

import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;

import java.util.Hashtable;

/**
 * Decorates ViewPorts.IUpdateListener so that its callbacks are posted to the
 * given Handler and invoked on the message loop the handler belongs to.
 * 
 */
public class ViewPortUpdateListener implements ViewPorts.IUpdateListener {
	/**
	 * If either field is null, callbacks are dropped with only a log entry.
	 */
	ViewPorts.IUpdateListener listener_;
	Handler receiver_;

	public ViewPortUpdateListener(ViewPorts.IUpdateListener listener,
			Handler receiver) {
		listener_ = listener;
		receiver_ = receiver;
	}

	/**
	 * Delivers success to the wrapped listener
	 */
	private class SuccessEvent implements Runnable {
		public SuccessEvent() {
		}

		public void run() {
			listener_.onSuccess();
		}
	}

	/**
	 * Delivers a failure to the wrapped listener
	 */
	private class FailureEvent implements Runnable {
		public FailureEvent(Hashtable errors) {
			// The table is kept by reference, so changes the caller makes before the handler runs
			// are seen by the wrapped listener.
			errors_ = errors;
		}

		Hashtable errors_;

		public void run() {
			listener_.onFailure(errors_);
		}
	}

	public void onFailure(Hashtable errors) {
		if (receiver_ != null && listener_ != null) {
			receiver_.post(new FailureEvent(errors));
		} else {
			Logger
					.e("Could not post failure message. Both receiver and listener must not be null.");
		}
	}

	/**
	 * This returns at once, and onSuccess runs later on the handler's thread.
	 */
	public void onSuccess() {
		if (receiver_ != null && listener_ != null) {
			receiver_.post(new SuccessEvent());
		} else {
			Logger
					.e("Could not post success message. Both receiver and listener must not be null.");
		}
	}
}
