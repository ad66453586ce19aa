/*
 * Tracks one media upload that is part of a channel update and, once the upload completes, starts
 * an UpdateChannelTask with the frame, the channel info and the media and recipient changes. The
 * constructor joins a MultiShare only when that share already holds the media, and it then
 * registers itself as the share's completion listener. onComplete either reports the item to the
 * share, which calls back onUploadsCompleted when the token's group is done, or calls
 * onUploadsCompleted directly with just this item's instance id. A successful update triggers an
 * immediate ShareData query.
 */
package com.prividex.android.utils;

import com.prividex.android.timeline.ShareData;
import com.prividex.android.ui.TransferService;
import com.prividex.common.flipshare.ChannelInfo;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.VectorUtils;

import java.util.Vector;

public class MediaTrackerUpdateChannel extends MediaTracker implements MultiShare.OnUploadsCompletedListener
{
	//-----------------------------------------------------------------------------
	FlipShareTask.ITaskListener		listener_ = new FlipShareTask.ITaskListener() 
	{
		//-------------------------------------------------------------------------
		public void onSuccess( Object taskId, Object result )
		{
			Logger.i("channel item OK");

			// Forces an immediate query so the channel change is picked up as soon as the update
			// succeeds.
			ShareData.queryNow(true);
		}

        //-------------------------------------------------------------------------
        public void onFailure( Object taskId, FlipException exception )
        {
        	if ( taskId == listener_ )
        	{
        		Logger.e( "update of channel "+frame_.name_+" failed", exception );		
        	}
        }
    };

	//-----------------------------------------------------------------------------
	MultiShare				multiShare_ = null;
	boolean					notify_ = false;
	Frame					frame_;	
	ChannelInfo				channelInfo_;
	Vector<MediaInstance>	mediaRemoved_;
	Vector<String>			recipientsAdded_;
	Vector<String>			recipientsRemoved_;

	//-----------------------------------------------------------------------------
	public MediaTrackerUpdateChannel( 
			MediaInstance media, 
			Frame frame, 
			ChannelInfo channelInfo,
			Vector<MediaInstance> mediaRemoved,
			Vector<String> recipientsAdded,
			Vector<String> recipientsRemoved,
			MultiShare multiShare )
	{
		super(media,false,0);
		
		frame_ = frame;
		channelInfo_ = channelInfo;
		mediaRemoved_ = mediaRemoved;
		recipientsAdded_ = recipientsAdded;
		recipientsRemoved_ = recipientsRemoved;

		//-------------------------------------------------------------------------
		
		// join the multishare only if the media belongs to it
		if ( multiShare != null && multiShare.containsMedia(media_) )
		{
			multiShare_ = multiShare;
			// The share has a single listener slot, so when several trackers join the same share,
			// the last one constructed receives the completion callback.
			multiShare_.setOnUploadsCompletedListener(this);
		}
	}

	//-----------------------------------------------------------------------------
	public void onComplete(boolean notify) 
	{
		notify_ = notify;

		boolean result = true;
		
		// With notify set, the transfer notification for this media is completed with a true
		// result.
		if ( notify )
			TransferService.Instance().completeNotification( media_, false, result );

		//-------------------------------------------------------------------------
		// if we are not in a multi-update/share, schedule the one media item for the channel
		
		if ( multiShare_ != null )
		{
			multiShare_.onUploaded( media_ );
		}
		else
		{
			// The token is computed but onUploadsCompleted ignores it. The vector holds this
			// item's media instance id, whereas the share path passes asset ids.
			String token = MultiShare.getToken( media_ );
			onUploadsCompleted(token, VectorUtils.vectorize(media_.mediaInstanceId_));
		}
	}
	
	//-----------------------------------------------------------------------------
	public void onUploadsCompleted( String token_ /*ignored*/, Vector<String> mediaAdded )
	{
		try
		{
			// The task object is not kept. If its constructor throws, the failure is only logged
			// and the channel is not updated.
			new UpdateChannelTask(
					frame_, 
					channelInfo_,
					mediaAdded, 
					mediaRemoved_,
					recipientsAdded_,
					recipientsRemoved_,
					listener_, 
					this );
		}
		catch (FlipException e)
		{
			Logger.e("cannot start task to update channel", e);
		}
	}
}
