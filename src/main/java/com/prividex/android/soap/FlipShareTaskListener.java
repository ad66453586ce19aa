package com.prividex.android.soap;

import android.os.Handler;

import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;

/**
 * Decorates ITaskListener so that its callbacks are posted to the given
 * Handler and invoked on the message loop the handler belongs to.
 * 
 */
public class FlipShareTaskListener implements FlipShareTask.ITaskListener {
	/**
	 * If either field is null, calls are dropped with only a log entry, and the wrapped listener
	 * never hears of the result.
	 */
	FlipShareTask.ITaskListener listener_;
	Handler receiver_;
	
	/**
	* Delivers a success result to the wrapped listener
	*/
   private class SuccessEvent implements Runnable {   
           /**
            * Arguments are held by reference until the handler runs the event.
            */
           public SuccessEvent(Object taskId, Object returnObject) {
           	taskId_ = taskId;
           	object_ = returnObject;
           }
           Object taskId_;
           Object object_;
           public void run() {
               listener_.onSuccess(taskId_, object_);
           }
   }

   /**
   * Delivers a failure to the wrapped listener
   */
  private class FailureEvent implements Runnable {   
          public FailureEvent(Object taskId, FlipException e) {
          	taskId_ = taskId;
          	exception_ = e;
          }
          Object taskId_;
          FlipException exception_;
          public void run() {
              listener_.onFailure(taskId_, exception_);
          }
  }   
   
	public FlipShareTaskListener(FlipShareTask.ITaskListener listener, Handler receiver) {
		listener_ = listener;
		receiver_ = receiver;
	}

	/**
	 * This returns at once. The wrapped callback runs later on the handler's thread, after
	 * messages already queued there.
	 */
	public void onFailure(Object taskId, FlipException exception) {
		if (receiver_ != null && listener_ != null) {
			receiver_.post(new FailureEvent(taskId, exception));
		}
		else {
			Logger.e("Could not post failure message. Both receiver and listener must not be null.");
		}
	}

	public void onSuccess(Object taskId, Object returnObject) {
		if (receiver_ != null && listener_ != null) {
			receiver_.post(new SuccessEvent(taskId, returnObject));
		}
		else {
			Logger.e("Could not post success message. Both receiver and listener must not be null.");
		}
	}

}
