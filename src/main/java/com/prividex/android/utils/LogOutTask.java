/*
 * Background task that logs the given session token out of the FlipShare service and reports
 * success or the FlipException to its listener.
 */
package com.prividex.android.utils;

import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

public class LogOutTask extends FlipShareTask{

	String authToken_;
	Object taskId_;
	
	public LogOutTask(
			String sessionAuthToken, 
			ITaskListener listener, 
			Object taskId) 
	throws FlipException 
	{
		super(listener, taskId);
		authToken_ = sessionAuthToken;
		taskId_ = taskId;
		queue();
	}
	
	@Override
	public void run() {
		try {
			FlipShareService.logOut(authToken_);
			// The task id itself is passed as the success result; logOut gives no value here.
			notifySuccess(taskId_);
		} catch (FlipException e) {
			notifyFailure(e);
		}
		
	}

}
