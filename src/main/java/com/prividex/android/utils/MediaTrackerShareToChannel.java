/*
 * Adds an uploaded media item to a channel. The base tracker uploads it with type 0, and
 * onComplete closes the notification. Then either a MultiShare batch or a direct call reaches
 * onUploadsCompleted, which starts a ShareToChannelTask. Listener shows a toast on this tracker's
 * failure and, on success, refreshes share data and records each returned asset under the group
 * ID.
 */
package com.prividex.android.utils;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.SharingHistory;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.ui.R;
import com.prividex.android.ui.TransferService;
import com.prividex.common.flipshare.ChannelInfo;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.ShareToChannelTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.VectorUtils;

import java.util.Vector;

public class MediaTrackerShareToChannel extends MediaTracker implements MultiShare.OnUploadsCompletedListener {
	MultiShare multiShare_ = null;
	Listener listener = new Listener();
	boolean notify_ = false;
	ChannelInfo channelInfo_;
	/**
	 * Holds the host argument; it is passed to the task and used as the history recipient.
	 */
	String groupId_;
	
	public MediaTrackerShareToChannel(MediaInstance media, ChannelInfo channelInfo, String host, MultiShare multiShare) {
		super(media, false, 0);
		channelInfo_ = channelInfo;
		groupId_ = host;
        if (multiShare != null && multiShare.containsMedia(media_)) {
        	multiShare_ = multiShare;
        	multiShare_.setOnUploadsCompletedListener(this);
        }
	}
	
	@Override
	public void onComplete(boolean notify) {
		notify_ = notify;
		boolean ok = true;
		// The notification is closed as successful here, before the channel task runs, so a later
		// task failure shows only a toast.
		if (notify) {
			TransferService.Instance().completeNotification(media_, false, ok);
		}
		if (multiShare_ != null)
			multiShare_.onUploaded(media_);
		else
        {
            String token = MultiShare.getToken(media_);
            // The direct path uses the asset ID, not the media instance ID that the other trackers
            // use.
            onUploadsCompleted(token, VectorUtils.vectorize(media_.getAssetId()));
        }
	}

	@Override
	public void onUploadsCompleted(String token, Vector<String> assetIds) {	
		if (assetIds.size() == 0) {
			TransferService transferService = TransferService.Instance();
			if (transferService != null) {
				transferService.showToast(R.string.upload_fail);
			}
		}
		else
		{
			try {
				// Listener.onFailure compares userData with this tracker to ignore other trackers'
				// failures.
				new ShareToChannelTask(channelInfo_, assetIds, groupId_, listener, this);
			} catch (FlipException e) {
				Logger.e("Failed to share to channel", e);
			}
		}
	}
	
	class Listener implements FlipShareTask.ITaskListener {

		@Override
		public void onFailure(Object userData, FlipException ex) {
			// userData is the tracker given to the task.
			if (userData == MediaTrackerShareToChannel.this) {
				Logger.e("add assets to channel " + channelInfo_.getChannelName() + " failed", ex);
				TransferService.Instance().showToast(R.string.upload_error);
			}
		}

		@Override
		public void onSuccess(Object userData, Object result) {
			Logger.i("channel item OK");
        	ShareData.queryNow(true);
			SharingHistory history = FlipSettings.GetInstance().getSharingHistory();
			// History comes from the task result, not userData, and settings are saved after each
			// asset rather than once.
			for (String assetId : (Vector<String>)result) {
				history.add(assetId, 4, groupId_);
				FlipSettings.GetInstance().saveSettings();
				Logger.i("added asset " + assetId + " to channel " + channelInfo_.getChannelName() + " ok");				
			}
		}
	}
}
