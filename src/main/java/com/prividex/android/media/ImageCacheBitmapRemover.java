/*
 * Tracks which ImageViews show each media instance and, when the cache reports a bitmap removed,
 * detaches the drawables from those views. addImageView files each view, weakly held, under the
 * instance id. bitmapRemoved strips any ".cache" suffix from the cache key to recover that id,
 * posts the detach work to the handler, then forgets every view under it.
 */
package com.prividex.android.media;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.prividex.common.soap.MediaInstance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Listen to bitmaps getting removed from the ImageCache and releases reference
 * to those in the ImageView in those cases.
 */
public class ImageCacheBitmapRemover implements BitmapRemovedListener {
	/**
	 * Views are held weakly so this map does not keep them alive; addImageView does no duplicate
	 * check, so a list may hold the same view twice.
	 */
	protected HashMap<String, ArrayList<WeakReference<ImageView>>> imageViewMap = new HashMap<String, ArrayList<WeakReference<ImageView>>>();
	/**
	 * Bound to the looper of the constructing thread, so the posted detach work runs on that
	 * thread.
	 */
	protected final Handler mHandler = new Handler();

	public ImageCacheBitmapRemover() {
		
	}
	
	/**
	 * Add a ImageView so that it can be managed to free up drawables
	 */
	public void addImageView( ImageView iv, MediaInstance mi ) {
		ArrayList<WeakReference<ImageView>> als;

		als = imageViewMap.get( mi.mediaInstanceId_ );

		if( als == null ) {
			als = new ArrayList<WeakReference<ImageView>>();
			imageViewMap.put( mi.mediaInstanceId_, als );
		}

		als.add( new WeakReference<ImageView>(iv) );
	}

	@Override
	public void bitmapRemoved( String key, Bitmap bitmap ) {
		String mid;
		int idx;

		idx = key.indexOf( ".cache" );

		if( idx != -1 ) {
			// Example: key "abc.cache.png" yields "abc"; a key without ".cache" is used whole.
			mid = key.substring( 0, key.indexOf( ".cache" ) );
		}
		else {
			mid = key;
		}

		ArrayList<WeakReference<ImageView>> als = imageViewMap.get( mid );

		if( als != null ) {
			Iterator<WeakReference<ImageView>> itr = als.iterator();
			WeakReference<ImageView> wr;

			while( itr.hasNext() ) {
				wr = itr.next();
				final ImageView realImageView = wr.get();

				if( realImageView != null ) {
					mHandler.post( new Runnable() {
						public void run() {
							Drawable bd = realImageView.getDrawable();

							if( bd != null ) {
								bd.setCallback( null );
								realImageView.unscheduleDrawable( bd );
							}
						}
					} );
				}

				// Each entry is dropped even if its view was collected, so one removal empties the
				// list.
				itr.remove();
			}
		}
	}
}
