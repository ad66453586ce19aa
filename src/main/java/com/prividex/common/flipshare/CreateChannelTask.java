package com.prividex.common.flipshare;

import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

import java.util.Vector;

/**
 * This task will create a channel via the REST API and add the recipients to it
 * 
 * On success, it will notify the listener with the binId
 */
public class CreateChannelTask extends FlipShareTask {
	String authToken_;
	String channelName_;
	Vector<String> recipients_;
	String description_;
	boolean canReshare_;
	boolean canDownload_;

	/**
	 * Recipients must be non-null, since run() iterates over it; an empty vector creates the
	 * channel with no recipients.
	 */
	public CreateChannelTask(String authToken, String channelName, Vector<String> recipients, String description,
			boolean canReshare, boolean canDownload, ITaskListener listener, Object taskId) throws FlipException {
		super(listener, taskId);

		authToken_ = authToken;
		channelName_ = channelName;
		recipients_ = recipients;
		description_ = description;
		canReshare_ = canReshare;
		canDownload_ = canDownload;
		queue();
	}

	public void run() {
		try {
			 String binId = FlipShareService.createChannel(authToken_, channelName_, description_, canReshare_, canDownload_);
			 // Recipients are added one by one after the channel exists; a failure partway leaves
			 // the channel created with only the earlier recipients, and the listener gets a
			 // failure.
			 for (String recipientEmail : recipients_) {
				 // The email address is passed for both recipient arguments.
				 FlipShareService.addRecipientToChannel(authToken_, binId, recipientEmail, recipientEmail);
			 }
			 notifySuccess(binId);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
	}
}
