/*
 * Plays one video in a VideoView, taking the source from a URL given to the constructor, from a
 * MediaInstance's local file, or from a URL fetched in the background through FlipShareService.
 * setMedia chooses among these; the background path runs UrlLookupTask, whose onPostExecute sets
 * the URI and starts playback on the UI thread. Server-died and unknown errors are retried by
 * reloading the same source after a random delay. Other failures, and failures after the retries,
 * reach the started listener only when no network is active. stopViewing cancels a pending lookup
 * and releases the player captured in onPrepared.
 */
package com.prividex.android.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.VideoView;

import com.prividex.android.utils.MiscUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;

import java.util.Random;

public class MovieView extends VideoView implements MediaViewer {
	/**
	 * Seek target in milliseconds, applied only on the path where a URL was given to the
	 * constructor.
	 */
	private int startPosition_ = 0;
	/**
	 * When non-null, setMedia ignores its media argument; the lookup task overwrites it, and error
	 * retries reload from it before falling back to localUrl_.
	 */
	private String url_ = null;
	private String localUrl_ = null;
	private UrlLookupTask lookupTask_ = null;
	private boolean playing_ = false;
	private OnStartedListener startedListener_ = null;
    /**
     * Reloads made since the last prepare, checked against MAX_ATTEMPTS; it goes back to 0 only in
     * PreparedListener.
     */
    private int playAttempts_=0;
    private MediaPlayer mediaPlayer_ = null;
    private OnPlayPauseListener playPauseListener_ = null;

    /**
     * data is cast to String, so it must be a String or null; null means the source comes later
     * from setMedia.
     */
    public MovieView(Context context, Object data, int position, boolean startPlaying) {
		super(context);

		startPosition_ = position;
		url_ = (String)data;
		playing_ = startPlaying;
		setOnErrorListener(new ErrorListener());
	}
	
	public void setMedia(MediaInstance media) {
		if (url_ == null) {
			if (!media.isVideo()) throw new IllegalArgumentException();
			if(media.localFile_) {
				localUrl_ = media.localUrl_;
				setVideoURI(Uri.parse(media.localUrl_));
				if (playing_) start();
			}
			else {
				lookupTask_=new UrlLookupTask(media);
				lookupTask_.execute();
			}
		} else {
			setVideoURI(Uri.parse(url_));
			seekTo(startPosition_);
			if (playing_) start();
		}
	}

	public void stopViewing() {
		// A lookup still running must not start playback on the stopped view.
		if (lookupTask_ != null) {
			lookupTask_.cancel(false);
		}
		// The player reference comes from onPrepared; clearing it after release means a second
		// stopViewing does not release it again.
		stopPlayback();
        if (mediaPlayer_ != null) {
            mediaPlayer_.release();
            mediaPlayer_ = null;
        }
		playing_ = false;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		super.setOnCompletionListener(listener);
	}

	public void setOnStartedListener(OnStartedListener listener) {
		this.startedListener_ = listener;
		// The prepared hook is installed only here, so without a started listener OnStarted is
		// never called and playAttempts_ is never reset.
		setOnPreparedListener(new PreparedListener());
	}

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        playPauseListener_ = listener;
    }

	public void pause() {
        super.pause();

        if (playPauseListener_ != null) {
            playPauseListener_.onPlayPause(false);
        }
    }

	public void start() {
		playing_ = true;

		// getDuration returns -1 while no media is prepared, which is taken here as not a real
		// video.
		boolean realVideo = getDuration() != -1;
		// Within 1 ms of the end counts as finished: with a duration of 10000, a position of 9999
		// rewinds to 0 before starting.
		boolean atTheEnd = getCurrentPosition()>=getDuration()-1;

        if (!isPlaying() && realVideo && atTheEnd) {
			seekTo(0);
		}

        super.start();

        if (playPauseListener_ != null) {
            playPauseListener_.onPlayPause(true);
        }
	}

	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
	}

	public int getMediaDuration() {
		return super.getDuration();
	}

	public int getMediaPosition() {
		return getCurrentPosition();
	}

	public void setMediaPosition(int msec) {
		seekTo(msec);
	}

	public boolean isMediaPlaying() {
		return isPlaying();
	}

	public boolean isMediaVideo() {
		return true;
	}

	public void pauseMedia() {
		pause();
	}

	public void resumeMedia() {
		start();
	}

	
	class UrlLookupTask extends AsyncTask<Void,Void,Void> {

		MediaInstance media_;
		Exception e_;
		
		UrlLookupTask(MediaInstance media) {
			media_ = media;
			// Clearing url_ makes onPostExecute's null test reflect only this lookup, and an error
			// retry in the meantime reloads localUrl_.
			url_ = null;
			e_ = null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				url_ = FlipShareService.getVideoUrl(media_, MiscUtils.onWifi(getContext()));
			}
			catch(Exception e) {
				Logger.e("Could not retrieve url of the media to play.", e);
				e_ = e;
			}
			
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			// Starts playback whatever playing_ holds; if getVideoUrl returned null without
			// throwing, e_ is null and onError receives null.
			if(url_ != null) {
				setVideoURI(Uri.parse(url_));
				start();
			}
			else if(startedListener_ != null) {
				startedListener_.onError(e_);
			}
		}
	}

    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer_ = mp;
            if (startedListener_ != null) {
                startedListener_.OnStarted(url_);
            }
            playAttempts_=0;
        }
    }

    private class ErrorListener implements MediaPlayer.OnErrorListener {
        private static final int MAX_ATTEMPTS = 3;
        private static final int MAX_DELAY = 500; // milliseconds
        private Handler handler_ = new Handler();

        /**
         * Returning true tells MediaPlayer the error is handled; a false return makes it call the
         * completion listener.
         */
        public boolean checkNetworkError(MediaPlayer mp) {
            if (MiscUtils.hasActiveNetwork(getContext()) == false) {
                Logger.e("No network!");
                if (startedListener_ != null) {
                    startedListener_.onError(new Exception("Media player error: no network!"));
                }
                return true;
            }
            return false;
        }

        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.e("Media Player error: what="+what+", extra="+extra);

            boolean handledError = false;
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ||
                what == MediaPlayer.MEDIA_ERROR_UNKNOWN)
            {
                if (playAttempts_ < MAX_ATTEMPTS) {
                    mp.reset();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            setVideoURI(Uri.parse(url_ != null ? url_ : localUrl_));
                            start();
                            // The attempt is counted when the reload runs, not when it is
                            // scheduled.
                            playAttempts_++;
                        }
                    };
                    Random r = new Random();
                    // Random delay of 0 to 499 ms before reloading url_, or the local file.
                    int delay = r.nextInt(MAX_DELAY);
                    handler_.postDelayed(runnable, delay);
                    Logger.i("Media Player error: attempting restart in "+delay+" milliseconds.");
                    handledError = true;
                } else {
                    Logger.e("Media Player error: could not recover");
                    // After MAX_ATTEMPTS reloads, the error counts as handled only when the
                    // network check finds no active network.
                    handledError = checkNetworkError(mp);
                }
            } else {
                handledError = checkNetworkError(mp);
            }
            return handledError;
        }
    }
}
