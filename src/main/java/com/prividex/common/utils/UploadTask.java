package com.prividex.common.utils;

import com.prividex.common.soap.MediaInstance;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Base of the upload jobs: holds the media, its resumable state and the outcome. A subclass does
 * the whole upload in run(), saving info_ through uploadHelper_ to uploadInfoFile_ as it goes,
 * reporting percent done to listener_, and ending with completed_ set, result_ holding the
 * error, or neither when stopped early. requestStop() clears run_, which the chunk loops check.
 */
public abstract class UploadTask implements WorkerTask
{
	/** Told the percent done of an upload. */
	public interface UploadProgressListener
	{
		void onUploadProgress(MediaInstance media, int percent);
	}

	private static final String BOUNDARY_PREFIX = "----------";

	protected IUploadHelper uploadHelper_;
	protected String uploadInfoFile_;
	protected MediaInstance media_;
	protected UploadInfo info_;
	protected UploadProgressListener listener_;
	/** The error that ended the upload, or null. */
	protected Exception result_ = null;
	protected boolean completed_ = false;
	protected volatile boolean run_ = true;

	private Object context_;
	private String boundary_;

	/** Starts a new upload with empty state. */
	public UploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, Object context, UploadProgressListener listener)
	{
		this(uploadHelper, uploadInfoFile, media, new UploadInfo(), context, listener);
	}

	/** Resumes an upload from saved state. */
	public UploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, UploadInfo info, Object context, UploadProgressListener listener)
	{
		uploadHelper_ = uploadHelper;
		uploadInfoFile_ = uploadInfoFile;
		media_ = media;
		info_ = info;
		context_ = context;
		listener_ = listener;
	}

	public abstract long getFileSize(MediaInstance media);

	/** Returns null when the file cannot be opened. */
	public abstract InputStream openReadFile(MediaInstance media);

	public Object getContext()
	{
		return context_;
	}

	public boolean isCompleted()
	{
		return completed_;
	}

	public Exception getResult()
	{
		return result_;
	}

	public void requestStop()
	{
		run_ = false;
	}

	/** Skips count bytes of in, reading a byte where skip moves none; EOFException if in ends first. */
	protected static void skipFully(InputStream in, long count) throws IOException
	{
		while (count > 0)
		{
			long skipped = in.skip(count);
			if (skipped <= 0)
			{
				if (in.read() == -1)
					throw new EOFException();
				skipped = 1;
			}
			count -= skipped;
		}
	}

	protected String getBoundary()
	{
		return boundary_;
	}

	/** Picks a multipart boundary that occurs neither in the form data nor in the chunk. */
	protected void generateBoundary(String formData, byte[] data, int length)
	{
		Random random = new Random();
		do {
			boundary_ = BOUNDARY_PREFIX + Long.toHexString(random.nextLong());
		} while (formData.indexOf(boundary_) != -1 || indexOf(data, length, boundary_.getBytes()) != -1);
	}

	private static int indexOf(byte[] data, int length, byte[] pattern)
	{
		for (int i = 0; i + pattern.length <= length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}
}
