/*
 * Queues a background job that emails a share of one or more media instances to a list of
 * recipients. The constructor validates every id, the subject, the message and the recipients,
 * stores them and calls queue(). run() passes them to FlipShareService.createEmailShare and
 * reports the outcome to the listener. A second constructor wraps a single media id into a vector
 * and delegates to the first.
 */
package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;
import com.prividex.common.utils.VectorUtils;

import java.util.Vector;

public class ShareByEmailTask extends FlipShareTask {

	String authorizationToken_;
	String channelId_;
	String message_;
	String subject_;
	Vector recipients_;
	Vector medias_;
	/**
	 * Defaults to true, but a constructor call that reaches queue() always overwrites it with the
	 * caller's value.
	 */
	protected boolean reshare_ = true;
	
	public ShareByEmailTask(String authorizationToken, String channelId, Vector medias, String subject, String message,
			Vector recipients, ITaskListener listener, Object object, boolean reshare)
			throws FlipException {

		super(listener, object);

		ValidationUtils.validateGuid(authorizationToken);
		ValidationUtils.validateGuid(channelId);
		// A null or empty media list only logs and returns, so the task is never queued, its
		// fields stay unset and the listener is never called.
		if (medias == null || medias.size() == 0) {
			Logger.e("medias should not be null nor empty!");
			return;
		} else {
			for (int i=0; i < medias.size(); i++) {
				String mediaId = (String)medias.elementAt(i);
				ValidationUtils.validateGuid(mediaId);
			}
		}
		
		if (subject == null) {
			throw new FlipException("Subject cannot be null");
		}
		
		if (message == null) {
			throw new FlipException("Message cannot be null");
		}

		// Recipients must pass validateVector as a vector of String, after the media, subject and
		// message checks have passed.
		ValidationUtils.validateVector(recipients, String.class, "recipients");

		authorizationToken_ = authorizationToken;
		channelId_ = channelId;
		medias_ = medias;
		subject_ = subject;
		message_ = message;
		recipients_ = recipients;
		reshare_ = reshare;
		queue();
	}

	/**
	 * Single-media form: VectorUtils.vectorize turns the one id into a vector, so the same media
	 * checks apply.
	 */
	public ShareByEmailTask(String authorizationToken, String channelId, String mediaInstanceId, String subject, String message,
			Vector recipients, ITaskListener listener, Object object, boolean reshare)
			throws FlipException {
		this(authorizationToken, channelId, VectorUtils.vectorize(mediaInstanceId), subject, message, recipients, listener, object, reshare);
	}

	@Override
	public void run() {

		try {
			// The stored channel id is not among the values sent in this request.
			FlipShareService.createEmailShare(authorizationToken_, recipients_, subject_, message_, reshare_, medias_);
			notifySuccess(null);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
	}
}
