/*
 * Android side of the YouTube upload task: builds upload agents from the session held in the app
 * settings, and reads the media's size and bytes through the context, which is cast to an Android
 * Context.
 */
package com.prividex.android.youtube;

import android.content.Context;
import android.net.Uri;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;
import com.prividex.common.youtube.YouTubeSession;
import com.prividex.common.youtube.YouTubeUploadAgent;
import com.prividex.common.youtube.YouTubeUploadTask;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class AndroidYouTubeUploadTask extends YouTubeUploadTask
{

    public AndroidYouTubeUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, Object context,
            UploadTask.UploadProgressListener progressListener)
    {
        super(uploadHelper, uploadInfoFile, media, context, progressListener);
    }
    
    public AndroidYouTubeUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, 
            UploadInfo uploadInfo, Object context, UploadTask.UploadProgressListener progressListener)
    {
        super(uploadHelper, uploadInfoFile, media, uploadInfo, context, progressListener);
    }

    @Override
    protected YouTubeUploadAgent getAgent()
    {
        // A new agent is built on each call with the session read from settings at that moment.
        YouTubeSession session = FlipSettings.GetInstance().getYouTubeSession();
        return new AndroidYouTubeUploadAgent(session, getContext());
    }

    @Override
    public long getFileSize(MediaInstance media)
    {
        return MediaFileUtils.getFileSize((Context) getContext(), media.localUrl_);
    }

    @Override
    public InputStream openReadFile(MediaInstance media)
    {
        try {
            Context context = (Context) getContext();
            // localUrl_ is parsed as a URI and opened through the ContentResolver, then wrapped in
            // a buffered stream.
            InputStream is = context.getContentResolver().openInputStream(Uri.parse(media.localUrl_));
            return new BufferedInputStream(is);
        } catch (FileNotFoundException fnfe) {
            // A missing file is only logged; the method then returns null, so callers must handle
            // a null stream.
            Logger.e("Could not open file for reading: " + media.localUrl_);
        }
        return null;
    }

}
