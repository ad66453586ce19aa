package com.prividex.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.prividex.android.facebook.AndroidFacebookAgent;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.MediaTracker;
import com.prividex.android.utils.MediaTrackerShareByFacebook;
import com.prividex.android.utils.MultiShare;
import com.prividex.android.utils.MultiShareFacebook;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.facebook.FacebookException;
import com.prividex.common.facebook.FacebookPhotosCreateAlbum;
import com.prividex.common.facebook.FacebookPhotosGetAlbums;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;

import java.util.Vector;

/**
 * Compose screen for sharing media to Facebook: a caption and a message for all items. Items
 * uploaded directly go to Facebook (photos into the app's album), the others are posted as a
 * reshare link once they are on the service.
 */
public class FacebookPost extends ShareDetailsScreen {
	private static final String API_KEY = "YOUR_FACEBOOK_API_KEY";

	private TextView titleView_;
	private TextView descriptionView_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first item's title prefills the caption; with no media the field stays empty and
		// shows the hint.
		if (mediaToShare_.size() > 0) {
			titleView_.setText(mediaToShare_.get(0).title_);
		}
	}

	@Override
	protected void setScreenLayout() {
		setContentView(R.layout.facebook_comment);
		titleView_ = (TextView) findViewById(R.id.ShareTitleField);
		titleView_.setHint(R.string.share_facebook_title);
		descriptionView_ = (TextView) findViewById(R.id.ShareDescriptionField);
		setDescriptionDefaultText(descriptionView_);
	}

	@Override
	protected String getTargetName() {
		return getResources().getString(R.string.share_target_facebook);
	}

	@Override
	protected String getTargetVerb() {
		return getResources().getString(R.string.share_target_verb_facebook);
	}

	@Override
	protected int getTargetIcon() {
		return R.drawable.g930_045_n_facebook_gray;
	}

	@Override
	protected String getSharingPartner() {
		return "FACEBOOK";
	}

	@Override
	protected void startSharing() {
		super.startSharing();
		// Sharing is disabled first so a second tap cannot start another upload.
		setShareEnabled(false);
		setStatusMessage(false, getString(R.string.facebook_sharing));
		new ShareTask(titleView_.getText().toString().trim(), getDescription()).execute();
	}

	/**
	 * Finds or creates the album for direct photo uploads off the UI thread, then starts one
	 * tracker per item and closes the screen.
	 */
	private class ShareTask extends AsyncTask<Void, Void, String> {
		private String caption_;
		private String message_;
		/**
		 * These fields are read on the UI thread when the task is made, before doInBackground
		 * runs.
		 */
		private int flags_ = ShareUtils.getSharingFlags(getIntent());
		private FacebookSession session_ = FlipSettings.GetInstance().getFacebookSession();
		private String albumName_ = getString(R.string.share_facebook_album_name);

		ShareTask(String caption, String message) {
			caption_ = caption;
			message_ = message;
		}

		@Override
		protected String doInBackground(Void... params) {
			boolean directPhotos = false;
			for (MediaInstance media : mediaToShare_) {
				// Only images whose upload type is 1 need the album; if none qualify, no Facebook
				// call is made.
				directPhotos |= media.isImage() && MediaTrackerShareByFacebook.getUploadType(media, flags_) == 1;
			}
			if (!directPhotos) {
				return null;
			}
			// Without an album the photos go to Facebook's default one.
			String albumId = null;
			try {
				AndroidFacebookAgent agent = new AndroidFacebookAgent(FacebookPost.this);
				Vector<?> albums = (Vector<?>) agent.executeMethod(new FacebookPhotosGetAlbums(session_, API_KEY), session_.getSecret());
				// If several albums have the app's name, the last one listed is used.
				for (Object album : albums) {
					FacebookPhotosGetAlbums.AlbumInfo info = (FacebookPhotosGetAlbums.AlbumInfo) album;
					if (albumName_.equals(info.name_)) {
						albumId = info.aid_;
					}
				}
				// With no album of that name, one is created and its returned id is used.
				if (albumId == null) {
					albumId = (String) agent.executeMethod(new FacebookPhotosCreateAlbum(session_, API_KEY, albumName_), session_.getSecret());
				}
			}
			catch (FacebookException e) {
				// Any Facebook error leaves albumId null, and sharing still goes ahead.
				Logger.e("FacebookPost: cannot get the album", e);
			}
			return albumId;
		}

		@Override
		protected void onPostExecute(String albumId) {
			// All items that go through the service are added before any tracker starts, so the
			// link is posted once for the whole batch.
			MultiShare multiShare = new MultiShareFacebook(flags_);
			for (MediaInstance media : mediaToShare_) {
				multiShare.addMedia(media);
			}
			for (MediaInstance media : mediaToShare_) {
				// One tracker per item, all sharing the same MultiShare and album id.
				MediaTracker tracker = new MediaTrackerShareByFacebook(getApplicationContext(), media, session_,
						caption_, message_, flags_, multiShare, albumId);
				tracker.startTransfer();
			}
			// The screen closes at once; the trackers hold the application context, which outlives
			// this activity.
			setResult(RESULT_OK);
			finish();
		}
	}
}
