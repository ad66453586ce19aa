/*
 * Supplies the description and session that YouTubeServerUploadTask asks for, on top of its upload
 * logic. Descriptions come from a static map of YouTubeVideoInfo keyed by media instance id.
 * addInfo fills the map and removeInfo clears it, and a missing entry yields an empty description.
 * The session comes from FlipSettings. getFileSize and openReadFile throw on any call.
 */
package com.prividex.android.youtube;

import com.prividex.android.settings.FlipSettings;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;
import com.prividex.common.youtube.YouTubeServerUploadTask;
import com.prividex.common.youtube.YouTubeSession;
import com.prividex.common.youtube.YouTubeVideoInfo;

import java.io.InputStream;
import java.util.HashMap;

public class AndroidYouTubeServerUploadTask extends YouTubeServerUploadTask {

	/**
	 * Shared by every task instance; all access locks the map itself. A second addInfo for the
	 * same id replaces the earlier entry.
	 */
	private static HashMap<String, YouTubeVideoInfo> info_ =
		new HashMap<String, YouTubeVideoInfo>();
	
	public AndroidYouTubeServerUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance mediaInstance, Object uploadContext,
			UploadTask.UploadProgressListener uploadProgressListener) {
		super(uploadHelper, uploadInfoFile, mediaInstance, uploadContext, uploadProgressListener);
	}
	
	public AndroidYouTubeServerUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance mediaInstance, UploadInfo info, Object uploadContext,
			UploadTask.UploadProgressListener uploadProgressListener) {
		super(uploadHelper, uploadInfoFile, mediaInstance, info, uploadContext, uploadProgressListener);
	}

	public static void addInfo(MediaInstance mediaInstance, YouTubeVideoInfo videoInfo) {
		synchronized (info_) {
			info_.put(mediaInstance.mediaInstanceId_, videoInfo);
		}
	}
	
	public static void removeInfo(MediaInstance mediaInstance) {
		synchronized (info_) {
			info_.remove(mediaInstance.mediaInstanceId_);
		}
	}

	@Override
	protected String getDescription(MediaInstance mediaInstance) {
		synchronized (info_) {
			YouTubeVideoInfo info = info_.get(mediaInstance.mediaInstanceId_);	
			if (info != null) {
				return info.getDescription();
			} else {
				// No registered info means an empty description rather than null.
				return "";
			}
		}
	}
	
	@Override
	public long getFileSize(MediaInstance mediaInstance) {
		// Any caller gets a RuntimeException.
		throw new RuntimeException("AndroidYouTubeServerUploadTask.getFileSize should not be called");
	}

	@Override
	public InputStream openReadFile(MediaInstance mediaInstance) {
		throw new RuntimeException("AndroidYouTubeServerUploadTask.openReadFile should not be called");
	}

	@Override
	protected YouTubeSession getYouTubeSession() {
		return FlipSettings.GetInstance().getYouTubeSession();
	}
}
