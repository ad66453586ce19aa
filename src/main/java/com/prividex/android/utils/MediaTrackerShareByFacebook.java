/*
 * Shares a media item on Facebook in one of two ways, chosen by getUploadType before the base
 * constructor runs. With type 1 the upload itself posts the media, using the caption, message and
 * album stored in AndroidMediaUploadTask, and onComplete just closes the notification and records
 * history. With type 0 the item goes to the server, then onUploadsCompleted (directly or via a
 * MultiShare batch) asks for a reshare URL, and Listener posts that link with the message. notify_
 * carries the completion flag from onComplete to the asynchronous listener.
 */
package com.prividex.android.utils;

import android.content.Context;

import com.prividex.android.facebook.AndroidFacebookAgent;
import com.prividex.android.facebook.AndroidMediaUploadTask;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.SharingHistory;
import com.prividex.android.ui.R;
import com.prividex.android.ui.TransferService;
import com.prividex.common.facebook.FacebookException;
import com.prividex.common.facebook.FacebookLinksPost;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.facebook.FacebookUserName;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.GetReshareUrlTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.VectorUtils;

import java.util.UUID;
import java.util.Vector;

/**
 * MediaTracker for when sharing a local asset with Facebook.
 *
 */
public class MediaTrackerShareByFacebook extends MediaTracker implements MultiShare.OnUploadsCompletedListener
{
    private FacebookSession session_;
    private String message_;
    /**
     * Set by onComplete and read later by onUploadsCompleted and Listener to decide whether the
     * notification is closed.
     */
    private boolean notify_;
	private Context context_;
	protected AndroidFacebookAgent agent_;
	private MultiShare multiShare_;
	
	public MediaTrackerShareByFacebook(Context context, MediaInstance media, FacebookSession session,
	        String caption, String message, int flags, MultiShare multiShare, String fbAlbumId)
	{
		// The type comes from a static method because instance fields cannot be used before super
		// returns; the base class then hands it to AddUpload.
		super(media, false, getUploadType(media, flags));
        session_ = session;
        message_ = message;
        notify_ = false;
        context_ = context;
        agent_ = new AndroidFacebookAgent(context_);
        
        // direct uploads need the caption, message and album for the upload task
        if (uploadType_ == 1) {
        	// Registered per media item and removed again in onComplete's direct-upload branch.
        	AndroidMediaUploadTask.addInfo(media, caption, message_, fbAlbumId);
        }
        if (multiShare != null && multiShare.containsMedia(media_)) {
        	multiShare_ = multiShare;
        	multiShare_.setOnUploadsCompletedListener(this);
        }
	}
	
	@Override
	public void onComplete(boolean notify)
	{
		Logger.i("MediaTrackerShareByFacebook.onComplete");
		notify_ = notify;
		// Type 0 means the media went to the server and still needs a link post; any other type
		// means the upload itself posted it.
		if (uploadType_ == 0)
		{
			if (multiShare_ != null) {
				multiShare_.onUploaded(media_);
			} else {
				// Create dummy array to pass to onUploadsCompleted function
				Vector<String> mediaIds = VectorUtils.vectorize(media_.mediaInstanceId_);
				onUploadsCompleted(MultiShare.getToken(media_), mediaIds);
			}
		}
		else
		{
		    Logger.i("Media posted to Facebook");
	        if (notify_)
	        {
	            TransferService.Instance().completeNotification(media_, false, true);
	        }
	        AndroidMediaUploadTask.removeInfo(media_);
	        Vector<String> mediaIds = VectorUtils.vectorize(media_.mediaInstanceId_);
	        addSharingHistory(mediaIds);
		}
	}
	
	public static int getUploadType(MediaInstance media, int flags) {
        int upload_type;
		// Direct upload wins only when the flag is set and a local copy exists. With the flag but
		// no local URL and a remote URL present, the result is 0; with neither the flag nor a
		// remote URL, it falls back to 1.
		if ( (ShareUtils.FLAG_FAVOR_DIRECT_UPLOAD & flags) != 0 && media.hasLocalUrl()) {
			upload_type = 1;
		} else if ( media.hasRemoteUrl() ) {
			upload_type = 0;
		} else {
			upload_type = 1;
		}
        return upload_type;
	}
	
	private void addSharingHistory(Vector<String> assetIds) {
		try {
	        // The user's name is fetched from Facebook on each call and used as the history
	        // recipient; if that request fails, no entry is added for any asset and settings are
	        // not saved.
	        FacebookUserName getUserName = new FacebookUserName(session_, "YOUR_FACEBOOK_API_KEY");
	        String userPlusName = (String) agent_.executeMethod(getUserName, session_.getSecret());
			SharingHistory history = FlipSettings.GetInstance().getSharingHistory();
	        for (int i = 0; i < assetIds.size(); i++) {
				String mediaId = assetIds.get(i);
	        	history.add(mediaId, 0, userPlusName);
	        }
			FlipSettings.GetInstance().saveSettings();
		} catch (FacebookException ex) {
			Logger.w("Could not retrieve Facebook user name while sharing media.", ex);
		}
	}

	@Override
	public void onUploadsCompleted(String token, Vector<String> assetIds) {
	     if (assetIds.size() == 0) {
	         TransferService transferService = TransferService.Instance();
	         if (transferService != null) {
	             transferService.showToast(R.string.upload_fail);
	         }
	     } else {
    		try
    		{
    		    // assetIds is passed again as the last argument and is read back in
    		    // Listener.onSuccess as userData for the history entries.
    		    new GetReshareUrlTask(token, UUID.randomUUID().toString(), assetIds, message_, new Listener(), assetIds);
    		}
    		catch (FlipException flipException)
    		{
    		    Logger.e("Facebook cannot get reshare url", flipException);
    		    // A failure to create the task closes the notification as failed, but only when
    		    // onComplete received true.
    		    if (notify_)
    		    {
    		        TransferService.Instance().completeNotification(media_, false, false);
    		    }
    		}
    	}
	}
	
	/**
	 * Will be called when the service has completed getting the reshare
	 * url for Facebook.
	 *
	 */
	class Listener implements FlipShareTask.ITaskListener
	{
        @Override
        public void onFailure(Object userData, FlipException ex)
        {
            Logger.e("Facebook error getting the reshare URL", ex);
            if (notify_)
            {
                TransferService.Instance().completeNotification(media_, false, false);
            }
        }
        
        @Override
        public void onSuccess(Object userData, Object url_)
        {
            Logger.i("Facebook got reshare URL");
            boolean ok = true;
            Vector<String> mediaIds = (Vector<String>)userData;
            try
            {

                String url = (String)url_;
                FacebookLinksPost post = new FacebookLinksPost(session_, "YOUR_FACEBOOK_API_KEY", url, message_);
                agent_.executeMethod(post, session_.getSecret());
                Logger.i("Link posted to Facebook");
            }
            catch (FacebookException fb_ex)
            {
                // A failed link post still adds history below; it only turns the notification into
                // a failure.
                ok = false;
                Logger.e("Problem sending link to Facebook", fb_ex);
            }
            addSharingHistory(mediaIds);
            if (notify_)
            {
                TransferService.Instance().completeNotification(media_, false, ok);
            }
        }
	};
}
