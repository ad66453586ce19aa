package com.prividex.android.utils;

import android.app.Activity;
import android.os.Handler;

import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.WorkerTask;

import java.util.Iterator;
import java.util.Vector;

/**
 * Models the scanning procedure for media items present on the
 * SD card.
 */
public abstract class MediaScannerTask implements WorkerTask {

  /**
   * The scanner used for scanning the SD card for media items.
   */
	private MediaScanner scanner_;

  /**
   * The scheduled delays for updating the Library with
   * newly scanned media items.
   */
	private static final int[] MEDIA_SCAN_TIMEOUTS = { 2000, 5000, 10000, 15000, 30000 };
	
  /**
   * Used to persist imports both from saveMedia and after every batch run by MediaHandler.
   */
  private ImportedMediaProvider provider_;
	
	/**
	 * Amount of media for which the list must be updated in the Library.
	 */
	private static final int NOTIFYCOUNT=12;
	
	public void saveMedia() {
		ViewPorts.getInstance().saveImported(provider_);
	}

	/**
	 * Creates an instance of {@code MediaScannerTask} using the provided
	 * context to load the media items.
	 * 
	 * @param context the activity to be used as context for retrieving the
	 *         media items located on the SD card
	 */
	public MediaScannerTask(Activity context) {
		scanner_ = new MediaScanner(context);
		provider_ = new ImportedMediaProvider(context);
	}
	
	/**
	 * Makes a request to stop the scanner.
	 */
	public void requestStop() {
		Logger.i("MediaScannerTask: stopping the scanning");
		scanner_.stopScanning();
	}

	/**
	 * Method to be ran when a scanning slice runs.
	 */
	public void run() {
		// Handler was created on the thread that built this task, so the callbacks run there and
		// not on the scanning thread.
		handler_.post(new Runnable() {
			public void run() {
				onStartedScanning();
			}
		});
		Logger.v("MediaScannerTask: Scanning SD card media...");
		// This replaces the scanner's default listener, so changes are batched instead of applied
		// one by one.
		scanner_.setOnMediaChangedListener(new MediaChangedListener());
		scanner_.scan();
	 	
		// we have to make sure that we schedule a last time so that when new items
		// are added the media handler will be notified even if there are fewer than NOTIFYCOUNT
		// we do that only after the scanner has completed the scan
		Logger.v("MediaScannerTask: Scanning SD card media... done!");

		// This flushes items left over from a batch smaller than NOTIFYCOUNT. It is posted behind
		// the items the listener re-posted, so the counts are read once those are in.
		handler_.post(new Runnable() {
			public void run() {
				if (mediaHandler_.getAddCount() != 0 || mediaHandler_.getRemoveCount() != 0) {
					mediaHandler_.schedule(true);
				}
			}
		});
		// Posted after the final flush, so it runs after that batch on the same handler queue.
		handler_.post(new Runnable() {
			public void run() {
				onStoppedScanning();
			}
		});
	}

	/**
	 * Will be called when scanning is started.
	 */
	public abstract void onStartedScanning();

	/**
	 * Will be called when scanning stopped.
	 */
	public abstract void onStoppedScanning();
	
	/**
	 * Will be called when the view has been fed with data.
	 */
	public abstract void onRefreshed();

	/**
	 * The handler used to send messages to bring up to date the listener
	 * about the media scanning result.
	 */
	private Handler handler_ = new Handler();

	/**
	 * Caches the media items to be added or removed.
	 */
	private MediaHandler mediaHandler_ = new MediaHandler();
	
	/**
	 * Counts the new items to be added to the local library.
	 */
	private int newItemCount=0;
	
	/**
	 * Listener for the search results.
	 */
	private class MediaChangedListener implements MediaScanner.OnMediaChangedListener {

		/**
		 * Called when the media is found by the scanner and caches the
		 * new media until the {@link MediaHandler MediaHandler} runs to add
		 * the media items to the imported media.
		 * 
		 * @param media the metadata for the media found by the scanner
		 */
		public void onMediaFound(final MediaInstance media) {
			// Calls from the scanning thread are re-posted to the handler thread. This keeps the
			// lists and counter changed on one thread only.
			if (Thread.currentThread() != handler_.getLooper().getThread()) {
				handler_.post(new Runnable() {
					public void run() {
						onMediaFound(media);
					}
				});
				return;
			}
			Logger.v("MediaScannerTask: Adding \"" + media.mediaInstanceId_ + "\" to list of media to add.");
			mediaHandler_.addMedia(media);
		}

		/**
		 * Called when a media is no longer available on the disk and 
		 * caches the media until the {@link MediaHandler MediaHandler} runs 
		 * to remove the media items from the imported media.
		 * 
		 * @param media the metadata for the media not available on the disk
		 */
		public void onMediaRemoved(final MediaInstance media) {
			if (Thread.currentThread() != handler_.getLooper().getThread()) {
				handler_.post(new Runnable() {
					public void run() {
						onMediaRemoved(media);
					}
				});
				return;
			}
			Logger.v("MediaScannerTask: Adding \"" + media.mediaInstanceId_ + "\" to list of media to remove.");
			mediaHandler_.removeMedia(media);
		}
	}
	
	/**
	 * Models the cache of media items to be loaded or removed.
	 */
	private class MediaHandler implements Runnable {
		
		/**
		 * List of media to be cached in the Library.
		 */
		private Vector<MediaInstance> to_add_ = new Vector<MediaInstance>();
		
		/**
		 * List of media to be removed from the Library.
		 */
		private Vector<MediaInstance> to_remove_ = new Vector<MediaInstance>();
		
		/**
		 * Flag to set in order to signal that the handler has been 
		 * scheduled to run.
		 */
		private boolean scheduled_ = false;

		/**
		 * Counts the refreshes performed, used to pick the next refresh delay.
		 */
		private int refreshCount_ = 0;		

		/**
		 * Adds media to be loaded in the Library if available in the specified
		 * list of media items.
		 * 
		 * @param media item to add to the list of media which must be loaded in
		 *        the Library
		 */
		public void addMedia(MediaInstance media) {
			to_add_.add(media);
			newItemCount++;
			// A threshold flush cancels any pending delayed run and posts one immediately.
			if (newItemCount >= NOTIFYCOUNT) {
				Logger.d("MediaScannerTask:Reached notify count");
				newItemCount=0;
				if (!scheduled_) {
					schedule(true);
				}
			}
		}

		/**
		 * Adds media to be removed from the Library if available in the specified
		 * list of media items.
		 * 
		 * @param media item to add to the list of media which must be removed from
		 *        the Library
		 */
		public void removeMedia(MediaInstance media) {
			to_remove_.add(media);
			newItemCount++;
			if (newItemCount >= NOTIFYCOUNT) {
				Logger.d("MediaScannerTask:Reached notify count");
				newItemCount=0;
				if (!scheduled_) {
					schedule(true);
				}
			}
		}
		
		/**
		 * Returns the number of media items to be loaded in the Library.
		 * 
		 * @return the cached entries to be added in the Library
		 */
		public int getAddCount() {
			return to_add_.size();
		}

		/**
		 * Returns the number of media items to be removed from the Library.
		 * 
		 * @return the cached entries to be removed from the Library
		 */
		public int getRemoveCount() {
			return to_remove_.size();
		}

		/**
		 * Schedules this handler to process the cached media items.
		 * 
		 * @param run flag indicating whether the request should be sent immediately
		 */
		private void schedule(boolean run) {
			// An immediate request overrides a pending delayed run rather than adding a second
			// run.
			if (run && scheduled_) {
				Logger.v("MediaScannerTask: Cancelling media handler timer");
				handler_.removeCallbacks(this);
				scheduled_ = false;
			}
			if (!scheduled_) {
				if (run) {
					Logger.v("MediaScannerTask: Scheduling media handler immediately");
					handler_.post(this);
				} else {
					int delay = getRefreshDelay();
					Logger.v("MediaScannerTask: Scheduling media handler in " + delay);
					// postDelayed is reached only when run is false. All callers shown pass true.
					handler_.postDelayed(this, delay);
				}
				scheduled_ = true;
			}
		}

		/**
		 * Returns the delay to be set for the next scheduled refresh.
		 * 
		 * @return the delay to be set for the next scheduled refresh
		 */
		private int getRefreshDelay() {
			// The delay grows with each refresh: 2 s, 5 s, 10 s, 15 s, then stays at 30 s from the
			// fifth refresh onward.
			int index = Math.min(refreshCount_, MEDIA_SCAN_TIMEOUTS.length - 1);
			return MEDIA_SCAN_TIMEOUTS[index];
		}
		
		/**
		 * Associates the to be added media to the active library and for the to be 
		 * removed media disassociates it from the library.
		 * In the end it saves the imported media and notifies the listener to
		 * update the view data.
		 */
		public void run() {
			Logger.v("MediaScannerTask: running scheduled media update");
			for (Iterator<MediaInstance> i = to_add_.iterator(); i.hasNext();) {
				MediaInstance entry = i.next();
				// A null provider is passed here and saving is done once after both loops, instead
				// of once per item.
				ViewPorts.getInstance().addImported(entry, null);
				Logger.i("MediaScannerTask: Adding " + entry.localUrl_ + " to imported media");
			}
			for (Iterator<MediaInstance> i = to_remove_.iterator(); i.hasNext();) {
				MediaInstance entry = i.next();
				ViewPorts.getInstance().removeImported(entry, null);
				Logger.i("MediaScannerTask: Removing " + entry.localUrl_ + " from imported media");
			}
			Logger.i("MediaScannerTask: Saving Imports ");
			// Saving happens on every run, even when both lists are empty.
			if (!ViewPorts.getInstance().saveImported( provider_ )) { 
				Logger.e("MediaScannerTask: Problems saving Imports ");
			}
			if (!to_add_.isEmpty() || !to_remove_.isEmpty()) {
				Logger.i("MediaScannerTask: Refreshing display with new SD card media");
				onRefreshed();
				// The delay index advances only after a run that actually changed something.
				refreshCount_++;
			}
			to_add_.clear();
			to_remove_.clear();
			// Cleared only after processing, so a later schedule can post again.
			scheduled_ = false;
		}

	}
}
