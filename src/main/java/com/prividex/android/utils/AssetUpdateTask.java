package com.prividex.android.utils;

import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

/**
 * Queues one update of an asset's title and description and reports the asset id on success.
 */
public class AssetUpdateTask extends FlipShareTask {
	
	String authId_;
	String assetId_;
	String title_;
	String description_;
	
	public AssetUpdateTask(String authId, String assetId, String title, String description, ITaskListener listener, Object taskId) throws FlipException {
		super(listener, taskId);
		authId_ = authId;
		assetId_ = assetId;
		title_ = title;
		description_ = description;
		
		// Queued last so run() sees all four fields set.
		queue();
	}

	@Override
	public void run() {
		try {
			// Do the 'meat' of the task.
			FlipShareService.updateAssetInformation(authId_, assetId_, title_, description_);
			
			// Pass the results to the listener.
			notifySuccess(assetId_);			
		} catch (FlipException e) {
			// Tell the listeners that something went wrong.
			notifyFailure(e);
		}
	}

}
