/*
 * Background task that logs on to the FlipShare service and hands the returned token, or the
 * FlipException, to its listener. Each constructor stores the credentials and then queues itself.
 */
package com.prividex.android.utils;

import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

public class LogOnTask extends FlipShareTask{
	
	String name_;
	String email_;
	String password_;
	String deviceId_;
	
	//constructor with a password
	public LogOnTask(
			String email, 
			String name, 
			String password,
			String deviceId,
			FlipShareTask.ITaskListener listener,
			Object taskId) throws FlipException 
	{
		super(listener, taskId);
		
		email_ = email;
		name_ = name;
		password_ = password;
		deviceId_ = deviceId;
		// queue is called only after every field is assigned, so run sees the credentials whenever
		// it executes.
		queue();
	}
	
	//constructor without a password
	public LogOnTask(
			String email, 
			String name,
			String deviceId,
			FlipShareTask.ITaskListener listener,
			Object taskId) throws FlipException 
	{
		super(listener, taskId);
		
		email_ = email;
		name_ = name;
		deviceId_ = deviceId;
		queue();
	}
	
	@Override
	public void run() {
		try {
			// A null password_ selects the logOn overload without a password; the second
			// constructor never sets password_, so it stays null.
			String token;
			//log on with the password when there is one
			if (password_!=null)
				token = FlipShareService.logOn(email_, name_, password_,deviceId_);
			else 
				token = FlipShareService.logOn(email_, name_, deviceId_);
			
			notifySuccess(token);
		} catch (FlipException e) {
			notifyFailure(e);
		}
	}
}
