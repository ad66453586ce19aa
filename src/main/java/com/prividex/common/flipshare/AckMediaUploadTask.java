/*
 * Validates an authorization token, media signature and asset id, stores them, and queues itself
 * from the constructor. When the pool runs the task, run sends the upload acknowledgement through
 * the service held by FlipShareThreadPool. On success the listener gets null as its data; on
 * failure it gets the caught FlipException.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

/**
 * This task will run the FlipShareService AckMediaUpload SOAP call.
 * 
 * On success, it will notify the listener.
 */
public class AckMediaUploadTask extends FlipShareTask {
	String authorizationToken_;
	String mediaSignature_;
	String assetId_;

	public AckMediaUploadTask(String authorizationToken, String mediaSignature, String assetId, ITaskListener listener, Object taskId)
			throws FlipException {
		super(listener, taskId);
		
		ValidationUtils.validateGuid(authorizationToken);
		
		if (mediaSignature == null || mediaSignature.length() == 0) {
			throw new IllegalArgumentException("Invalid media signature!");
		}

		if (assetId == null || assetId.length() == 0) {
			throw new IllegalArgumentException("Invalid asset id!");
		}

		authorizationToken_ = authorizationToken;
		mediaSignature_ = mediaSignature;
		assetId_ = assetId;
		// Queued only after every field is set, because the pool may call run as soon as the task
		// is in its queue.
		queue();
	}

	public void run() {
		try {
			FlipShareService service = FlipShareThreadPool.getInstance().service_;
			service.ackMediaUpload(authorizationToken_, mediaSignature_, assetId_);
			notifySuccess(null);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
	}
}
