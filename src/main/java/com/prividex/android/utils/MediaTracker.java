package com.prividex.android.utils;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ITransferListener;

/**
 * Base for one upload or download of a single media instance; subclasses decide what happens after
 * it finishes by implementing onComplete.
 */
public abstract class MediaTracker {
	MediaInstance media_;
	TransferListener listener_;
	boolean download_; //true if downloading; otherwise false if uploading
	int uploadType_; //only used if uploading
	
	public MediaTracker(MediaInstance media, boolean download, int uploadType)
	{
		media_ = media;
		listener_ = new TransferListener(new LocalTransferListener());
		download_ = download;
		uploadType_ = uploadType;
	}
	
    protected boolean canDownload(MediaInstance media)
    {
    	// Checks the tracked media_, not the argument, so the parameter has no effect here.
    	return !media_.hasLocalUrl();
    }
    
    protected boolean canUpload(MediaInstance media)
    {
    	// Upload type 0 is skipped when the media already has a remote URL; every other type
    	// always uploads.
    	return (uploadType_ == 0 ? (!media.hasRemoteUrl()) : true);
    }
	
	public void startTransfer()
	{
		Logger.i("starting transfer");
		if (download_)
		{
			if (!canDownload(media_))
			{
				onComplete(false);
			}
			else
			{
            	// The listener is registered before the download is queued so an early completion
            	// event is not missed.
            	FileTransferManager.Instance().AddDownloadListener(listener_);
            	try
        		{
        			FileTransferManager.Instance().AddDownload(media_.mediaInstanceId_);
        		}
        		catch (FlipException ex)
        		{
        			// A failed AddDownload unregisters the listener and completes as failed.
        			Logger.e("cannot start download", ex);
        			FileTransferManager.Instance().RemoveDownloadListener(listener_);
        			onComplete(false);
        		}
			}
		}
		else
		{
			// Uploads also need a local file; a remote-only item falls to the branch below and
			// completes as failed.
			if (canUpload(media_) && media_.localFile_)
			{
				Logger.i("MediaTracker uploading media " + media_.mediaInstanceId_);
            	FileTransferManager.Instance().AddUploadListener(listener_);
            	FileTransferManager.Instance().AddUpload(media_.mediaInstanceId_, uploadType_);
			}
			else
			{
				Logger.i("MediaTracker media already uploaded " + media_.mediaInstanceId_);
				if (media_.hasRemoteUrl() && media_.localFile_) {
					// local media asset with valid remote url marked uploaded - mark it complete
					onComplete(true);
				} else {
					// otherwise mark it failed
					onComplete(false);
				}
			}
		}
	}
	
    /**
     * Called for both successful and failed operations (upload or download).
     * @param ok true for success otherwise false for failure
     */
    public abstract void onComplete(boolean ok);

    private class LocalTransferListener implements ITransferListener
	{
		@Override
		public void onStarted(MediaInstance instance, int active, int total)
		{
			Logger.i("transfer started");
		}
		
		@Override
		public void onProgress(MediaInstance instance, int active, int total, int percentDone)
		{
			
		}

		/**
		 * The listener is shared across all transfers, so only an event for this tracker's media
		 * ID counts as completion.
		 */
		@Override
		public void onCompleted(MediaInstance instance, int active, int total)
		{
			Logger.i("transfer complete: " + media_.mediaInstanceId_ + " vs " + instance.mediaInstanceId_);
			if (media_.mediaInstanceId_.equals(instance.mediaInstanceId_))
			{
				Logger.i("calling onComplete");
				onComplete(true);
				// The listener is removed after onComplete, so it still receives events while
				// onComplete runs.
				if (download_)
					FileTransferManager.Instance().RemoveDownloadListener(listener_);
				else
					FileTransferManager.Instance().RemoveUploadListener(listener_);
			}
		}

		@Override
		public void onPaused(MediaInstance instance, int active, int total)
		{}

		/**
		 * Only an error for this tracker's media ID counts; it calls onComplete(false) and
		 * unregisters this tracker.
		 */
		@Override
		public void onError(MediaInstance instance, Exception ex, int active, int total)
		{
			Logger.e("transfer failed", ex);
			if (media_.mediaInstanceId_.equals(instance.mediaInstanceId_))
			{
				onComplete(false);
				if (download_)
					FileTransferManager.Instance().RemoveDownloadListener(listener_);
				else
					FileTransferManager.Instance().RemoveUploadListener(listener_);
			}
		}
	}
}
