/*
 * Queues a background job that creates a share in a channel from a list of asset ids. The
 * constructor logs the channel name, stores the channel info, asset ids and group id, and calls
 * queue(). run() takes the token, name, description and reshare flag from the ChannelInfo and
 * passes them to FlipShareService.createShare.
 */
package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

import java.util.Vector;

public class ShareToChannelTask extends FlipShareTask {

	ChannelInfo channelInfo_;
	Vector<String> assetIds_;
	String groupId_;

	public ShareToChannelTask(ChannelInfo channelInfo, Vector<String> assetIds, String groupId, ITaskListener listener,
			Object object) throws FlipException {
		// No id is validated here, so malformed ids reach the service unchecked.
		super(listener, object);
		//TODO: verify input parameters - all ID's are well formatted guid (also assetIds)
		Logger.i("channel name " + channelInfo.getChannelName());
		channelInfo_ = channelInfo;
		assetIds_ = assetIds;
		groupId_ = groupId;
		queue();
	}

	@Override
	public void run() {

		try {
			String shareId = FlipShareService.createShare(channelInfo_.getAuthToken(), groupId_, 
					channelInfo_.getChannelName(), channelInfo_.getDescription(), channelInfo_.canReshare(), assetIds_);
			Logger.i("created new share "+shareId);
			// The listener receives the asset ids, not the share id; the share id is only logged.
			notifySuccess(assetIds_);
		} catch (FlipException ex) {
			Logger.e("FlipException while creating channel ", ex);
			notifyFailure(ex);
		}
	}

}
