/*
 * Contract for a view that shows one MediaInstance and controls its playback: pause, resume, seek,
 * position and duration queries.
 */
package com.prividex.android.ui;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.prividex.common.soap.MediaInstance;

public interface MediaViewer
{
	/**
	 * Reports both a successful start and a failure, so callers learn the outcome either way.
	 */
	public interface OnStartedListener
	{
		public void OnStarted(Object sender);

		public void onError(Exception ex);
	}

	public interface OnPlayPauseListener
	{
		public void onPlayPause(boolean playing);
	}

	public void setOnStartedListener(OnStartedListener listener);

	public boolean isMediaVideo();

	public void stopViewing();

	public void setMedia(MediaInstance media);

	public void setMediaController(MediaController controller);

	public void setMediaPosition(int position);

	public int getMediaPosition();

	public int getMediaDuration();

	public boolean isMediaPlaying();

	public void pauseMedia();

	public void resumeMedia();

	public void setOnPlayPauseListener(OnPlayPauseListener listener);

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
}
