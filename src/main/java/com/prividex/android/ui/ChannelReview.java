/*
 * Shows the media chosen for a new channel and lets the user confirm creating it with them. The
 * grid, the media list and the adapter come from ShareDetailsScreen. setScreenLayout supplies this
 * layout and the title and description fields that startSharing later reads. onCreate fills in the
 * target name and item count and wires a reshare toggle kept in reshare_. startSharing builds a
 * ChannelInfo and starts a MediaTrackerShareToChannel per item, all sharing one MultiShare. It
 * then records the creation for usage tracking, opens the main menu and finishes with RESULT_OK.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.android.utils.MediaTrackerShareToChannel;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.MultiShare;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.common.flipshare.ChannelInfo;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.Frame;
import com.prividex.common.utils.FlipException;

import java.text.MessageFormat;
import java.util.Date;

/**
 * Render the selected media in a "grid" so that the user can confirm or
 * cancel this action, and so the user can see what's being contributed.
 */
public class ChannelReview extends ShareDetailsScreen {
    
	protected TextView descriptionview;
	protected TextView titleField;
	String groupId_;
	/**
	 * Nothing in this class assigns it, so it is null unless set elsewhere; getTargetVerb reads it
	 * to choose the button label.
	 */
	Frame frame_ = null;
	/**
	 * Starts checked (true); the toggle flips it and startSharing passes it into the ChannelInfo.
	 */
	boolean reshare_ = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        previouslySelectedPosition = 0;
        
        // finish() does not return early, so the rest of onCreate still runs even when there is no
        // media and the result is RESULT_CANCELED.
        if (mediaToShare_.size() == 0) {
        	setResult(Activity.RESULT_CANCELED);
        	finish();
        }
        
        // The group ID arrives as a string and is handed unchanged to every transfer in
        // startSharing.
        groupId_ = getIntent().getStringExtra(GroupEdit.PARAM_GROUP);
        String groupName = getIntent().getStringExtra(GroupEdit.PARAM_GROUP_NAME);
        TextView destination = (TextView) findViewById(R.id.SharingTargetName);
        destination.setText(groupName);
    	
        ImageView reshareChk = (ImageView) findViewById(R.id.CheckReshare);
        // Image level 1 draws the checked state and level 0 the unchecked state, kept in step with
        // reshare_.
        reshareChk.setImageLevel(reshare_ ? 1 : 0);
        final View reshareView = findViewById(R.id.ReshareView);
        reshareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView reshareChk = (ImageView) findViewById(R.id.CheckReshare);
		    	reshare_ = !reshare_;
		    	reshareChk.setImageLevel(reshare_ ? 1 : 0);
			}
    	});

        String count = getResources().getString(R.string.share_items_format);
        // The resource pattern receives the number of selected items as its argument, so three
        // selected items format with 3.
        count = MessageFormat.format(count, mediaToShare_.size());
        TextView itemCount = (TextView) findViewById(R.id.ShareMediaItemCount);
        itemCount.setText(count);

        
        // Refreshes the grid after the count and target fields are set up.
        adapter_.notifyDataSetChanged();
    }

    protected String getSharingPartner() {
    	return "FLIP_CHANNEL";
    }

    protected int getTargetIcon() {
    	return 0;
    }

    protected String getTargetName() {
    	return this.getResources().getString(R.string.channel_item_menu_share);
    }
    
    protected String getTargetVerb() {
        // With frame_ null the label is sharing_bar_ok; any non-null frame switches it to
        // channel_review_verb.
        int id =  (frame_ == null) ? R.string.sharing_bar_ok : R.string.channel_review_verb;
        return this.getResources().getString(id);
    }

    protected void setScreenLayout() {
        setContentView(R.layout.channel_review);
        
        descriptionview = (TextView) findViewById(R.id.ChannelDescription);
        titleField = (TextView) findViewById(R.id.ShareTitle);
        
        setDescriptionDefaultText(descriptionview);
        
        titleField.setHint(R.string.channel_hint_title);

        // Also reset in onCreate after super.onCreate, so it is 0 once the screen is built.
        previouslySelectedPosition = 0;
    }
    
    FlipShareTask.ITaskListener updateListener_ = new FlipShareTask.ITaskListener() {
		
		@Override
		public void onSuccess(Object taskId, Object result) {
			ShareData.queryNow(true);
		}
		
		@Override
		public void onFailure(Object taskId, FlipException exception) {
			Logger.e("channel update failed");
		}
	};
	
	public void startSharing() {

        String title = titleField.getText().toString();
        String description = descriptionview.getText().toString();

        Logger.i("creating new channel");
                        	
    	// Requires a primary account; its authorization token is used for both the channel and the
    	// usage record.
    	String authToken = MiscUtils.getPrimaryAccount().getAuthorizationToken();
        ChannelInfo channelInfo = new ChannelInfo(authToken, title, description, true, reshare_);

        MultiShare multiShare = new MultiShare();
    	// Every item is added before any transfer starts, so each tracker receives a MultiShare
    	// that already holds the full set.
    	for (int i=0; i< mediaToShare_.size(); i++) {
			multiShare.addMedia(mediaToShare_.get(i));
		}

		for (int i=0; i<mediaToShare_.size(); i++) {
            // One tracker per item, all with the same ChannelInfo, group ID and MultiShare.
            MediaTrackerShareToChannel mediaTracker = new MediaTrackerShareToChannel(mediaToShare_.get(i), channelInfo, groupId_, multiShare);
            mediaTracker.startTransfer();        
        }//end for
				
		// The creation is recorded with the token, the title and the current time.
		AndroidUsageTracker.getInstance().registerChannelCreation(authToken, title, new Date());

		// the transfers are started, now pop to the main menu
		MainMenuController.getInstance(ChannelReview.this).startActivity(ChannelReview.this, FlipSettings.GetInstance().getMainMenuId(), null);
		setResult(Activity.RESULT_OK);
		finish();
	}
}
