/*
 * Shows a still image as a timed item in a media player, implementing
 * MediaController.MediaPlayerControl so a controller can show it against a fixed 3000 ms duration.
 * The image comes from one of three places: a bitmap given at construction, a local file decoded
 * on the spot, or a remote URL that GetUrlTask resolves and downloads. For remote images, the
 * download callbacks decode the bytes. Playback time is kept in position_ together with last_, the
 * moment it last advanced. start posts OnCompletion for the remaining time, while pause,
 * stopViewing and OnCompletion clear last_.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;

import com.prividex.android.utils.DownloadStatusListener;
import com.prividex.android.utils.DownloadTask;
import com.prividex.android.utils.DownloadThreads;
import com.prividex.android.utils.ImageUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.DownloadedFile;
import com.prividex.common.utils.FlipException;

import java.util.Date;

public class SnapshotView extends ImageView implements
		MediaController.MediaPlayerControl, MediaViewer, DownloadedFile.IDownloadStatusListener {
	/**
	 * Milliseconds of IMAGE_DELAY already shown; it grows only while last_ is non-null.
	 */
	private int position_ = 0;
	/**
	 * The time position_ was last brought up to date; null means paused or stopped, which is what
	 * isPlaying reports.
	 */
	private Date last_ = null;
	private long bufferPercentage_ = 0;
	private MediaController controller_;
	private MediaPlayer.OnCompletionListener completionListener_ = null;
	private MediaViewer.OnStartedListener startedListener_ = null;
	private MediaViewer.OnPlayPauseListener playPauseListener_ = null;
	private Handler handler_ = new Handler();
	private Runnable done_ = new OnCompletion();
	private static final int IMAGE_DELAY = 3000;
	Bitmap bitmap_ = null;
	boolean playing_ = true;

	public SnapshotView(Context context, Object bitmap,
			int startingPosition, boolean playing) {
		super(context);
		position_ = startingPosition;
		bitmap_ = (Bitmap)bitmap;
		playing_ = playing;
		setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
	
	@Override
	public void setMedia(MediaInstance media) {
		// A bitmap handed to the constructor is shown as is and nothing is loaded, so media is not
		// even checked.
		if (bitmap_ != null) {
			setImageBitmap(bitmap_);
			if (playing_) {
				start();
			}
			if (startedListener_ != null) {
				startedListener_.OnStarted(null);
			}
			return;
		} 
		
		if (!media.isImage())
			throw new IllegalArgumentException();

		if (media.localFile_) {

			bufferPercentage_ = 100;
			try {
				Uri uri = Uri.parse(media.localUrl_); 
				// A bare path has no scheme and is turned into a file URI.
				if (uri.getScheme() == null) {
					uri = Uri.parse("file://" + media.localUrl_);
				}

				DisplayMetrics m = new DisplayMetrics();
				((Activity) getContext()).getWindowManager().getDefaultDisplay()
								.getMetrics(m);
				// Decodes to a square of the longer screen side, so a 720x1280 display gives
				// 1280x1280 bounds whatever the orientation.
				int max = Math.max(m.widthPixels, m.heightPixels);
				Rect bounds = new Rect(0, 0, max, max);

				bitmap_ =  ImageUtils.loadBitmap(getContext(), uri, bounds);
				int orientation = ImageUtils.getImageOrientation(getContext(), uri);
				if (orientation != 0 && bitmap_ != null) {
					Bitmap rotated = ImageUtils.rotateBitmap(bitmap_, orientation);
					// The original is recycled only when rotation produced a new bitmap; otherwise
					// the unrotated one is kept.
					if (rotated != null ) {
						bitmap_.recycle();
						bitmap_ = rotated;
					}
				}
				
				if (bitmap_ != null) {
					setImageBitmap(bitmap_);
				}
				if (playing_) {
					start();
				}
				if (startedListener_ != null) {
					startedListener_.OnStarted(null);
				}
				
			} catch (FlipException e) {
				// The error is logged and reported only when a started listener is set.
				if (startedListener_ != null) {
					Logger.e("SnapshowView Error: " + e.getMessage());
					startedListener_.onError(new Exception(
							"Could not obtain image"));
				}
			}
			return;
		}

		GetUrlTask task = new GetUrlTask(media);
		task.execute();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			Drawable d = getDrawable();
			if (d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				// After stopViewing recycles bitmap_, the ImageView may still hold it, and drawing
				// a recycled bitmap throws, so the drawable is dropped first.
				if (b.isRecycled()) {
					setImageDrawable(null);
					bitmap_ = null;
				}
			}
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			Logger.e("SnapshotView:OnDraw", e);
		}
	}

	class GetUrlTask extends AsyncTask<Void, Void, Void> {
		MediaInstance media_;

		GetUrlTask(MediaInstance media) {
			media_ = media;
		}

		@Override
		protected Void doInBackground(Void... params) {
			bufferPercentage_ = 0;

			try {
				// A URL already on the media is reused; the service is asked, with the current
				// Wi-Fi state, only when the URL is missing.
				if (media_.url_ == null) {
					media_.url_ = FlipShareService.getImageUrl(media_,
							MiscUtils.onWifi(getContext()));
				}
			} catch (Exception e) {
				if (startedListener_ != null) {
					startedListener_.onError(new Exception(
							"Could not obtain image", e));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy) {
			// A failed lookup was already reported in doInBackground, so nothing is downloaded.
			if (media_.url_ == null) {
				return;
			}

			// onPostExecute runs on the main thread, so the new Handler is bound to it.
			DownloadedFile.IDownloadStatusListener listener = new DownloadStatusListener(
					SnapshotView.this, new Handler());
			DownloadedFile df = new DownloadedFile(media_.url_, listener,
					media_);
			if (DownloadThreads.pool != null) {
				DownloadThreads.pool.queueTask(new DownloadTask(df));
			} else {
				Logger.e("DownloadThreads.pool is null");
				// Without a pool the download runs on its own thread.
				new Thread(new DownloadTask(df)).start();
			}
		}
	}

	@Override
	public void stopViewing() {
		// Cancelling the pending OnCompletion first prevents a stale completion callback after the
		// view is left.
		handler_.removeCallbacks(done_);
		last_ = null;
		position_ = 0;
		bufferPercentage_ = 0;
		if (bitmap_ != null) {
			bitmap_.recycle();
			bitmap_ = null;
		}
	}

	@Override
	public void setOnCompletionListener(
			MediaPlayer.OnCompletionListener listener) {
		completionListener_ = listener;
	}

	@Override
	public void setOnStartedListener(MediaViewer.OnStartedListener listener) {
		startedListener_ = listener;
	}

	@Override
	public void setOnPlayPauseListener(MediaViewer.OnPlayPauseListener listener) {
		playPauseListener_ = listener;
	}

	@Override
	public void setMediaController(MediaController controller) {
		controller_ = controller;
		controller_.setAnchorView(this);
		controller_.setMediaPlayer(this);
		setOnClickListener(new ClickListener());
	}

	@Override
	public int getMediaDuration() {
		return IMAGE_DELAY;
	}

	@Override
	public int getMediaPosition() {
		return getCurrentPosition();
	}

	@Override
	public void setMediaPosition(int position) {
		seekTo(position);
	}

	@Override
	public boolean isMediaPlaying() {
		return isPlaying();
	}

	@Override
	public boolean isMediaVideo() {
		return false;
	}

	@Override
	public void pauseMedia() {
		pause();
	}

	@Override
	public void resumeMedia() {
		start();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getBufferPercentage() {
		return (int) bufferPercentage_;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		// Reading the position also advances it: the time since last_ is added and last_ moves to
		// now. For example, started at 0, a read after 500 ms returns 500 and one 700 ms later
		// returns 1200.
		if (last_ != null) {
			Date d = new Date();
			position_ += d.getTime() - last_.getTime();
			last_ = d;
		}
		return position_;
	}

	@Override
	public int getDuration() {
		return IMAGE_DELAY;
	}

	@Override
	public boolean isPlaying() {
		return last_ != null;
	}

	@Override
	public void pause() {
		handler_.removeCallbacks(done_);
		last_ = null;
		if (playPauseListener_ != null) {
			playPauseListener_.onPlayPause(false);
		}
	}

	@Override
	public void seekTo(int position) {
		position_ = position;
		if (last_ != null) {
			// While playing, elapsed time is measured from the seek; while paused, last_ stays
			// null.
			last_ = new Date();
		}
	}

	@Override
	public void start() {
		last_ = new Date();
		// Only the remaining time is waited for: resuming at position 1200 posts OnCompletion
		// after 1800 ms.
		int delay = IMAGE_DELAY - position_;
		handler_.postDelayed(done_, delay);
		if (playPauseListener_ != null) {
			playPauseListener_.onPlayPause(true);
		}
	}

	private class OnCompletion implements Runnable {
		@Override
		public void run() {
			// Rewinds to the start and stops, so a later start waits the full 3000 ms again.
			position_ = 0;
			last_ = null;
			bufferPercentage_ = 0;
			if (completionListener_ != null) {
				completionListener_.onCompletion(null);
			}
		}
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (controller_ != null) {
				if (controller_.isShowing()) {
					controller_.hide();
				} else {
					controller_.show();
				}
			}
		}
	}

	@Override
	public void onDownloadProgressChanged(DownloadedFile file, long downloaded,
			int remainingTime) {
		// Multiplied in the long field before dividing. For example, 512000 of 2048000 bytes gives
		// 51200000 / 2048000 = 25.
		bufferPercentage_ = downloaded;
		bufferPercentage_ *= 100;
		bufferPercentage_ /= file.getFileSize();
	}

	@Override
	public void onDownloadStatusChanged(DownloadedFile file, int oldStatus,
			int newStatus) {
		// status 3: download complete, status 6: download failed
		if (newStatus == 3) {
			Activity act = (Activity)getContext();
			// A download that finishes while the activity is closing is ignored, so no bitmap is
			// decoded for a screen that is going away.
			if (act.isFinishing()) {
				return;
			}
			// Decodes to the view's own size rather than the screen size used for local files.
			Rect bounds = ImageUtils.getViewSize(this);
			byte[] bytes = file.getData().toByteArray();			
			
			try {
				bitmap_ =  ImageUtils.loadBitmap(bytes, bounds);
			} catch (FlipException e) {
				if (startedListener_ != null) {
					startedListener_.onError(new Exception(
							"Could not decode image"));
				}
				return;
			}
			
			setImageBitmap(bitmap_);
			
			if (playing_) {
				start();
			}
			if (startedListener_ != null) {
				startedListener_.OnStarted(null);
			}
			
		} else if (newStatus == 6) {
			if (startedListener_ != null) {
				startedListener_.onError(new Exception(
						"Could not obtain image"));
			}
		}
	}
}
