/*
 * A list or grid cell that shows one MediaInstance as a thumbnail, with a video footer and
 * duration plus optional new frame, check mark, favorite star and close mark. setMedia binds the
 * media and uses refresh and checkFavoriteChanged to decide whether the picture must be redrawn.
 * loadBitmap takes the image from SmartMediaCache or starts a 192x192 background load whose
 * callbacks fill currentBitmap. The flags currentBitmap, bitmapChanged and loadingBitmap are
 * shared by setMedia, the loader callbacks, onDraw and the attach hooks. A missing or recycled
 * bitmap is replaced by the default drawable and reloaded from onDraw or onAttachedToWindow.
 * setMedia must run first, because it looks up the child views.
 */
package com.prividex.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prividex.android.media.ImagePostProcessor;
import com.prividex.android.media.ImageReady;
import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.media.SmartMediaCache;
import com.prividex.android.timeline.BitmapRemover;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;

import java.util.Vector;

public class ThumbnailItem extends RelativeLayout 
{
	protected ImageView thumbnail;
	protected View movieFooter;
	protected TextView durationView;
	/**
	 * Handed to the loader through ThumbnailImageReady.getHandler and used by
	 * ThumbnailBitmapRemover to run releaseThumbnail.
	 */
	protected final Handler mHandler = new Handler();
	public MediaInstance media_;
	private boolean useFavoriteStar_ = false;
	/**
	 * Forces setMedia to redo the footer, duration and new frame even when the media compares
	 * equal; it is set after a thumbnail URL change, a favorite change or a release.
	 */
	private boolean needRefresh_ = true;
	private boolean checkable_ = true;
	private boolean useFavorite = false;
	/**
	 * True from the start of a background load until ready() runs, so onDraw, onAttachedToWindow
	 * and loadBitmapNow do not start a second load.
	 */
	private boolean loadingBitmap = false;
	private boolean showOutOfScope_ = true;
	private boolean bitmapReleased = false;
	/**
	 * True while currentBitmap (or its absence) has not yet been applied to the ImageView.
	 */
	private boolean bitmapChanged = false;
	
	/**
	 * Last bound thumbnail URL, compared case-insensitively in setMedia.
	 */
	private String currentThumbUrl = null;
	protected View newFrame;
	/**
	 * Shared by every item and loaded once; releaseThumbnail and the draw path compare against it
	 * so it is never detached.
	 */
	public static Drawable defaultThumbnail;

	protected Rect visibilityRect = new Rect();
	protected Bitmap currentBitmap;
	protected SmartMediaCache cache = SmartMediaCache.getInstance();
	
	private Vector<MediaInstance> mediaGroup_;
	
	// Class used to require the context menu to get MediaInstance
	public static class MyContextMenuInfo implements ContextMenu.ContextMenuInfo {
		private MyContextMenuInfo(ThumbnailItem item) {
			targetView = item;
		}

		public final ThumbnailItem targetView;
	}
	
	// Interface for notification when close is clicked
	public interface OnCloseListener
	{
		public void onClose(AdapterView<?> parent, ThumbnailItem item );
	}
	
	private OnCloseListener onCloseListener_;	
	
	/**
	* ThumbnailItem constructor that the inflater uses.
	*/
	public ThumbnailItem(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		if (ThumbnailItem.defaultThumbnail == null)
		{
	    	Resources res = context.getApplicationContext().getResources();		
	    	defaultThumbnail = res.getDrawable(R.drawable.default_snapshot_thumbnail);
		}
	}

	public void setChecked(boolean value)
	{
    	ImageView	checkMark = (ImageView)this.findViewById(R.id.ThumbnailCheckMark);
    	
    	if ( checkMark != null )
    	{
    		if (value)
    		{
    		 checkMark.setVisibility(View.VISIBLE);
       		}
    		else
    		{
    			checkMark.setVisibility(View.GONE);
    		}
    	}
	}
	
    public void setShowOutOfScope(boolean showOutOfScope) { showOutOfScope_ = showOutOfScope; }

	public void setMedia(MediaInstance media)
	{
		setMedia(media, false);
	}
	
	public void setMedia(MediaInstance media, boolean useFavoriteStar)
	{
		setMedia(media, useFavoriteStar, false);
	}
	
	public void setFavorite(final boolean favorite)
	{
    	View	fav = this.findViewById(R.id.ThumbnailFave);
    	if ( favorite)
    	{
    		fav.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		fav.setVisibility(View.INVISIBLE);
    	}
	}
	
	public void setMedia(MediaInstance media, boolean useFavoriteStar, boolean useNewFrame)
	{
		// Child views are looked up on the first setMedia only; a non-null thumbnail marks that
		// this is done.
		if (thumbnail == null)
		{
			thumbnail = (ImageView)this.findViewById(R.id.MovieThumbnail);
			movieFooter = this.findViewById(R.id.MovieThumbnailFooter);
			durationView = (TextView)this.findViewById(R.id.MovieDuration);
			newFrame = this.findViewById(R.id.MovieThumbnailNew);
	    	View	close = this.findViewById(R.id.ThumbnailCloseMark);
	    	if ( close != null )
	    	{
	    		close.setOnClickListener(new OnClickListener() 
	    		{
	    		    /** Called when a view has been clicked. */
	    		    public void onClick(View v) 
	    		    {
	    		    	if (onCloseListener_ != null)
	    		    	{
	    		    		// A close click is reported only when the item's direct parent is an
	    		    		// AdapterView; otherwise it is ignored.
	    		    		if ( getParent() instanceof AdapterView<?>)
	    		    		{
	    		    			AdapterView<?>	parent = (AdapterView<?>)getParent();
	    		    			onCloseListener_.onClose(parent, ThumbnailItem.this );
	    		    		}
	    		    		
	    		    	}
	    		    }
	    		});
		   	}
		}
		
		// The comparison runs against the previous media_ before it is replaced.
		boolean mediaEquals = media.compare(media_);
		media_ = media;
		useFavoriteStar_ = useFavoriteStar;
		
		// refresh runs before the URL check and may set needRefresh_, which the update condition
		// below reads.
		refresh();
		if ( useFavoriteStar_ )
		{
			setFavorite(media.isFavorite());
		}
		
		// Case-insensitive, so "A.JPG" after "a.jpg" counts as unchanged; on the first call
		// currentThumbUrl is null, which always counts as a change. Dropping currentBitmap makes
		// onDraw show the default and reload.
		if(!media.thumbnailUrl_.equalsIgnoreCase(currentThumbUrl)) {
			bitmapChanged = true;
			currentBitmap = null;
			needRefresh_ = true;
		}
		currentThumbUrl = media.thumbnailUrl_;
		// Optimization to prevent unnecessary UI updates
		if (!mediaEquals || needRefresh_)
		{
			movieFooter.setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);
			durationView.setText(MediaFileUtils.FormatMediaItemDuration(media.duration_));
			if (newFrame != null)
			{
				newFrame.setVisibility((media.isNew_ && useNewFrame) ? View.VISIBLE : View.GONE);
			}
		}
	}
	
    public void setMediaGroup(Vector<MediaInstance> group)
    {
    	mediaGroup_ = group;
    }
    
    public Vector<MediaInstance> getMediaGroup()
    {
    	return mediaGroup_;
    }
    
	public void setOnCloseListener(OnCloseListener onClose)
	{
		onCloseListener_ = onClose; 
	}
	
	/**
	 * Clears needRefresh_, then sets it again if the favorite display changed. For example, with
	 * star mode on, favorite_ true and useFavorite false, useFavorite becomes true and the bitmap
	 * is dropped for reload.
	 */
	public void refresh()
	{
		needRefresh_ = false;
		bitmapReleased = false;
		boolean newFavorite = false;
		if (useFavoriteStar_ && media_.favorite_)
			newFavorite = true;
		
		// Force a refresh
		checkFavoriteChanged();
 		if (newFavorite != useFavorite)
		{
			setUseFavorite(newFavorite);
			bitmapChanged = true;
			currentBitmap = null;
			needRefresh_ = true;
		}
	}
	
	/**
	 * Does nothing while a load is pending or a bitmap is already held.
	 */
	public void loadBitmapNow()
	{
		boolean favorite = useFavoriteStar_ && media_.favorite_;

		if (this.loadingBitmap == false && currentBitmap == null)
		{
			loadBitmap(favorite);
		}
	}
	
	/**
	 * Requires the item to be attached to a window, bound to media and not GONE; with
	 * showOutOfScope_ false, part of it must also be on screen.
	 */
	private boolean isCurrentlyVisible()
	{
		if (this.getWindowToken() == null) return false;
		if (this.media_ == null) return false; 
		this.getHitRect(visibilityRect);
		if (!showOutOfScope_)
		{
			if (!getGlobalVisibleRect(visibilityRect)) return false;
		}
		if (this.getVisibility() == View.GONE) return false;
		return true;
	}
	
	private void loadBitmap(boolean favorite)
	{
		// Select image thumbnail
		checkFavoriteChanged();
		Bitmap bm = null;
        // HTTP thumbnails are cached under the media id, so id "42" uses key "42.cache"; local
        // thumbnails use their path as the key.
        if (media_.thumbnailUrl_.startsWith("http"))
        {
        	String cacheName = media_.mediaInstanceId_ + ".cache";
        	bm = cache.getCachedBitmap(cacheName);
        } 
        else
        {
        	bm = cache.getCachedBitmap(media_.thumbnailUrl_);
        }
		
		 // Is thumbnail cached?		
        if (bm != null)
        {
			// If we got a different bitmap, we need to draw it				
        	if (bm != currentBitmap)
   			{
   				currentBitmap = bm;
   				bitmapChanged = true;				
   			}
			
 			// Show the cached bitmap
			if (this.bitmapChanged && isCurrentlyVisible())
			{
				thumbnail.setImageBitmap(bm);
				bitmapChanged = false;
			}	
			
			this.loadingBitmap = false;
		}
        else
		{
        	// Cache miss means we need to load in background
        	bitmapChanged = true;
        	this.loadingBitmap = true;
        	MediaImageLoader.loadImageInBackground(media_.thumbnailUrl_, 192, 192, 
        			new ThumbnailBitmapRemover(
        					thumbnail, media_),
        					new ThumbnailImageReady(), 
							new ThumbnailPostProcessor(favorite));
		}
	}
	
	/**
	 * When the loader drops a bitmap, the item forgets it and detaches the drawable via mHandler;
	 * the next onDraw then shows the default and reloads.
	 */
	class ThumbnailBitmapRemover extends BitmapRemover
	{
		public ThumbnailBitmapRemover(ImageView imageToClear, MediaInstance media)
		{
			super(imageToClear, media);
		}

		@Override
		public void bitmapRemoved(String id, Bitmap bm)
		{
			bitmapReleased = true;
			currentBitmap = null;
			bitmapChanged = true;
			mHandler.post(new Runnable() 
	    	{
		        public void run() 
		        {
		        	// Release drawable because it will have a handle to the recycled bitmap otherwise
		        	releaseThumbnail();
		        }
	    	});
		}
	}
	
	/**
	 * Runtime exceptions are logged rather than rethrown, and in that case super.onDraw is skipped
	 * for the frame.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			if (thumbnail != null)
			{
				Drawable d = thumbnail.getDrawable();
				
				// Recycled bitmap cannot be drawn
				if (d instanceof BitmapDrawable) 
				{
					Bitmap bitmap = (((BitmapDrawable) d).getBitmap());
					// A recycled bitmap cannot be drawn, so the default is shown and a reload
					// starts unless one is already pending.
					if (bitmap.isRecycled())
					{
						releaseThumbnail();
						currentBitmap = null;
						thumbnail.setImageDrawable(ThumbnailItem.defaultThumbnail);
						
						if (!this.loadingBitmap)
						{
							bitmapChanged = true;
							loadBitmap(useFavorite);
						}
						super.onDraw(canvas);
						return;
					}
				}
				
				// No bitmap yet: show the default and start loading
				if(currentBitmap == null)
				{
					// The equality check avoids setting the same default drawable on every frame.
					if (d == null || defaultThumbnail.equals(d) == false)
					{
						thumbnail.setImageDrawable(ThumbnailItem.defaultThumbnail);
					}
					if (this.loadingBitmap == false)
					{
						bitmapChanged = true;
						loadBitmap(useFavorite);
					}
				}
				else if (bitmapChanged && currentBitmap != null)
				{
					if (currentBitmap.isRecycled())
					{
						currentBitmap = null;
						releaseThumbnail();
						thumbnail.setImageDrawable(ThumbnailItem.defaultThumbnail);
						
						if (!this.loadingBitmap)
						{
							bitmapChanged = true;
							loadBitmap(useFavorite);
						}
						super.onDraw(canvas);
						return;
					}
					
					thumbnail.setImageBitmap(currentBitmap);
					bitmapChanged = false;
				}
			}
				
			super.onDraw(canvas);
		}
		catch (RuntimeException e)
		{
			Logger.e("ThumbnailItem:OnDraw", e);
		}
	}
	
	/* When the favorite status changes, drop the cached thumbnail and load it again. */
	protected void checkFavoriteChanged()
	{
		if (media_ != null && media_.isFavoriteChanged())
		{
			Bitmap bm = cache.getCachedBitmap(media_.thumbnailUrl_);
			if (bm != null)
			{
				cache.removeCachedBitmap(media_.thumbnailUrl_);
				releaseThumbnail();
			}
			
			currentBitmap = null;
			needRefresh_ = true;
			setUseFavorite(useFavoriteStar_ && media_.favorite_);
			media_.setFavoriteChanged(false);
			bitmapChanged = true;
			loadBitmap(media_.favorite_);
		}
	}
		
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Applies a bitmap that arrived while the item was detached or not visible.
		if (bitmapChanged && isCurrentlyVisible() && currentBitmap != null)
		{
			if (currentBitmap.isRecycled())
			{
				thumbnail.setImageDrawable(ThumbnailItem.defaultThumbnail);
				currentBitmap = null;
				
				if (!this.loadingBitmap)
				{
					bitmapChanged = true;
					loadBitmap(useFavorite);
				}
			}
			else
			{
				thumbnail.setImageBitmap(currentBitmap);
				bitmapChanged = false;
			}			
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		releaseThumbnail();
	}
	
	/**
	 * A null bitmap only clears loadingBitmap; with currentBitmap still null, the next onDraw
	 * retries the load.
	 */
	class ThumbnailImageReady implements ImageReady
	{
		public void ready(String path, Bitmap bitmap) 
		{
			if (bitmap != null)
			{
				currentBitmap = bitmap;
				bitmapReleased = false;
				if (isCurrentlyVisible())
				{
					thumbnail.setImageBitmap(bitmap);
					bitmapChanged = false;
				}
				else
				{
					bitmapChanged = true;
				}
			}
			
			loadingBitmap = false;
		}
		
		public Handler getHandler()
		{
			return mHandler;
		}
	}
	
	/**
	 * Detaches the current drawable from its callbacks but leaves it in the ImageView; the shared
	 * default drawable is skipped.
	 */
	protected void releaseThumbnail()
	{
		needRefresh_ = true;
		bitmapReleased = true;
		if (thumbnail != null)
		{
			Drawable d = thumbnail.getDrawable();
			if (d != null && d != ThumbnailItem.defaultThumbnail)
			{
				d.setCallback(null);
				thumbnail.unscheduleDrawable(d);
			}
		}
	}
	
	/**
	 * Lets long-press handlers reach this item, and through it media_, from the menu info.
	 */
	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo()
	{
		// Needed for the context menu info to answer what item was long-pressed on
		return new MyContextMenuInfo(this);
	}	

	public void setCheckable( boolean value) { checkable_ = value; }
	public boolean isCheckable() { return checkable_; }
	

	public boolean isUseFavorite() {
		return useFavorite;
	}

	public void setUseFavorite(boolean useFavorite) {
		this.useFavorite = useFavorite;
	}

	/* Resize the thumbnail to 192x192; returns null if out of memory. */
	protected Bitmap processBitmap(Bitmap bitmap, boolean favorite_)
	{
		Bitmap processed = bitmap;
		
		try 
		{
			int width = 192;
			int height = 192;

			// Resize
			if (processed.getWidth() != width || processed.getHeight() != height)
			{
				Bitmap resizedBitmap = null;
				resizedBitmap = MediaImageLoader.resizeBitmap(processed, width, height, true);
				if (resizedBitmap != null)
		 			processed = resizedBitmap;
			}
		}			
		catch (OutOfMemoryError e)
		{
			Logger.e("ThumbnailItem: could not resize the bitmap", e);
			processed = null;
		}
			
		return processed;
	}

	class ThumbnailPostProcessor implements ImagePostProcessor
	{
		protected boolean favorite;
		
		ThumbnailPostProcessor(boolean favorite)
		{
			super();
			this.favorite = favorite;
		}
		
		/**
		 * Every branch returns the input bitmap; a new non-null bitmap also clears bitmapReleased.
		 */
		public Bitmap postProcess(Bitmap bitmap) 
		{
			if (bitmap != null && bitmap != currentBitmap)
			{
				bitmapReleased = false;
				return bitmap;
			}
			
			if (bitmap == currentBitmap)
			{
				return bitmap;
			}
			else
			{
				return bitmap;
			}
		}
	}	
}
