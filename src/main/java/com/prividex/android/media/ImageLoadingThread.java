package com.prividex.android.media;

import android.graphics.Bitmap;
import android.os.Process;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For processing bitmaps on separate threads
 */
public class ImageLoadingThread extends Thread {
	/**
	 * Keyed by url, so a url already queued is not queued again.
	 */
	protected LinkedHashMap<String, BitmapLoadInfo>bitmapLoadInfos;
	protected boolean continueProcessing = true;
	protected boolean initialized = false; 
	protected boolean waiting; 
	protected boolean running = false;
	

	public ImageLoadingThread() {
		bitmapLoadInfos = new LinkedHashMap<String, BitmapLoadInfo>();
		waiting = false;
		running = false;
		initialized = false;
	}

	public void addBitmapLoadInfo( BitmapLoadInfo bli ) {
		synchronized (bitmapLoadInfos) {
			if( !bitmapLoadInfos.containsKey( bli.url_ ) ) {
				bitmapLoadInfos.put( bli.url_, bli );

				// notify is only needed when run is parked in wait; otherwise the next drain picks
				// the entry up.
				if( waiting ) {
					//notify thread that is is ready to go
					bitmapLoadInfos.notify();
				}
			}
		}
	}

	public void run() {
		Map<String, BitmapLoadInfo> localCopy;
		Bitmap bitmap;

		running = true;

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		// Copy all bitmap info objects from member variable to local variable
		synchronized (bitmapLoadInfos) {
			// Work runs on a snapshot so adders are not blocked while images are processed.
			localCopy = new LinkedHashMap<String, BitmapLoadInfo>(bitmapLoadInfos);

			bitmapLoadInfos.clear();
		}

		// Clearing continueProcessing only stops the loop between batches, never during one.
		while( continueProcessing && localCopy.size() > 0 ) {

			for( BitmapLoadInfo bli : localCopy.values() ) {
				bitmap = MediaImageLoader.postProcessImage( bli.url_, bli.width_, bli.height_, bli.removeListener_, bli.postProcessor_ );

				callImageReady( bli, bitmap );
			}

			// This size check is outside the lock; an entry added just after it is caught by the
			// wait branch below.
			if( bitmapLoadInfos.size() > 0 ) {
				// Set the bitmap info objects to process with those that were added during the loop
				synchronized (bitmapLoadInfos) {
					localCopy = new LinkedHashMap<String, BitmapLoadInfo>(bitmapLoadInfos);

					bitmapLoadInfos.clear();
				}
			}
			else {
				// Nothing was added so clear out the local list
				localCopy.clear();
			}

			if( localCopy.size() == 0 ) {
				synchronized( bitmapLoadInfos ) {
					try {
						waiting = true;
						// An interrupt or wake with an empty queue leaves localCopy empty, which
						// ends the loop and the thread.
						if( bitmapLoadInfos.isEmpty() ) {
							bitmapLoadInfos.wait();
						}
						waiting = false;
					} catch( InterruptedException e ) {
						// Perhaps thread was halted so just continue on, which will likely shut off processing
					}
				}

				if( bitmapLoadInfos.size() > 0 ) {
					synchronized( bitmapLoadInfos ) {
						localCopy = new LinkedHashMap<String, BitmapLoadInfo>(bitmapLoadInfos);
						bitmapLoadInfos.clear();
					}
				}
			}
		}

		running = false;
	}

	/**
	 * A null bitmap or missing listener means nobody is notified.
	 */
	public static void callImageReady( final BitmapLoadInfo bitmapLoadInfo, final Bitmap bitmap ) {
		if( bitmap != null && bitmapLoadInfo.imageReadyListener_ != null ) {
			if( bitmapLoadInfo.handler_ != null ) {
				bitmapLoadInfo.handler_.post( new Runnable() {
					@Override
					public void run() {
						bitmapLoadInfo.imageReadyListener_.ready( bitmapLoadInfo.url_, bitmap );
					}
				} );
			}
			else {
				bitmapLoadInfo.imageReadyListener_.ready( bitmapLoadInfo.url_, bitmap );
			}
		}
	}
	
	public void start() {
		// Set before super.start, so isInitialized is true as soon as start is called.
		initialized = true;
		super.start();
	}
	
	public void setContinueProcessing( boolean b ) {
		this.continueProcessing = b; 
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
}
