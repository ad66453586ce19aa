/*
 * Drives the download indicator for one media: the icon follows its download state, and clicks
 * start, pause, resume or delete its local copy. A transfer listener registered with
 * FileTransferManager at construction turns events for this media into state changes. Each state
 * change re-enables the button and redraws the icon. cleanup unregisters the listener.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.view.View;

import com.prividex.android.ui.R;
import com.prividex.android.utils.MediaFileUtils.DownloadState;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.utils.ITransferListener;

/**
 * Implements the Download Action on the Details Dialog
 */
public class MediaActionDownload extends MediaAction {

	//************************************************************************
	//Consts
	//************************************************************************	
	/**
	 * Icons for each download state
	 */
	private static final int [] DOWNLOAD_ICONS = {R.drawable.details_download_disabled, R.drawable.details_download_off, R.drawable.details_download_progress, R.drawable.details_download_paused, R.drawable.details_download_on};

	//************************************************************************
	// Inner classes
	//************************************************************************
	private class MyTransferListener  implements ITransferListener {

		/**
		 * Every callback first compares the event's media id with this action's media, so events
		 * for other media leave the indicator untouched.
		 */
		@Override
		public void onStarted(MediaInstance m, int numDownloads, int numUploads) {
			if (MediaActionDownload.this.getMedia().mediaInstanceId_.equals(m.mediaInstanceId_))	{
				Logger.i("MediaActionDownload.TransferListener.onStarted " + m.mediaInstanceId_);
				setDownloadState(DownloadState.DOWNLOAD_PROGRESS);
			}
		}

		/**
		 * The progress value is not used; progress events only keep the state at progress and
		 * re-enable the button.
		 */
		@Override
		public void onProgress(MediaInstance m, int progress,
				int numDownloads, int numUploads) {
			if (MediaActionDownload.this.getMedia().mediaInstanceId_.equals(m.mediaInstanceId_))	{
				setDownloadState(DownloadState.DOWNLOAD_PROGRESS);
			}
		}

		@Override
		public void onCompleted(MediaInstance m, int numDownloads,
				int numUploads) {
			if (MediaActionDownload.this.getMedia().mediaInstanceId_.equals(m.mediaInstanceId_))	{
				Logger.i("MediaActionDownload.TransferListener.onCompleted " + m.mediaInstanceId_);
				setDownloadState(DownloadState.DOWNLOAD_COMPLETE);
			}
		}

		/**
		 * A failed transfer sets the off state, so the icon shows the download as not present.
		 */
		@Override
		public void onError(MediaInstance m, Exception ex, int numDownloads,
				int numUploads) {
			if (MediaActionDownload.this.getMedia().mediaInstanceId_.equals(m.mediaInstanceId_))	{
				Logger.i("MediaActionDownload.TransferListener.onError " + m.mediaInstanceId_);
				setDownloadState(DownloadState.DOWNLOAD_OFF);
			}
		}

		@Override
		public void onPaused(MediaInstance m, int numDownloads, int numUploads) {
			if (MediaActionDownload.this.getMedia().mediaInstanceId_.equals(m.mediaInstanceId_))	{
				Logger.i("MediaActionDownload.TransferListener.onPaused " + m.mediaInstanceId_);
				setDownloadState(DownloadState.DOWNLOAD_PAUSED);
			}
		}		
	}
	
	//************************************************************************
	// Properties
	//************************************************************************
	/**
	 * Current download state
	 */
	DownloadState state_;
	
	/**
	 * The inner listener is wrapped before registering, and cleanup must remove this same
	 * instance.
	 */
	ITransferListener listener_ = new TransferListener(new MyTransferListener());
	
	public MediaActionDownload(Context ctx, View view, MediaInstance m) {
		super(ctx, view, m, R.id.IndicatorDownload);
 		Logger.i("MediaActionDownload AddDownloadListener");
		FileTransferManager.Instance().AddDownloadListener(listener_);
		
		// Initial State
		setDownloadState(MediaFileUtils.getDownloadState(getMedia()));
	}
		
	@Override
	public void cleanup() {
		super.cleanup();
		// If the manager instance is already null when cleanup runs, nothing is unregistered.
		if (FileTransferManager.Instance() != null) {
			Logger.i("MediaActionDownload RemoveDownloadListener");
			FileTransferManager.Instance().RemoveDownloadListener(listener_);
		}
	}

	//************************************************************************
	// Private interface
	//************************************************************************
	//private helper function
	private void setDownloadState(DownloadState ds){
		// Every state change re-enables the button, undoing the disable that a successful start,
		// pause or resume call applied.
		state_ = ds;
		//enable the button after the set state is called
		getImageView().setEnabled(true);
		refreshIndicator();
	}
	
	//************************************************************************
	// Overrides of public interface
	//************************************************************************
	
	@Override
	public int getStateResource() {
		// state_ is still null during the base constructor's first refreshIndicator, because that
		// call runs before this class sets any state, so the first icon is shown. Other states
		// index DOWNLOAD_ICONS by ordinal, so the array order must follow the declaration order of
		// DownloadState.
		return (state_ == null) ? DOWNLOAD_ICONS[0] : DOWNLOAD_ICONS[state_.ordinal()];
	}
	
	@Override
	public void onClick() {
		
		// The state is read fresh from MediaFileUtils rather than from state_. A state with no
		// case below makes the click do nothing.
		DownloadState currentDownloadState = MediaFileUtils.getDownloadState(getMedia());
		
		switch (currentDownloadState) {
		case DOWNLOAD_OFF:
			startDownload();
			break;
		case DOWNLOAD_PROGRESS:
			pauseDownload();
			break;
		case DOWNLOAD_PAUSED:
			resumeDownload();
			break;
		case DOWNLOAD_COMPLETE:
			deleteDownload();
			break;
		}
	}
	
	//************************************************************************
	// Private interface for click implementation
	//************************************************************************
	private void startDownload() {
		// The button is disabled only when the start call returns true, and the next transfer
		// event for this media enables it again.
		if (MediaFileUtils.startDownload(getContext(), getMedia())) {
			//disable the button for now, and wait for a transfer notification
			getImageView().setEnabled(false);
		}
	}

	private void pauseDownload() {
		if (MediaFileUtils.pauseDownload(getContext(), getMedia())) {
			//disable the button for now, and wait for a transfer notification
			getImageView().setEnabled(false);
		}
	}

	private void resumeDownload() {
		if (MediaFileUtils.resumeDownload(getContext(), getMedia())) {
			getImageView().setEnabled(false);
		}
	}

	private void deleteDownload() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				//set the state to off when the file has been deleted
				setDownloadState(DownloadState.DOWNLOAD_OFF);
				refreshIndicator();
			}
		};

		// The runnable sets the off state once MediaFileUtils runs it. Unlike the other actions,
		// the button is not disabled while deletion is pending.
		MediaFileUtils.deleteDownload(getContext(), getMedia(), r);
	}	
}
