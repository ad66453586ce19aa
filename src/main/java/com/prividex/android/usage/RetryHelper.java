package com.prividex.android.usage;

import android.os.Handler;

import com.prividex.common.log.Logger;

/**
 * RetryHelper helps with retrying uploading events to the server.
 */
public class RetryHelper {
    private static final int DELAY_MILLIS = 60 * 1000; // one minute

    private boolean waitingForHandler_ = false;

    private Handler handler_ = null;

    private Runnable runnable_ = new Runnable() {
        @Override
        public void run() {
            Logger.v("UsageTracker: retrying uploads to server");
            try {
                // getInstance throws once the tracker has been removed, so a late timer only logs.
                AndroidUsageTracker.getInstance().uploadEvents();
            } catch (IllegalStateException e) {
                Logger.i("cannot upload usage event", e);
            }
        }
    };

    /**
     * Constructor.
     * @param handler that runs the runnable
     */
    public RetryHelper(Handler handler) {
        handler_ = handler;
    }

    /**
     * Retries to upload usage tracking events.
     */
    public synchronized void retry() {
        // At most one retry is pending. Further calls neither add another nor push the timer back.
        if (!waitingForHandler_) {
            Logger.v("UsageTracker: " + "setting retry timer in " + DELAY_MILLIS + " ms");
            waitingForHandler_ = true;
            handler_.postDelayed(runnable_, DELAY_MILLIS);
        }
    }

    /**
     * Cancels uploading of usage tracking events.
     */
    public synchronized void stopWaiting() {
        if (waitingForHandler_) {
            Logger.v("UsageTracker: " + "cancelling retry timer.");
            // This removes only a pending post; a run already started is not stopped.
            handler_.removeCallbacks(runnable_);
            waitingForHandler_ = false;
        }
    }

}
