/*
 * Asks the service to post a video it already holds to YouTube. The YouTube session token is
 * passed to FlipShareService together with the account token, and a share is started for the
 * asset. The share's progress is then polled until it reaches 100 or run_ turns false.
 * FlipException and InterruptedException end up in result_ instead of escaping run.
 */
package com.prividex.common.youtube;

import com.prividex.android.utils.MultiShare;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

/**
 * Has the service upload a video it already holds to YouTube: registers the YouTube session token
 * with the account, shares the asset to YouTube and follows the share's progress.
 */
public abstract class YouTubeServerUploadTask extends UploadTask
{
	/**
	 * Pause between polls in milliseconds; a share reported at 40 and then 100 costs two polls and
	 * one 5 s sleep.
	 */
	private static final long POLL_INTERVAL = 5000;

	public YouTubeServerUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, Object context,
			UploadProgressListener listener)
	{
		super(uploadHelper, uploadInfoFile, media, context, listener);
	}

	public YouTubeServerUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media,
			UploadInfo info, Object context, UploadProgressListener listener)
	{
		super(uploadHelper, uploadInfoFile, media, info, context, listener);
	}

	protected abstract String getDescription(MediaInstance media);
	protected abstract YouTubeSession getYouTubeSession();

	public void run()
	{
		String account = MultiShare.getToken(media_);
		String assetId = media_.getAssetId();
		// An empty or missing asset id falls back to the media instance id.
		if (assetId == null || assetId.length() == 0) {
			assetId = media_.mediaInstanceId_;
		}
		try {
			FlipShareService.registerYouTube(account, getYouTubeSession().getToken());
			String shareId = FlipShareService.shareYouTube(account, getDescription(media_), assetId);
			// A null share id becomes a FlipException, so it takes the same logging and result_
			// path as the service's own errors below.
			if (shareId == null) {
				throw new FlipException("YouTube share was refused");
			}
			int progress = 0;
			while (run_) {
				progress = FlipShareService.getYouTubeProgress(account, shareId);
				if (listener_ != null) {
					listener_.onUploadProgress(media_, progress);
				}
				if (progress >= 100) {
					break;
				}
				Thread.sleep(POLL_INTERVAL);
			}
			// Completed only when the last poll reached 100; if run_ went false first, completed_
			// stays false and result_ is not set.
			completed_ = progress >= 100;
		} catch (FlipException ex) {
			Logger.e("YouTube upload through the service failed", ex);
			result_ = ex;
		} catch (InterruptedException ex) {
			result_ = ex;
		}
	}
}
