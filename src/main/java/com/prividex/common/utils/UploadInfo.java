package com.prividex.common.utils;

/**
 * State of one resumable upload, saved to the task's upload info file after every step and read
 * back by IUploadHelper.loadUploadInfo to resume.
 */
public class UploadInfo
{
	public String authorizationToken;
	public String signature;
	public String uploadUrl;
	/** Form data ('&'-separated key=value pairs) the server asks to be sent with every chunk. */
	public String headers;
	/** Bytes already uploaded; the next chunk starts here. */
	public long size;
	/** The server's name for the partly uploaded file, from the first chunk's reply. */
	public String relativeFileName;
	public String state;

	/**
	 * Starts with size 0, so an upload from this state starts at the first byte.
	 */
	public UploadInfo()
	{
	}
}
