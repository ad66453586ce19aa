/*
 * A task that sends an email and password to the server and reports the outcome to the task
 * listener.
 */
package com.prividex.android.utils;

import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

//----------------------------------------------------------------------
/**
 * This class represents the <code>SetPasswordTask</code>,
 * which sets the password of an account on the server.
 */

public class SetPasswordTask extends FlipShareTask
{
	String	email_;
	String	password_;
	//-------------------------------------------------------------------------
	public SetPasswordTask(final String email, final String password, final ITaskListener listener, final Object taskId) 
		throws FlipException
	{
		super(listener, taskId);
	
		email_ = email;
		password_ = password;
		
		// The task is queued from the constructor, so creating the object starts the work, and the
		// fields must be set before this call.
		queue();
	}

	//-------------------------------------------------------------------------
	public void run()
    {
        try
        {
         	FlipShareService.setPassword( email_, password_ );
         	// On success the listener receives the email as its result. Any FlipException from the
         	// server call goes to notifyFailure instead.
         	notifySuccess( email_ );
        } 
        catch (FlipException e) 
        {
            notifyFailure(e);
        }
    }
}
