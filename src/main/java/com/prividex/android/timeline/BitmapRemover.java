package com.prividex.android.timeline;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.prividex.android.media.BitmapRemovedListener;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;

/**
 * Clears a thumbnail view once its bitmap has been removed from memory, so the view no longer
 * draws a recycled bitmap.
 */
public class BitmapRemover implements BitmapRemovedListener {
    //The object that allows the run method to be executed on the UI thread.
    protected final Handler mHandler = new Handler();
    
    //The view whose drawable will be cleared when the bitmap is removed.
    protected ImageView view;

    //The media instance this remover belongs to.
    protected MediaInstance mediaInstance;

    //Default constructor.
    public BitmapRemover() { }

    //Constructor that attaches an ImageView if we're dealing with a thumbnail.
    //! May be bad because we are potentially keeping a reference in memory to a bitmap when we really want
    //  the bitmap not be referenced in memory.
    public BitmapRemover(ImageView view, MediaInstance mediaInstance)
    {
        this.view = view;
        this.mediaInstance = mediaInstance;
    }
    @Override
    public void bitmapRemoved(String mediaInstanceID, Bitmap bitmapRemoved) {
        // The removal callback may come from any thread, but view changes must run on the thread
        // that owns mHandler. That is the thread that created this object.
        mHandler.post(new Runnable() {
            public void run() {
                //If the view exists for this instance, clear its drawable
                if(view != null)
                {
                    view.setImageDrawable(null);
                }
                //If the view does not exist, just log out that it doesn't in case we encounter any bugs dealing with this class.
                else
                {
                    Logger.e("BitmapRemover:bitmapRemoved ImageView not set");
                }
            }
        });
    }
    
    public ImageView getView() {
        return view;
    }

    public void setView(ImageView view) {
        this.view = view;
    }

    public MediaInstance getMediaInstance() {
        return mediaInstance;
    }

    public void setMediaInstance(MediaInstance mediaInstance) {
        this.mediaInstance = mediaInstance;
    }
}
