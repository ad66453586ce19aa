package com.prividex.common.utils;

import com.prividex.common.soap.MediaInstance;

import java.io.IOException;

/** Platform side of uploads: builds the task for an upload type and keeps resumable state. */
public interface IUploadHelper
{
	/**
	 * Builds a task that starts a new upload of mi with empty state; uploadType picks the kind of
	 * task.
	 */
	UploadTask createUploadTask(IUploadHelper uploadHelper, String uploadInfoFile,
			MediaInstance mi, UploadTask.UploadProgressListener listener, int uploadType) throws FlipException;

	/** Builds a task that resumes from the given saved state. */
	UploadTask createUploadTask(IUploadHelper uploadHelper, String uploadInfoFile,
			MediaInstance mi, UploadInfo uploadInfo, UploadTask.UploadProgressListener listener, int uploadType) throws FlipException;

	void deleteUploadInfo(String uploadInfoFile) throws IOException;

	/** Returns null when there is no saved state. */
	UploadInfo loadUploadInfo(String uploadInfoFile) throws IOException;

	/**
	 * Stores ui under uploadInfoFile so loadUploadInfo can later resume from it.
	 */
	void saveUploadInfo(String uploadInfoFile, UploadInfo ui) throws IOException;
}
