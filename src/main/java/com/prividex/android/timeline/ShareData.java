package com.prividex.android.timeline;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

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

    /** Shares asked for per account and request. */
    static final int PAGE_SIZE = 20;
    /** Next start index per account token; -1 once an account has no more shares. */
    HashMap<String, Integer> nextShare_;
    /** Runs on the main thread when a read starts or ends (the Timeline while it is shown). */
    public Runnable listener_;
    private int reading_ = 0;
    /** Counts resets; a read started before the last reset is dropped and made again. */
    private int resets_ = 0;

    // shared instance
    static ShareData instance_ = new ShareData();
    
    public static ShareData Instance() {
        return instance_;
    }
    
    private ShareData() {
        reset();
    }
    
    /**
     * Drops all data and the ImageLoader, so initImageLoader will create a new one. The shares of
     * reads still running are dropped too.
     */
    public synchronized void reset() {
        shares_ = new ArrayList<Share>();
        shareMap_ = new HashMap<String, Share>();
        
        imageLoader_ = null;

        groups_ = new ArrayList<Group>();
        mediaMap_ = new HashMap<String, MediaInstance>();
        nextShare_ = new HashMap<String, Integer>();
        reading_ = 0;
        ++resets_;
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

    /**
     * Reads the first page of shares of every logged-in account in the background, in place of the
     * shares held. Without forceall nothing is read while shares are held or being read. It may be
     * called from any thread.
     */
    public static void queryNow(final boolean forceall) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (forceall || (instance_.shares_.isEmpty() && !instance_.isLoading()))
                    instance_.read(true);
            }
        });
    }

    /** Reads the next page of every account that has more; nothing while a read runs. */
    public void queryMore() {
        if (!isLoading())
            read(false);
    }

    public boolean isLoading() {
        return reading_ > 0;
    }

    /** Whether an account that was read may have more shares. */
    public boolean hasMore() {
        for (Integer next : nextShare_.values())
            if (next >= 0)
                return true;
        return false;
    }

    private synchronized void read(boolean refresh) {
        ++reading_;
        if (listener_ != null)
            listener_.run();
        new ReadSharesTask(refresh).execute();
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

    /**
     * Reads one page of shares for every logged-in account. A refresh replaces the shares held
     * unless a read failed; otherwise shares are merged by id, a newer copy replacing the old one.
     */
    private class ReadSharesTask extends AsyncTask<Void, Void, ArrayList<Share>> {
        boolean refresh_;
        HashMap<String, Integer> next_;
        boolean failed_ = false;
        int startResets_ = resets_;

        ReadSharesTask(boolean refresh) {
            refresh_ = refresh;
            next_ = refresh ? new HashMap<String, Integer>() : new HashMap<String, Integer>(nextShare_);
        }

        @Override
        protected ArrayList<Share> doInBackground(Void... arg0) {
            ArrayList<Share> shares = new ArrayList<Share>();
            FlipSettings settings = FlipSettings.GetInstance();
            for (int i = 0; i < settings.getAccountCount(); ++i) {
                AccountInfo account = settings.getAccount(i);
                String token = account.getAuthorizationToken();
                Integer start = next_.get(token);
                if (!account.isLogged() || token == null || (start != null && start < 0))
                    continue;
                if (start == null)
                    start = 0;
                try {
                    ArrayList<Share> read = FlipShareService.readShares(token, start, PAGE_SIZE);
                    // Whole pages are read, so pages may overlap; the merge drops repeated ids.
                    next_.put(token, read.size() > 0 ? start + PAGE_SIZE : -1);
                    shares.addAll(read);
                } catch (FlipException e) {
                    Logger.e("cannot read shares", e);
                    failed_ = true;
                }
            }
            return shares;
        }

        @Override
        protected void onPostExecute(ArrayList<Share> shares) {
            synchronized (ShareData.this) {
                if (startResets_ != resets_) {
                    queryNow(false);
                    return;
                }
                --reading_;
                nextShare_ = next_;
                if (refresh_ && !failed_) {
                    shares_ = new ArrayList<Share>();
                    shareMap_ = new HashMap<String, Share>();
                }
                for (Share s : shares) {
                    Share old = shareMap_.put(s.id_, s);
                    int index = old != null ? shares_.indexOf(old) : -1;
                    if (index >= 0)
                        shares_.set(index, s);
                    else
                        shares_.add(s);
                }
            }
            sort();
            indexMedia();
            if (listener_ != null)
                listener_.run();
        }
    }
}
