/*
 * Supplies the Android side of MediaUploadTask: the session from FlipSettings, an
 * AndroidFacebookAgent per call, and the media's file size and content stream read through its
 * localUrl_. Caption, message and album id come from a static map filled by addInfo before the
 * upload and cleared by removeInfo; each getter falls back to a default when the media has no
 * entry.
 */
package com.prividex.android.facebook;

import android.content.Context;
import android.net.Uri;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.facebook.FacebookAgent;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.facebook.MediaUploadTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Android version of the direct Facebook upload; the caption, message and album of each media
 * are set through addInfo before the upload runs.
 */
public class AndroidMediaUploadTask extends MediaUploadTask
{
	private static final String FACEBOOK_API_KEY = "YOUR_FACEBOOK_API_KEY";

	private static class Info
	{
		String caption_;
		String message_;
		String albumId_;
	}

	/** Keyed by media instance id; all access goes through a lock on the map. */
	private static HashMap<String, Info> info_ = new HashMap<String, Info>();

	public AndroidMediaUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media,
			Object context, UploadTask.UploadProgressListener listener)
	{
		super(uploadHelper, uploadInfoFile, media, context, listener);
	}

	public AndroidMediaUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media,
			UploadInfo uploadInfo, Object context, UploadTask.UploadProgressListener listener)
	{
		super(uploadHelper, uploadInfoFile, media, uploadInfo, context, listener);
	}

	public static void addInfo(MediaInstance media, String caption, String message, String albumId)
	{
		// A second call for the same media id replaces the earlier info; the map is static, so the
		// entry outlives the task until removeInfo is called.
		Info info = new Info();
		info.caption_ = caption;
		info.message_ = message;
		info.albumId_ = albumId;
		synchronized (info_) {
			info_.put(media.mediaInstanceId_, info);
		}
	}

	public static void removeInfo(MediaInstance media)
	{
		synchronized (info_) {
			info_.remove(media.mediaInstanceId_);
		}
	}

	private static Info getInfo(MediaInstance media)
	{
		synchronized (info_) {
			return info_.get(media.mediaInstanceId_);
		}
	}

	@Override
	protected FacebookSession getFacebookSession()
	{
		return FlipSettings.GetInstance().getFacebookSession();
	}

	@Override
	protected FacebookAgent getFacebookAgent()
	{
		// getContext() must hold an Android Context or the cast throws; a new agent is made on
		// each call.
		return new AndroidFacebookAgent((Context) getContext());
	}

	@Override
	protected String getFacebookApiKey()
	{
		return FACEBOOK_API_KEY;
	}

	@Override
	protected String getTitle(MediaInstance media)
	{
		Info info = getInfo(media);
		// The caption wins over the media title, and an untitled media without a caption gives an
		// empty string rather than null.
		if (info != null && info.caption_ != null)
			return info.caption_;
		return media.title_ != null ? media.title_ : "";
	}

	@Override
	protected String getDescription(MediaInstance media)
	{
		Info info = getInfo(media);
		return (info != null && info.message_ != null) ? info.message_ : "";
	}

	@Override
	protected String getAlbumId(MediaInstance media)
	{
		Info info = getInfo(media);
		// Unlike title and description, a missing entry gives null here.
		return info != null ? info.albumId_ : null;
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
			// localUrl_ is parsed as a Uri and opened through the content resolver; if it cannot
			// be opened the error is logged and null returned, so callers must check for null.
			InputStream is = context.getContentResolver().openInputStream(Uri.parse(media.localUrl_));
			return new BufferedInputStream(is);
		} catch (FileNotFoundException e) {
			Logger.e("Could not open file for reading: " + media.localUrl_);
		}
		return null;
	}
}
