package com.prividex.android.utils;

import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

public class AccountStatusTask extends FlipShareTask {
	
	String email_;
	
	public AccountStatusTask(String email, ITaskListener listener, Object taskId) throws FlipException {
		super(listener, taskId);
		email_ = email;
		
		// The task is queued as the last step of construction, so every field run() reads must be
		// assigned before this call.
		queue();
	}

	@Override
	public void run() {
		try {
			// Do the 'meat' of the task.
			String status = FlipShareService.getAccountStatus(email_);
			
			// Pass the results to the listener.
			notifySuccess(status);			
		} catch (FlipException e) {
			// Tell the listeners that something went wrong.
			notifyFailure(e);
		}
	}

}
