/*
 * Runs one media upload on top of UploadTask. Subclasses supply the session, agent, API key, and
 * the title, description and album for the media item. run builds the matching upload method and
 * executes it. Images go out as a photo upload and everything else as a video upload, with the
 * local file attached and progress reported as a percentage to the task's listener.
 */
package com.prividex.common.facebook;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.OnUploadProgressListener;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

public abstract class MediaUploadTask extends UploadTask
{
	public MediaUploadTask(
		IUploadHelper uploadHelper, String fileName,
		MediaInstance media, Object context,
		UploadTask.UploadProgressListener listener)
	{
		super(uploadHelper, fileName, media, context, listener);
	}

	public MediaUploadTask(
		IUploadHelper uploadHelper, String fileName,
		MediaInstance media, UploadInfo uploadInfo, Object context,
		UploadTask.UploadProgressListener listener)
	{
		super(uploadHelper, fileName, media, uploadInfo, context, listener);
	}
	
	public void run()
	{		
		FacebookSession session = getFacebookSession();
		FacebookAgent agent = getFacebookAgent();
		String facebookApiKey = getFacebookApiKey();
		
		try
		{
			FacebookMethod method = getPostMethod(
				session, facebookApiKey, getFileSize(media_), 
				getTitle(media_), getDescription(media_), getAlbumId(media_));			
			agent.executeMethod(method, session.getSecret());
			// completed_ is set only after executeMethod returns without throwing; otherwise the
			// exception is kept in result_ and logged.
			completed_ = true;
		 }
		 catch(FacebookException e) 
		 {
			result_ = e;
			Logger.e("MediaUploadTask:run", e);
		 }
	}
	
	protected abstract FacebookSession getFacebookSession(); 
	protected abstract FacebookAgent getFacebookAgent();
	protected abstract String getFacebookApiKey();
	protected abstract String getTitle(MediaInstance media);
	protected abstract String getDescription(MediaInstance media);
	protected abstract String getAlbumId(MediaInstance media);
	
	protected FacebookMethod getPostMethod(
			FacebookSession session, String apiKey, 
			final long fileSize, String title, 
			String description, String albumId)
	{		
		FacebookMethod method;
		
		// Photos use the description and album id, while videos use the title and description, so
		// one of the fetched values is left unused on each path.
		if(media_.isImage())
			method = new FacebookPhotoUpload(session, apiKey, description, albumId);
		else
			method = new FacebookVideoUpload(session, apiKey, title, description);
		
		// Data is an inner class of FacebookMethod, so it must be created through the method
		// instance.
		FacebookMethod.Data data = method.new Data();
		data.image_ = media_.isImage();
		data.filename_ = media_.localUrl_;
		data.listener_ =  
			new OnUploadProgressListener()
			{
				public void onUploadProgress(long sessionSize)
				{
					if(listener_ == null)
						return;
				
					// Percentage is sessionSize over fileSize, scaled by 100 before dividing to
					// keep integer precision, so 512 of 2048 gives 25.
					long percentage = 100 * sessionSize / fileSize;
					listener_.onUploadProgress(media_, (int) percentage);
				}
			};
			
		method.setData(data);
		
		return method;
	}
}
