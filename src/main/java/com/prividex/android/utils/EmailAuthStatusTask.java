/*
 * Runs a check of an email authorization token's status against FlipShareService. run reports the
 * returned status string to the listener, or the FlipException on failure.
 */
package com.prividex.android.utils;

import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

public class EmailAuthStatusTask extends FlipShareTask {

	String authToken_;

	public EmailAuthStatusTask(String authToken, FlipShareTask.ITaskListener listener, Object runtimeId) throws FlipException {
		super(listener, runtimeId);
		authToken_ = authToken;
		
		// Called only after the token is stored, so the task cannot run without it.
		queue();
	}

	@Override
	public void run() {
		try {
			String status = FlipShareService.checkAuthByEmailStatus(authToken_);
			notifySuccess(status);
		}
		catch (FlipException ex) {
			notifyFailure(ex);
		}
	}
}
