/*
 * Does the same work as the password variant, but with no password. It checks the email, the
 * non-empty strings, the allowed type and a GUID device id, stores them and queues itself. When
 * the pool runs the task, run calls the service's authorizeDomain and passes the
 * AuthorizeDomainResult, or the FlipException, to the listener.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.AuthorizeDomainResult;
import com.prividex.common.soap.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

/**
 * This task will run the FlipShareService AuthorizeDomain SOAP call.
 * 
 * On success, it will notify the listener with an AuthorizeDomainResult
 */
public class AuthorizeDomainTask extends FlipShareTask {
	String email_;
	String name_;
	String deviceName_;
	String deviceId_;
	String locale_;
	String deviceType_;
	String osType_;
	String osVersion_;
	String type_;

	public AuthorizeDomainTask(String email, String name, String deviceName, String deviceId, String locale, String deviceType,
			String osType, String osVersion, String type, ITaskListener listener, Object taskId) throws FlipException {
		super(listener, taskId);

		// Any failed check throws from the constructor before queue is reached, so an invalid task
		// is never handed to the pool.
		ValidationUtils.validateEmail(email);
		if (name == null || name.equals("")) {
			throw new FlipException(new NullPointerException("Invalid name: null or empty"));
		}
		if (deviceName == null || deviceName.equals("")) {
			throw new FlipException(new NullPointerException("Invalid device name: null or empty"));
		}
		if (locale == null || locale.equals("")) {
			throw new FlipException(new NullPointerException("Invalid locale: null or empty"));
		}
		if (deviceType == null || deviceType.equals("")) {
			throw new FlipException(new NullPointerException("Invalid deviceType: null or empty"));
		}
		if (osType == null || osType.equals("")) {
			throw new FlipException(new NullPointerException("Invalid osType: null or empty"));
		}
		if (osVersion == null || osVersion.equals("")) {
			throw new FlipException(new NullPointerException("Invalid osVersion: null or empty"));
		}
		// Only the two exact literals pass; a null or differently cased type is rejected.
		if (!"FlipShare_Android".equals(type) && !"FlipShare_BlackBerry".equals(type)) {
			throw new FlipException(new NullPointerException("Invalid type"));
		}
		ValidationUtils.validateGuid(deviceId);

		email_ = email;
		name_ = name;
		deviceName_ = deviceName;
		deviceId_ = deviceId;
		locale_ = locale;
		deviceType_ = deviceType;
		osType_ = osType;
		osVersion_ = osVersion;
		type_ = type;
		queue();
	}

	/**
	 * The listener callbacks are made from inside run, so they happen on whatever thread the pool
	 * uses to run the task, not in the constructor.
	 */
	public void run() {
		try {
			FlipShareService service = FlipShareThreadPool.getInstance().service_;
			AuthorizeDomainResult result = service.authorizeDomain(email_, name_, deviceName_, deviceId_, locale_, deviceType_, osType_,
					osVersion_, type_);
			notifySuccess(result);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
	}

}
