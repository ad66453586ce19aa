/*
 * Validates the token, stores the media and signature, and queues itself. When the pool runs the
 * task, run makes two service calls in order: it creates the media instance, then fetches the
 * upload info for the same signature. The upload info goes to the listener.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.soap.GetMediaUploadInfoResult;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

/**
 * This task will call the FlipShareService CreateMediaInstance SOAP call.
 * 
 * On success, it will notify the listener with the GetMediaUploadInfoResult.
 */
public class CreateMediaInstanceTask extends FlipShareTask {
	String authorizationToken_;
	MediaInstance media_;
	String signature_;

	public CreateMediaInstanceTask(String authorizationToken, MediaInstance media, String signature, ITaskListener listener,
			Object taskId) throws FlipException {
		super(listener, taskId);

		ValidationUtils.validateGuid(authorizationToken);
		
		authorizationToken_ = authorizationToken;
		media_ = media;
		signature_ = signature;
		queue();
	}

	public void run() {
		try {
			FlipShareService service = FlipShareThreadPool.getInstance().service_;
			service.createMediaInstance(authorizationToken_, media_, signature_);
			// Fetched only after createMediaInstance returns. If either call throws, the listener
			// receives the failure and no upload info.
			GetMediaUploadInfoResult mediaUploadInfo = service.getMediaUploadInfo(authorizationToken_, signature_);
			notifySuccess(mediaUploadInfo);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
	}
}
