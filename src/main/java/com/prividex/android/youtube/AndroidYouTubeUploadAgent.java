/*
 * Uploads a local media item to YouTube as one signed HTTP POST whose body holds Atom metadata
 * followed by the media file, and answers the base agent's questions about title, description,
 * category, privacy and file name for each item. Per-item video details live in a static map keyed
 * by media instance id, shared by every agent instance and guarded by locking on the map itself.
 * Details registered with addInfo only take effect if they are present when the base class queries
 * them, and lookups fall back to defaults when no entry exists. Upload progress is reported as the
 * file part's bytes are written.
 */
package com.prividex.android.youtube;

import android.content.Context;

import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.OutputStreamWrapper;
import com.prividex.common.youtube.YouTubeSession;
import com.prividex.common.youtube.YouTubeUploadAgent;
import com.prividex.common.youtube.YouTubeVideoInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class AndroidYouTubeUploadAgent extends YouTubeUploadAgent
{
    private static final String CONTENT_TYPE_ATOM = "application/atom+xml";
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String MULTIPART_RELATED = "multipart/related";
    
    /**
     * Shared by all agents; every read and write synchronizes on this map, so details added from
     * one thread are visible to an upload running on another.
     */
    private static HashMap<String, YouTubeVideoInfo> info_ = new HashMap<String, YouTubeVideoInfo>();
    
    public AndroidYouTubeUploadAgent(YouTubeSession session, Object context)
    {
        super(session, context);
    }
    
    public static void addInfo(MediaInstance media, YouTubeVideoInfo info)
    {
        synchronized (info_) {
            // Keyed by mediaInstanceId_, so adding again for the same id replaces the earlier
            // details.
            info_.put(media.mediaInstanceId_, info);
        }
    }
    
    public static void removeInfo(MediaInstance media)
    {
        synchronized (info_) {
            // Removing an id that was never added leaves the map unchanged.
            info_.remove(media.mediaInstanceId_);
        }
    }

    @Override
    protected void doUpload(YouTubeSession session, String url,
            MediaInstance media, String metadata) throws IOException
    {
        Context context = (Context) getContext();
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // The Slug header carries the file name with its path and spaces stripped, as computed by
        // getFileName.
        httpPost.addHeader("Slug", getFileName(media));
        session.sign(httpPost);

        // MultipartEntity labels its body multipart/form-data; this override swaps only that token
        // for multipart/related and keeps the rest, such as the boundary parameter, so
        // "multipart/form-data; boundary=X" becomes "multipart/related; boundary=X".
        MultipartEntity reqEntity = new MultipartEntity(){
            @Override
            protected String generateContentType(String boundary, Charset charset)
            {
                return super.generateContentType(boundary, charset)
                .replace(MULTIPART_FORM_DATA, MULTIPART_RELATED);
            }
        };
        
        // metadata
        StringBody dataPart = new StringBody(metadata, CONTENT_TYPE_ATOM, Charset.forName("UTF-8"));
        // The metadata part is added before the file part, which fixes their order in the body;
        // both parts use an empty name.
        reqEntity.addPart("", dataPart);

        // file
        File file = getFile(media);
        // The MIME type is looked up from localUrl_ through the Android context, not taken from
        // the file's extension here.
        String mime = MediaFileUtils.getMimeType(context, media.localUrl_);
        FileBody part = new FileBody(file, mime) {
            @Override
            public void writeTo(OutputStream out) throws IOException
            {
                // Wraps the real output stream so that each write passes a count to onWrite, which
                // forwards it to notifyUploadProgress while the file streams out.
                super.writeTo(new OutputStreamWrapper(out){
                    @Override
                    protected void onWrite(long count)
                    {
                        notifyUploadProgress(count);
                    }
                });
            }
        };
        reqEntity.addPart("", part);
        httpPost.setEntity(reqEntity);
        
        Logger.i("YouTube request " + httpPost.getRequestLine());
        HttpResponse response = httpclient.execute(httpPost);
        Logger.i("YouTube response: " + response.getStatusLine());
        HttpEntity resEntity = response.getEntity();
        if (resEntity != null) {
            Logger.i("YouTube Response content length: " + resEntity.getContentLength());
        }
        // Only 200 and 201 count as success; any other status throws an IOException carrying the
        // code, so a 403 gives "YouTube: Invalid response from server: 403".
        int statusCode = response.getStatusLine().getStatusCode();
        switch (statusCode) {
        case HttpStatus.SC_OK:
        case HttpStatus.SC_CREATED:
            // success
            httpclient.getConnectionManager().shutdown();
            break;
        default:
            throw new IOException("YouTube: Invalid response from server: "+statusCode);
        }
    }

    @Override
    protected String formatMetadata(String template, String title,
            String description, String category, String privacy)
    {
        // MessageFormat fills {0} to {3} with title, description, category and privacy in that
        // order; single quotes in the template act as MessageFormat quote characters.
        return MessageFormat.format(template, title, description, category, privacy);
    }

    @Override
    protected String getCategory(MediaInstance media)
    {
        synchronized (info_) {
            YouTubeVideoInfo info = info_.get(media.mediaInstanceId_);
            if (info != null) {
                return info.getCategory();
            } else {
                // Without registered details the category defaults to "People".
                return "People";
            }
        }
    }

    @Override
    protected String getDescription(MediaInstance media)
    {
        synchronized (info_) {
            YouTubeVideoInfo info = info_.get(media.mediaInstanceId_);
            if (info != null) {
                return info.getDescription();
            } else {
                // Without registered details the description is empty.
                return "";
            }
        }
    }

    @Override
    protected String getFileName(MediaInstance media)
    {
        String result = MediaFileUtils.getFileName((Context) getContext(), media.localUrl_);
        // Keeps only the part after the last slash, then drops spaces: "/sdcard/DCIM/My Clip.mp4"
        // becomes "My Clip.mp4" and then "MyClip.mp4". Other whitespace is kept.
        int pos = result.lastIndexOf('/');
        if (pos != -1) {
            result = result.substring(pos + 1);
        }
        return result.replace(" ", "");
    }

    @Override
    protected String getTitle(MediaInstance media)
    {
        synchronized (info_) {
            YouTubeVideoInfo info = info_.get(media.mediaInstanceId_);
            if (info != null) {
                return info.getTitle();
            } else {
                // Without registered details the media's own title is used.
                return media.title_;
            }
        }
    }

    @Override
    protected boolean isPrivate(MediaInstance media)
    {
        synchronized (info_) {
            YouTubeVideoInfo info = info_.get(media.mediaInstanceId_);
            if (info != null) {
                return info.isPrivate();
            } else {
                // Without registered details the video is uploaded as private.
                return true;
            }
        }
    }

    private File getFile(MediaInstance media) throws FileNotFoundException
    {
        // isImage is passed so the file lookup can tell images from videos when resolving
        // localUrl_.
        return MediaFileUtils.getFile((Context) getContext(), media.localUrl_, media.isImage());
    }
}
