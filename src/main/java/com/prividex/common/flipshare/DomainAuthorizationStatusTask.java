/*
 * Validates an authorization token as a GUID, stores it and queues itself. When the pool runs the
 * task, run asks the shared service for the domain authorization status. It passes the resulting
 * DomainAuthorizationStatus, or the caught FlipException, to the listener.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.DomainAuthorizationStatus;
import com.prividex.common.soap.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

/**
 * This task will run the FlipShareService GetDomainAuthorizationStatus SOAP call.
 * 
 * On success, it will notify the listener with a DomainAuthorizationStatus.
 */
public class DomainAuthorizationStatusTask extends FlipShareTask {
	String authorizationToken_;

	public DomainAuthorizationStatusTask(String authorizationToken, ITaskListener listener, Object taskId) throws FlipException {
		super(listener, taskId);

		ValidationUtils.validateGuid(authorizationToken);

		authorizationToken_ = authorizationToken;
		// If the shared thread pool was never created, this throws from the constructor and the
		// task is never run.
		queue();
	}

	public void run() {
		try {
			FlipShareService service = FlipShareThreadPool.getInstance().service_;
			DomainAuthorizationStatus status = service.getDomainAuthorizationStatus(authorizationToken_);
			notifySuccess(status);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
	}
}
