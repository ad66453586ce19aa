/*
 * Uploads a local video straight to YouTube through the agent from getAgent(). The agent's byte
 * counts are turned into percentages for listener_, and success is recorded in completed_ or the
 * IOException in result_.
 */
package com.prividex.common.youtube;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.OnUploadProgressListener;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

import java.io.IOException;

/** Uploads a local video straight to YouTube through the agent of getAgent(). */
public abstract class YouTubeUploadTask extends UploadTask
{
	public YouTubeUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, Object context,
			UploadProgressListener listener)
	{
		super(uploadHelper, uploadInfoFile, media, context, listener);
	}

	public YouTubeUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media,
			UploadInfo info, Object context, UploadProgressListener listener)
	{
		super(uploadHelper, uploadInfoFile, media, info, context, listener);
	}

	protected abstract YouTubeUploadAgent getAgent();

	public void run()
	{
		// Read once before the upload and captured by the listener; a size of 0 or less silences
		// progress instead of dividing by zero.
		final long fileSize = getFileSize(media_);
		YouTubeUploadAgent agent = getAgent();
		agent.setUploadProgressListener(new OnUploadProgressListener() {
			public void onUploadProgress(long sessionSize)
			{
				if (listener_ != null && fileSize > 0) {
					// Multiplies before dividing, in long arithmetic: 2 500 000 of 10 000 000
					// bytes gives 25.
					listener_.onUploadProgress(media_, (int) (100 * sessionSize / fileSize));
				}
			}
		});
		try {
			agent.upload(media_);
			completed_ = true;
		} catch (IOException ex) {
			Logger.e("YouTube upload failed", ex);
			result_ = ex;
		}
	}
}
