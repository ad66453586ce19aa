/*
 * Shares a media item on Twitter after it is uploaded to the server with type 0. onComplete hands
 * the item to a MultiShare batch or calls onUploadsCompleted for it directly. That starts a
 * GetReshareUrlTask with an AndroidBitlyAgent, and Listener.onSuccess tweets the message followed
 * by the returned URL, optionally with coordinates. notify_ holds the completion flag so the
 * asynchronous listener knows whether to close the notification.
 */
package com.prividex.android.utils;

import android.location.Location;

import com.prividex.android.bitly.AndroidBitlyAgent;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.twitter.AndroidTwitterAgent;
import com.prividex.android.twitter.AndroidTwitterSession;
import com.prividex.android.ui.R;
import com.prividex.android.ui.TransferService;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.GetReshareUrlTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.twitter.TwitterException;
import com.prividex.common.twitter.TwitterSession;
import com.prividex.common.twitter.TwitterStatusesUpdate;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.VectorUtils;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

/**
 * MediaTracker for when sharing a local asset with Twitter.
 *
 */
public class MediaTrackerShareByTwitter extends MediaTracker implements MultiShare.OnUploadsCompletedListener
{
    /**
     * Null unless the five-argument constructor is used; when set, onSuccess tries a geotagged
     * tweet first.
     */
    private Location location_;
    private Listener listener_ = new Listener();
    private TwitterSession session_;
    private String message_;
    private boolean notify_;
	private MultiShare multiShare_;
	
	public MediaTrackerShareByTwitter(MediaInstance media, TwitterSession session, String message,
			MultiShare multiShare)
	{
		super(media, false, 0);
        session_ = session;
        message_ = message;
        notify_ = false;
        if (multiShare != null && multiShare.containsMedia(media_)) {
        	multiShare_ = multiShare;
        	multiShare_.setOnUploadsCompletedListener(this);
        }
	}
	
	public MediaTrackerShareByTwitter(MediaInstance media, TwitterSession session, String message, Location location, MultiShare multiShare)
	{
		// The location is set after delegating, so the multi-share registration stays in one
		// constructor.
		this(media, session, message, multiShare);
		location_ = location;
	}
	
	@Override
	public void onComplete(boolean notify)
	{
		Logger.i("MediaTrackerShareByTwitter.onComplete");
		notify_ = notify;
		if (multiShare_ != null) {
			multiShare_.onUploaded(media_);
		}
		else {
			String token = MultiShare.getToken(media_);
			onUploadsCompleted(token, VectorUtils.vectorize(media_.mediaInstanceId_));
		}
	}

	@Override
	public void onUploadsCompleted(String token, Vector<String> assetIds) {
		// No IDs means no asset reached the server; only a failure toast appears, and the
		// notification is left as it is.
		if (assetIds.size() == 0) {
			TransferService transferService = TransferService.Instance();
			if (transferService != null) {
				transferService.showToast(R.string.upload_fail);
			}
		} else {
    		try {
    		    // assetIds is passed again as the last argument; onSuccess reads it back as
    		    // userData.
    		    new GetReshareUrlTask(token, UUID.randomUUID().toString(), assetIds, message_, new AndroidBitlyAgent(), listener_, assetIds);
    		} catch (FlipException flipException) {
    		    Logger.e("twitter cannot get reshare url", flipException);
    		}
    	}
	}
	
	/**
	 * Will be called when the service has completed getting the reshare
	 * url for Twitter.
	 *
	 */
	class Listener implements FlipShareTask.ITaskListener {
        @Override
        public void onFailure(Object userData, FlipException ex) {
            Logger.e("twitter error getting the reshare URL", ex);
            if (notify_) {
                TransferService.Instance().completeNotification(media_, false, false);
            }
            // The error toast is shown even when no notification is being tracked.
            TransferService.Instance().showToast(R.string.upload_error);
        }
        
        @Override
        public void onSuccess(Object userData, Object url_) {
            Logger.i("twitter got reshare URL");
            // Stays false unless agent.execute returns without throwing, so history is written
            // only for a posted tweet.
            boolean ok = false;
            try {
            	String url = (String)url_;
                // The URL is appended directly, so message 'Look ' and URL 'x' give the tweet text
                // 'Look x'; any separator has to be in message_.
                String message = message_ + url;
                Vector<String> mediaIds = (Vector<String>)userData;
                TwitterStatusesUpdate update = null;
                if (location_ != null) {
	                try {
	                    update = new TwitterStatusesUpdate(message, location_.getLatitude(), location_.getLongitude());
	                } catch (IllegalArgumentException ex) {
	                    Logger.e("Could not post using geo location, will ignore it...", ex);
	                    update = new TwitterStatusesUpdate(message);
	                }
                } else {
                    update = new TwitterStatusesUpdate(message);
                }
                AndroidTwitterAgent agent = new AndroidTwitterAgent(session_);
                agent.execute(update);
                ok = true;
                Logger.i("twitter tweeted");
                for (int i = 0; i < mediaIds.size(); i++) {
                	String mediaId = mediaIds.elementAt(i);
                	// Each media ID gets one entry keyed by the session's user name, and settings
                	// are saved once after the loop.
                	FlipSettings.GetInstance().getSharingHistory().add(mediaId, 2, session_.getUserName());
                }
                FlipSettings.GetInstance().saveSettings();
            } catch (IOException io_ex) {
                Logger.e("twitter problem sending tweet", io_ex);
                TransferService.Instance().showToast(R.string.upload_error);
            } catch (TwitterException tw_ex) {
                Logger.e("twitter problem sending tweet", tw_ex);
                switch (tw_ex.getResponseCode()) {
                // A 401 replaces the stored session with a new AndroidTwitterSession and saves it,
                // so the stored credentials are dropped; other codes only show the same toast.
                case 401:
                	// invalid credentials, reset the stored session
                	FlipSettings.GetInstance().setTwitterSession(new AndroidTwitterSession());
                	FlipSettings.GetInstance().saveSettings();
                	TransferService.Instance().showToast(R.string.share_twitter_post_error);
					break;
                default:
                	TransferService.Instance().showToast(R.string.share_twitter_post_error);
                	break;
                }
            } 
            // Reached on every path, including the caught failures, so the notification reflects
            // ok.
            if (notify_) {
                TransferService.Instance().completeNotification(media_, false, ok);
            }
        }
	}

}
