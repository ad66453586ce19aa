/*
 * Shares a media item by email once it is on the server. The base tracker uploads it with upload
 * type 0. onComplete then either reports to a MultiShare batch, which later calls
 * onUploadsCompleted for the whole batch, or calls onUploadsCompleted at once for this one item.
 * onUploadsCompleted starts a ShareByEmailTask, and TaskListener records each recipient and item
 * in the sharing history when the send succeeds.
 */
package com.prividex.android.utils;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.SharingHistory;
import com.prividex.android.ui.R;
import com.prividex.android.ui.TransferService;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.ShareByEmailTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.VectorUtils;

import java.util.UUID;
import java.util.Vector;

public class MediaTrackerShareByEmail extends MediaTracker implements MultiShare.OnUploadsCompletedListener
{
	protected boolean reshare_ = true;
	Vector<String> recipients_;
	String subject_, body_;
	/**
	 * This hides the base class's listener_ field rather than replacing it, so startTransfer still
	 * registers the base TransferListener; this one only receives the email task's result.
	 */
	TaskListener listener_;
	MultiShare multiShare_;
	
	public MediaTrackerShareByEmail(MediaInstance media, Vector<String> recipients, String subject, String body, MultiShare multiShare, boolean reshare)
	{
		super(media, false, 0);
		recipients_ = recipients;
		subject_ = subject;
		body_ = body;
		reshare_ = reshare;
		listener_ = new TaskListener();
		if (multiShare != null && multiShare.containsMedia(media_)) {
			multiShare_ = multiShare;
			multiShare_.setOnUploadsCompletedListener(this);
		}
	}
	
	@Override
	public void onComplete(boolean notify)
	{
		Logger.i("preparing to send uploaded email");
		// The flag only decides whether the transfer notification is closed; both branches below
		// go on to the share.
		if (notify) {
			TransferService.Instance().completeNotification(media_, false, true);
		}
		if (multiShare_ != null) {
			multiShare_.onUploaded(media_);
		} else {
			String token = MultiShare.getToken(media_);
			onUploadsCompleted(token, VectorUtils.vectorize(media_.mediaInstanceId_));
		}
	}

	@Override
	public void onUploadsCompleted(String token, Vector<String> assetIds) {
		// No IDs means no asset reached the server, so only a failure toast is shown and no email
		// is sent.
		if (assetIds.size() == 0) {
			TransferService transferService = TransferService.Instance();
			if (transferService != null) {
				transferService.showToast(R.string.upload_fail);
			}
		}
		else
		{
			try
			{
				Logger.i("sending email");
				
				UUID uuid = UUID.randomUUID();
				// With a null or empty token no email task is created, and the failure is only
				// logged.
				if (token != null && token.length() > 0) {
					new ShareByEmailTask(token, uuid.toString(), assetIds, subject_, body_, recipients_, listener_, assetIds, reshare_);
				}
				else
				{
					Logger.e("MediaTrackerShareByEmail.onComplete called without auth token");
				}
			}
			catch (FlipException flipException)
			{
				Logger.e("failed to send email", flipException);
			}
		}
	}
	
	class TaskListener implements FlipShareTask.ITaskListener
	{
		@Override
		public void onFailure(Object userData, FlipException ex) {
			Logger.e("email send FAILED", ex);
			TransferService.Instance().showToast(R.string.upload_error);
		}

		@Override
		public void onSuccess(Object userData, Object result) {
			Logger.i("email sent OK");
			Vector<String> mediaIds = (Vector<String>)userData;
			SharingHistory history = FlipSettings.GetInstance().getSharingHistory();
			// Adds one entry per recipient and item, so 2 recipients and 3 items give 6 entries,
			// saved once after the loops.
			for (int r = 0; r < recipients_.size(); r++) {
    			for (int m = 0; m < mediaIds.size(); m++) {
					history.add(mediaIds.get(m), 1, recipients_.elementAt(r)); // note important to pass r here as we may be sending to multiple recipients
    			}
			}
			FlipSettings.GetInstance().saveSettings();
		}
	}

	
}
