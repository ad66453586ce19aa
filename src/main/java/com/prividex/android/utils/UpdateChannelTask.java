/*
 * Applies a batch of edits to one channel, identified by the frame's id and authorization token,
 * as a FlipShareTask. run adds media ids, removes media instances, adds recipients and removes
 * recipients, in that order. When channel info is given, it finally updates the name, description
 * and the reshare and download settings. The first FlipException stops the remaining calls and is
 * reported through notifyFailure; calls already made are not undone.
 */
package com.prividex.android.utils;

import com.prividex.common.flipshare.ChannelInfo;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import java.util.Vector;

public class UpdateChannelTask extends FlipShareTask {
	Frame frame_;
	ChannelInfo channelInfo_;
	Vector<String> mediaAdded_;
	Vector<MediaInstance> mediaRemoved_;
	Vector<String> recipientsAdded_;
	Vector<String> recipientsRemoved_;
	public UpdateChannelTask(
			Frame frame, ChannelInfo channelInfo,
			Vector<String> mediaAdded, Vector<MediaInstance> mediaRemoved, Vector<String> recipientsAdded, Vector<String> recipientsRemoved, ITaskListener listener, Object tag) throws FlipException {
			// queue() comes after every field is assigned, so the task is handed on fully set up.
			// All four vectors must be non-null, though they may be empty.
			super(listener, tag);
			frame_ = frame;
			channelInfo_ = channelInfo;
			mediaAdded_ = mediaAdded;
			mediaRemoved_ = mediaRemoved;
			recipientsAdded_ = recipientsAdded;
			recipientsRemoved_ = recipientsRemoved;
			queue();
		}
		
		@Override
		public void run() {
			try {
				for(String assetId: mediaAdded_ ){
					FlipShareService.addAssetToChannel(frame_.authorizationToken_, frame_.frameId_, assetId);
					Logger.i("adding media id "+assetId);
				}
				
				for(MediaInstance mediaInstance : mediaRemoved_){
					FlipShareService.removeAssetFromChannel(frame_.authorizationToken_, frame_.frameId_, mediaInstance.mediaInstanceId_);
					Logger.i("removed media id "+mediaInstance.mediaInstanceId_);
					
				}
				
				for(String recipient : recipientsAdded_){
					// The recipient string is passed for both recipient arguments.
					FlipShareService.addRecipientToChannel(frame_.authorizationToken_, frame_.frameId_, recipient, recipient);
					Logger.i("added recipient "+recipient);
				}
				
				for(String recipient : recipientsRemoved_){
					FlipShareService.removeRecipientFromChannel(frame_.authorizationToken_, frame_.frameId_, recipient);
					Logger.i("removed recipient "+recipient);
				}
				
				if(channelInfo_ != null)
				FlipShareService.updateChannel(frame_.authorizationToken_, frame_.frameId_, channelInfo_.getChannelName(), channelInfo_.getDescription(), channelInfo_.canReshare(), channelInfo_.canDownload());
				// Success reports the vector of added media ids as its result.
				notifySuccess(mediaAdded_);
			}catch(FlipException e){
				Logger.e("FlipException while updating channel ",e);
				notifyFailure(e);
			}
				
		}
		
	
}
