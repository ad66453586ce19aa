package com.prividex.common.flipshare;

import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

/**
 * This task will delete a channel via the REST API
 * 
 * On success, it will notify the listener with the deleted channel
 */
public class DeleteChannelTask extends FlipShareTask {
	
	private String authToken_;
	private String channelToDelete_;
	
	public DeleteChannelTask(String authToken, String channelToDelete, ITaskListener listener, Object taskId) throws FlipException {
		super(listener, taskId);
		
		authToken_ = authToken;
		channelToDelete_ = channelToDelete;
		queue();
	}

	public void run() {
		try {
			FlipShareService.deleteChannel(authToken_, channelToDelete_);
			// Reports the id that was passed in, not a value returned by the service.
			notifySuccess(channelToDelete_);
		} catch (FlipException e) {
			notifyFailure(e);
		}
	}
}
