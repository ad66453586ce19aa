/*
 * Shares a video on YouTube by letting the base tracker's upload carry it, with title,
 * description, category and privacy registered for the item in two upload registries. Completion
 * removes that info, closes the notification when asked, and records the share in history.
 */
package com.prividex.android.utils;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.SharingHistory;
import com.prividex.android.ui.TransferService;
import com.prividex.android.youtube.AndroidYouTubeServerUploadTask;
import com.prividex.android.youtube.AndroidYouTubeUploadAgent;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.youtube.YouTubeSession;
import com.prividex.common.youtube.YouTubeVideoInfo;

/**
 * MediaTracker for when sharing a local asset with YouTube.
 *
 */
public class MediaTrackerShareByYouTube extends MediaTracker 
{
    private YouTubeSession session_;
	
	public MediaTrackerShareByYouTube(MediaInstance media, YouTubeSession session, String title,
	        String description, int flags, String category, boolean priv)
	{
		super(media, false, getUploadType(media, flags));
        session_ = session;
        YouTubeVideoInfo vi = new YouTubeVideoInfo(title, description, category, priv);
        AndroidYouTubeUploadAgent.addInfo(media, vi);
        AndroidYouTubeServerUploadTask.addInfo(media, vi);
	}
	
	/**
	 * Type 2 when direct upload is favored and a local copy exists, or when no remote URL exists;
	 * type 3 only when a remote URL is present without that preference.
	 */
	private static int getUploadType(MediaInstance media, int flags) {
        int upload_type;
        if ( (ShareUtils.FLAG_FAVOR_DIRECT_UPLOAD & flags) != 0 && media.hasLocalUrl()) {
            upload_type = 2;
        } else if ( media.hasRemoteUrl() ) {
            upload_type = 3;
        } else {
	        upload_type = 2;
        }
        return upload_type;
	}
	
	@Override
	public void onComplete(boolean notify)
	{	
	    Logger.i("MediaTrackerShareByYouTube.onComplete");
	    AndroidYouTubeUploadAgent.removeInfo(media_);
	    AndroidYouTubeServerUploadTask.removeInfo(media_);
        // Cleanup and history run whatever the flag is; only the notification depends on it.
        if (notify)
        {
            TransferService.Instance().completeNotification(media_, false, true);
        }
        addSharingHistory();
	}
	
	private void addSharingHistory() {
		SharingHistory history = FlipSettings.GetInstance().getSharingHistory();
    	history.add(media_.mediaInstanceId_, 3, session_.getUserName());
   		FlipSettings.GetInstance().saveSettings();
	}

    @Override
    protected boolean canUpload(MediaInstance media) {
        // Upload is always allowed, so startTransfer uploads whenever the media is a local file,
        // even if it already has a remote URL.
        return true;
    }

}
