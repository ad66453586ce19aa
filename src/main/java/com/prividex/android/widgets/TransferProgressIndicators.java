/*
 * Shows a download and an upload progress bar inside a ViewFlipper that slides in while transfers
 * run and slides out when both directions are idle. attach looks up the views in the given
 * activity, hides them and registers a download and an upload listener with the shared
 * FileTransferManager. detach unregisters them and clears the activity, after which every UI
 * method does nothing. Each listener is a LocalTransferListener bound to its own area, bar and
 * label and to the other direction's area. That lets a finished transfer hide the flipper only
 * when the other area is not visible.
 */
package com.prividex.android.widgets;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prividex.android.ui.R;
import com.prividex.android.utils.TransferListener;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.utils.ITransferListener;

import java.text.MessageFormat;

public class TransferProgressIndicators {

	/**
	 * Kept so detach passes the same instances to the Remove calls; uploadListener_ stays null if
	 * no FileTransferManager instance existed at attach.
	 */
	private ITransferListener downloadListener_;
	private ITransferListener uploadListener_;
	
	/**
	 * Non-null only between an attach that found the views and detach; every UI method checks it
	 * first.
	 */
	private Activity activity_;

	private View downloadArea_;
	private ProgressBar downloadBar_;
	private TextView downloadLabel_;
	private View uploadArea_;
	private ProgressBar uploadBar_;
	private TextView uploadLabel_;
	/**
	 * Displayed child 1 is treated as the shown state and child 0 as the hidden state by
	 * showProgressArea and hideProgressArea.
	 */
	private ViewFlipper progressArea_;
	
	public void attach(Activity activity) {
		
		// A layout without DownloadArea leaves activity_ null, so this instance stays inert; with
		// it, the upload and flipper views are assumed present too.
		if (activity.findViewById(R.id.DownloadArea) != null) {
			
			activity_ = activity;
			
			downloadArea_ = activity_.findViewById(R.id.DownloadArea);
			// Every area starts hidden with its bar at zero; the listeners reveal them when a
			// transfer reports.
			downloadArea_.setVisibility(View.GONE);
			downloadBar_ = (ProgressBar) downloadArea_.findViewById(R.id.ProgressBar);
			downloadBar_.setProgress(0);
			downloadLabel_ = (TextView) downloadArea_.findViewById(R.id.ProgressLabel);
			uploadArea_ = activity_.findViewById(R.id.UploadArea);
			uploadArea_.setVisibility(View.GONE);
			uploadBar_ = (ProgressBar) uploadArea_.findViewById(R.id.ProgressBar);
			uploadBar_.setProgress(0);
			uploadLabel_ = (TextView) uploadArea_.findViewById(R.id.ProgressLabel);
	
			progressArea_ = (ViewFlipper) activity_.findViewById(R.id.ProgressArea);
			progressArea_.setVisibility(View.GONE);
			
			// The listener constructors read downloadArea_, uploadArea_ and the bars and labels,
			// so they must run after those fields are assigned above.
			downloadListener_ = new TransferListener(new DownloadListener());
	
			FileTransferManager mgr = FileTransferManager.Instance();
			
			// Without a manager the download listener is created but never registered, and no
			// upload listener is created.
			if (mgr != null) {
				mgr.AddDownloadListener(downloadListener_);
				uploadListener_ = new TransferListener(new UploadListener());
				mgr.AddUploadListener(uploadListener_);
			}
		}
	}

	public void detach() {
		// A second call after detach only resets activity_ again.
		if (activity_ != null) {
			if (FileTransferManager.Instance() != null) {
				FileTransferManager.Instance().RemoveDownloadListener(downloadListener_);
				FileTransferManager.Instance().RemoveUploadListener(uploadListener_);
			}
		}
		activity_ = null;
	}

	public void showProgressArea() {
		
		if (activity_ != null) {
			// Skipping when child 1 is already shown keeps repeated progress callbacks from
			// restarting the slide animation.
			if (progressArea_.getDisplayedChild() != 1) {
				progressArea_.setVisibility(View.VISIBLE);
				Animation inAnimation = AnimationUtils.loadAnimation(activity_, R.anim.open_slideup);
				Animation outAnimation = AnimationUtils.loadAnimation(activity_, R.anim.open_slidedown);
				progressArea_.setInAnimation(inAnimation);
				progressArea_.setOutAnimation(outAnimation);
				progressArea_.showNext();
			}
		}
	}
	
	public void hideProgressArea() {
		
		if (activity_ != null) {
			if (progressArea_.getDisplayedChild() != 0) {
				Animation inAnimation = AnimationUtils.loadAnimation(activity_, R.anim.close_slideup);
				Animation outAnimation = AnimationUtils.loadAnimation(activity_, R.anim.close_slidedown);
				progressArea_.setInAnimation(inAnimation);
				progressArea_.setOutAnimation(outAnimation);
				// GONE is applied only once the out animation ends, so the slide-down stays
				// visible while it plays.
				outAnimation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) { }
					public void onAnimationRepeat(Animation animation) { }
					public void onAnimationEnd(Animation animation) {
						progressArea_.setVisibility(View.GONE);
					}
				});
				progressArea_.showPrevious();
			}
		}
	}
	
	/**
	 * Always drives the download bar.
	 */
	public void updateProgressBar(int count, int remaining, int percentage) {
		
		if (activity_ != null) {
			downloadArea_.setVisibility(View.VISIBLE);
			updateProgressBar(count, remaining, percentage, downloadBar_, R.string.progress_download_format, downloadLabel_);
		}
	}

	/**
	 * Each item counts 100 units so the bar moves within an item. Example: count 3, remaining 1,
	 * percentage 40 gives max 300, progress 240 and label arguments "3" and "3".
	 */
	private void updateProgressBar(int count, int remaining, int percentage, ProgressBar progressBar, int progress_format, TextView progressLabel) {
		
		if (activity_ != null) {
		
			int totalItems = 100 * count;
			progressBar.setMax(totalItems);
			int finishedItems = (count - remaining) * 100 + percentage;
			progressBar.setProgress(finishedItems);
			String format = activity_.getResources().getString(progress_format);
	
			// Passing strings makes MessageFormat insert the numbers verbatim, without number
			// formatting such as digit grouping.
			Object[] parameters = { Integer.toString(count - remaining + 1), Integer.toString(count) };
			progressLabel.setText(MessageFormat.format(format, parameters));
		}
	}

	/**
	 * main_ is the area this listener drives; secondary_ is only checked to decide whether the
	 * whole flipper may hide; type_ only feeds the error log text.
	 */
	private class LocalTransferListener implements ITransferListener {
		
		View main_;
		View secondary_;
		ProgressBar progressBar_;
		int progressFormat_;
		TextView progressLabel_;
		String type_;
		
		protected LocalTransferListener(View main, View secondary, ProgressBar bar, int format, TextView label, String type) {
			main_ = main;
			secondary_ = secondary;
			progressBar_ = bar;
			progressFormat_ = format;
			progressLabel_ = label;
			type_ = type;
		}

		/**
		 * Shows 0 percent of the current item.
		 */
		public void onStarted(MediaInstance mediaInstance, int activeCount, int totalCount) {
			
			showProgressArea();
			main_.setVisibility(View.VISIBLE);
			updateProgressBar(totalCount, activeCount, 0, progressBar_, progressFormat_, progressLabel_);
		}
		
		public void onProgress(MediaInstance mediaInstance, int percentage, int activeCount, int totalCount) {

			showProgressArea();
			main_.setVisibility(View.VISIBLE);			
			updateProgressBar(totalCount, activeCount, percentage, progressBar_, progressFormat_, progressLabel_);
		}
		
		public void onCompleted(MediaInstance mediaInstance, int activeCount, int totalCount) {
			// While items remain active the area and bar keep their last state.
			if (activeCount <= 0) {
				main_.setVisibility(View.GONE);
				progressBar_.setProgress(0);
				if (secondary_.getVisibility() != View.VISIBLE) {
					hideProgressArea();
				}
			}
		}

		public void onPaused(MediaInstance mediaInstance, int activeCount, int totalCount) {
			// A pause is handled exactly like a completion.
			onCompleted(mediaInstance, activeCount, totalCount);
		}
		
		public void onError(final MediaInstance mediaInstance, Exception ex, int activeCount, int totalCount) {
			// Passing 0 hides this area whatever activeCount says; runOnUiThread shows the toast
			// on the activity's UI thread whichever thread delivers the callback.
			onCompleted(mediaInstance, 0, totalCount);
			
			if (activity_ != null) {	
				activity_.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity_, R.string.upload_error, Toast.LENGTH_LONG).show();
					}
				});
			}
			
			Logger.e("Error while " + type_ + " \"" + mediaInstance.mediaInstanceId_ + "\"", ex);
		}
	}

	private class UploadListener extends LocalTransferListener {

		protected UploadListener() {
			// Binds the upload views and watches the download area.
			super(uploadArea_, downloadArea_, uploadBar_, R.string.progress_upload_format, uploadLabel_, "uploading");
		}
	}
	
	private class DownloadListener extends LocalTransferListener {

		protected DownloadListener() {
			// Binds the download views and watches the upload area.
			super(downloadArea_, uploadArea_, downloadBar_, R.string.progress_download_format, downloadLabel_, "downloading");
		}
	}
}
