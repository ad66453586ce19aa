/*
 * Loads thumbnails into ImageViews and keeps up to MRU_SIZE resized bitmaps in memory. loadImage
 * shows a cached bitmap at once; otherwise it shows a placeholder and starts a background task.
 * The task reads the thumbnail from a disk cache file named after the media instance id, or
 * downloads it and writes that file. It then resizes the image, and for videos draws a dark strip
 * with a movie icon and the duration. It stores the result in the recency list and map, evicts the
 * oldest entries and sets the view when done. All tasks share the list, the map and the scaled
 * icon.
 */
package com.prividex.android.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.prividex.android.ui.R;
import com.prividex.android.utils.ImageUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Manages Bitmap operations like load and unload
 * 
 * 
 */
public class ImageLoader {
    
    /**
     * Target size handed to ImageUtils.resizeBitmap for every thumbnail.
     */
    int width_;
    int height_;
    Context context_;
    
    int MRU_SIZE = 200; // Capacity and most thumbnails kept in the in-memory thumbnail map
    /**
     * Ids in load order, oldest first; mruBitmaps_ holds the matching bitmaps.
     */
    LinkedList<String> mruBitmapIds_ = new LinkedList<String>();
    HashMap<String, Bitmap> mruBitmaps_ = new HashMap<String, Bitmap>(MRU_SIZE);
    /**
     * Scaled movie icon, built by the first video task and reused by all later ones.
     */
    Bitmap movie_ = null;

    // Location where we keep cached thumbnail files
    File cacheDir_ = new File(Environment.getExternalStorageDirectory(), "FlipShare/cache");
    
    /**
     * Values in dp, multiplied by the display density; at density 2.0 the strip icon is 16 px high
     * and the buffer is 6 px.
     */
    static final float  ICON_HEIGHT     = 8.0f;
    static final float  BUFFER          =3.0f;
    
        
    public ImageLoader(int width, int height, Context context) {
        width_ = width;
        height_ = height;
        context_ = context;
            
        // A failed mkdirs is only logged; writing a cache file later then throws, and the task
        // catches and logs that.
        if (!cacheDir_.exists() && !cacheDir_.mkdirs())
            Logger.e("cannot create " + cacheDir_.getPath());
    }
    
    public void loadImage(ImageView view, MediaInstance mediaInstance) {
        
            // A hit here does not move the id in mruBitmapIds_; only a completed load updates the
            // order.
            if (mruBitmaps_.containsKey(mediaInstance.mediaInstanceId_))
                view.setImageBitmap(mruBitmaps_.get(mediaInstance.mediaInstanceId_));
            else {
                view.setImageResource(R.drawable.default_snapshot_thumbnail);
                ImageLoadTask task = new ImageLoadTask(view, mediaInstance);
                task.execute();
            }
    }
    
    class ImageLoadTask extends AsyncTask<Void, Void, Void> {
        
        ImageView   view_;
        MediaInstance    media_;
        Bitmap      bm_ ;
        
        ImageLoadTask(ImageView view, MediaInstance mediaInstance) {
            view_ = view;
            media_ = mediaInstance;  
            bm_ = null;
        }
        
        protected Void doInBackground(Void... param) {
            Bitmap bm = null;
            try {
                // Try to get local cache
                String cacheFilename = media_.mediaInstanceId_ + ".cache";
                File cacheFile = new File(cacheDir_, cacheFilename);
                // If the cache file cannot be decoded, bm stays null and the thumbnail is
                // downloaded again.
                if (cacheFile.exists())
                    bm = BitmapFactory.decodeFile(cacheFile.getPath());
                
                if (bm == null) {
                    // Download the thumbnail
                    URL url = new URL(media_.thumbnailUrl_);
        
                    // Loop and read into bytearray in memory
                    byte[] buf = new byte[256];
        
                    // Reads the whole response into memory in 256-byte chunks until read returns
                    // -1.
                    InputStream in = url.openStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (;;) {
                        int len = in.read(buf);
                        if (len < 0)
                            break;
                        bytes.write(buf, 0, len);
                    }
                    bytes.close();
                    in.close();

                    // Write to file
                    byte[] imageBytes = bytes.toByteArray();

                    // Writes the raw downloaded bytes, so the cache file holds the full-size
                    // image, not the resized one.
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    out.write(imageBytes);
                    out.close();
                    
                    // Decode data stream as bitmap
                    bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }

                // Resize and insert into MRU
                bm_ = ImageUtils.resizeBitmap(bm, width_, height_, true);

                if (media_.isVideo()) {
                    //this draws the video indicators onto the bm_ object.

                    Canvas canvas = new Canvas(bm_);

                    int h = canvas.getHeight();
                    int w = canvas.getWidth();

                    // Add film strip
                    float iconHeight    = ICON_HEIGHT*context_.getResources().getDisplayMetrics().density;
                    float buffer        = BUFFER*context_.getResources().getDisplayMetrics().density;

                    // Full-width strip along the bottom; with h=100, an icon height of 16 and a
                    // buffer of 6 it spans y=78 to 100.
                    RectF dst_rect = new RectF(0, h-iconHeight-buffer, w, h);
                    Paint paint = new Paint();
                    // ARGB value: black at about half opacity.
                    paint.setColor(0x80000000);
                    canvas.drawRect(dst_rect, paint);

                    //movie icon, only drawn when this media instance is a video.
                    if(movie_ == null){
                        //this creates the icon of the movie.
                        Bitmap icon = BitmapFactory.decodeResource(context_.getResources(), R.drawable.g935_008_n_hd_icon);
                        // Width-to-height ratio of the icon; a 40x20 icon gives 2.0 and is scaled
                        // to 32x16 for an icon height of 16.
                        float scale = (float)icon.getWidth() / (float)icon.getHeight();

                        //this scales the movie icon to the strip height, keeping its aspect ratio.
                        movie_ = Bitmap.createScaledBitmap(icon, Math.round(scale * iconHeight), Math.round(iconHeight), false);
                    }

                    RectF movie_dst_rect = new RectF(buffer, h-iconHeight-buffer, buffer + movie_.getHeight(),h);
                    Paint textpaint = new Paint();
                    textpaint.setTextAlign(Paint.Align.RIGHT);
                    textpaint.setTextSize(12);
                    textpaint.setColor(0xFFFFFFFF);

                    String duration = MediaFileUtils.FormatMediaItemDuration(media_.duration_);
                    float length = textpaint.measureText(duration);
                    // Draws the icon at x=buffer with its top at h-iconHeight-buffer/2; with the
                    // numbers above that is y=81.
                    canvas.drawBitmap(movie_, buffer, h-iconHeight-buffer/2f,textpaint);
                    // Right-aligned text, so the duration ends buffer pixels from the right edge,
                    // with its baseline buffer pixels above the bottom.
                    canvas.drawText(duration, w - buffer, h-buffer, textpaint);
                    
                }

                // Move this item to the end of the list, add new bitmap
                mruBitmapIds_.remove(media_.mediaInstanceId_);
                mruBitmapIds_.add(media_.mediaInstanceId_);
                mruBitmaps_.put(media_.mediaInstanceId_, bm_);
                // Evicts from the oldest end until at most MRU_SIZE ids remain.
                while (mruBitmapIds_.size() > MRU_SIZE)
                    mruBitmaps_.remove(mruBitmapIds_.removeFirst());
            }
            catch (OutOfMemoryError oom) {
                // A failed load leaves bm_ null, so the placeholder stays in the view.
                Logger.e("out of memory whilem trying to load bitmap", oom);
            }
            catch (Exception e) {
                Logger.e("cannot get bitmap path", e); 
            }
            finally {
                // Recycles the full-size source bitmap, unless resizeBitmap returned it as it was.
                if (bm != null && bm != bm_) 
                    bm.recycle();
            }

            return (null);
        }

        /**
         * Runs on the UI thread; it sets the bitmap only when the task produced one.
         */
        protected void onPostExecute(Void result) {
            if (bm_ != null)
                view_.setImageBitmap(bm_);            
        }
    }
}
