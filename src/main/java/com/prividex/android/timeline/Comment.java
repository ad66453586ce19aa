/*
 * Binds a comment's profile picture into an ImageView, falling back to a default picture until a
 * background task has loaded it from pictureURL. Once loaded, the bitmap is stored on the comment
 * and the adapter is refreshed, so the row binds again and shows it.
 */
package com.prividex.android.timeline;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.ui.R;

public class Comment {

    public String id_;
    public String text_;
    public String pictureURL;
    public String owner;
    public Account author_;
    public long createTime_;
    public Bitmap avatar_ = null;
    
    public static void setAvatar(ImageView avatar, Comment comment,BaseAdapter adapter) {
        if(!comment.bitmapRetrieved) {
            comment.bitmapRetrieved=true;
            
            // Without a pictureURL the flag still stays set, so no load is ever tried for this
            // comment.
            if(comment.pictureURL != null)
            new BitmapProfileLoader(comment,adapter).execute();
        }
        
        if(comment.avatar_!=null) {
            avatar.setImageBitmap(comment.avatar_);
        }
        else {
            avatar.setImageResource(R.drawable.default_profile);
        }
    }

    static class BitmapProfileLoader extends AsyncTask<Void, Void, Bitmap> {
        Comment comment;
        BaseAdapter adapter;
        
        BitmapProfileLoader(Comment comment, BaseAdapter adapter) {
            this.comment = comment;
            this.adapter = adapter;
        }
        
        protected Bitmap doInBackground(Void... noparams) {
            Bitmap bitmap = MediaImageLoader.loadProfilePicture(comment.pictureURL);
            if(bitmap != null)
                comment.avatar_ = bitmap;
            else {
                // When loading failed but the picture is reported as cached, the flag is cleared
                // so the next setAvatar call tries again.
                if(MediaImageLoader.isCachedProfilePicture(comment.pictureURL))
                    comment.bitmapRetrieved = false;
            }
            
            return bitmap;
        }
        
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean bitmapRetrieved = false;
}
