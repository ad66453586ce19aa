/*
 * Tracks download tasks per media instance so that they can be stopped later. createDownloadTask
 * wraps a DownloadedFile in a DownloadTask, records it under the id of the MediaInstance in the
 * file's userData, and attaches a shared listener. stopDownload removes the record and asks the
 * task to stop. The listener drops the record once the file reaches a final status. Every access
 * to the map holds the map's own lock.
 */
package com.prividex.android.utils;

import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.DownloadedFile;
import com.prividex.common.utils.IDownloadHelper;
import com.prividex.common.utils.WorkerTask;

import java.util.HashMap;

public class MediaDownloadHelper implements IDownloadHelper  {

    private static MediaDownloadHelper instance_;
    
    /**
     * Creates the shared instance on first use; after removeInstance, the next call builds a fresh
     * helper with an empty task map.
     */
    public static MediaDownloadHelper getInstance(){
        if (instance_ == null){
            instance_ = new MediaDownloadHelper();
        }
        return instance_;
    }
    
    public static void removeInstance(){
        instance_ = null;
    }
    
    DownloadListener listener_ = new DownloadListener();
    
    /**
     * Keyed by mediaInstanceId_, so a second task for the same id replaces the first, and only the
     * latest one can be stopped.
     */
    HashMap<String, DownloadTask> activeTasks_ = new HashMap<String, DownloadTask>();
    
    public WorkerTask createDownloadTask(DownloadedFile file) {
        DownloadTask t = new DownloadTask(file);
        // userData must hold a MediaInstance, otherwise this cast throws ClassCastException.
        MediaInstance mi = (MediaInstance)file.userData;
        synchronized (activeTasks_) {
            activeTasks_.put(mi.mediaInstanceId_, t);
        }
        file.AddListener(listener_);
        return t;
    }

    public void startDownload(DownloadedFile file) {
        // This helper only creates tasks, so calling this always throws.
        throw new IllegalStateException();
    }

    /**
     * Returns false when nothing is tracked for the id, for example after the listener has already
     * removed a finished download.
     */
    public boolean stopDownload(MediaInstance mi) {
        boolean result = false;
        synchronized (activeTasks_) {
            DownloadTask t = activeTasks_.get(mi.mediaInstanceId_);
            if (t != null){
                activeTasks_.remove(mi.mediaInstanceId_);
                t.requestStop();
                result = true;
            }
            
        }
        return result;
    }
    private class DownloadListener implements DownloadedFile.IDownloadStatusListener{

        public void onDownloadProgressChanged(DownloadedFile dFile,
                long downloadedBytes, int bitsPerSecond) {
        }

        public void onDownloadStatusChanged(DownloadedFile dFile,
                int previousStatus, int currentStatus) {
            switch (currentStatus){
            // statuses after which the task is no longer tracked as active
            case DownloadedFile.STATUS_COMPLETED:
            case DownloadedFile.STATUS_CANCELLED:
            case DownloadedFile.STATUS_BADURL:
            case DownloadedFile.STATUS_FAILED:
                MediaInstance mi = (MediaInstance)dFile.userData;
                synchronized(activeTasks_){
                    activeTasks_.remove(mi.mediaInstanceId_);
                }
                break;
            }
        }
        
    }
}
