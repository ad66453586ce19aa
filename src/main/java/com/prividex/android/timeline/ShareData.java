package com.prividex.android.timeline;

import android.content.Context;

import com.prividex.common.soap.MediaInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Share data.
 *
 */
public class ShareData {
    
    public ArrayList<Share> shares_;
    public HashMap<String, Share> shareMap_;
    public HashMap<String, MediaInstance> mediaMap_;
    public ImageLoader imageLoader_;

    public ArrayList<Group> groups_;  
    // shared instance
    static ShareData instance_ = new ShareData();
    
    public static ShareData Instance() {
        return instance_;
    }
    
    private ShareData() {
        reset();
    }
    
    /**
     * Drops all data and the ImageLoader, so initImageLoader will create a new one.
     */
    public synchronized void reset() {
        shares_ = new ArrayList<Share>();
        shareMap_ = new HashMap<String, Share>();
        
        imageLoader_ = null;

        groups_ = new ArrayList<Group>();
        mediaMap_ = new HashMap<String, MediaInstance>();
    }
    
    /**
     * Linear scan not backed by shareMap_. It is not synchronized, so it can run alongside sort().
     * A share with a null id_ throws.
     */
    public Share findShareById(String shareId) {
        for (Share s : shares_)
            if (s.id_.equals(shareId))
                return (s);
        return (null);
    }
    /**
     * Builds the map off to one side, then swaps it in, so readers never see one half-filled.
     * Shares added afterwards are not indexed until this runs again.
     */
    public synchronized void indexMedia() {
        HashMap<String, MediaInstance> mediaMap = new HashMap<String, MediaInstance>();

        for (Share s : shares_)
            for (MediaInstance m : s.media_)
                mediaMap.put(m.mediaInstanceId_, m);
        
        mediaMap_ = mediaMap;
    }

    public static void queryNow(boolean forceall) {
    }

    /**
     * Only the first call's size and context are used, until reset().
     */
    public void initImageLoader(int width, int height, Context context) {
        if (imageLoader_ == null)
            imageLoader_ = new ImageLoader(width, height, context);
    }

    /**
     * Newest modifyTime_ first. The result is taken from a comparison, not from casting the long
     * difference to int.
     */
    public synchronized void sort() {
        Collections.sort(shares_, new Comparator<Share>() {
            public int compare(Share s1, Share s2) {
                long diff = s1.modifyTime_ - s2.modifyTime_;
                return (diff < 0 ? 1 : diff > 0 ? -1 : 0);
            }
        });
    }
    
    /**
     * Shares not in the list are not touched.
     */
    public synchronized void updateModifedTime(Share share) {
        if (shares_.contains(share)) {
            share.modifyTime_ = new Date().getTime();
            sort();
        }
    }
}
