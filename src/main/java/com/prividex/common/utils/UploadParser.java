package com.prividex.common.utils;

import com.prividex.android.media.MediaUploadParser;

import java.io.InputStream;

/**
 * Reads the server's reply to an upload chunk. The tags are read by MediaUploadParser.
 */
public class UploadParser
{
	/**
	 * Overwritten by every parse.
	 */
	public String mediaId_;
	public String url_;
	public String localFile_;
	public boolean success_;

	public UploadParser()
	{
	}

	/** Always true: a tag without its end tag is left unset, and success_ tells whether the chunk was taken. */
	public boolean parse(InputStream is)
	{
		// A new parser each call, so nothing carries over from an earlier reply.
		MediaUploadParser p = new MediaUploadParser();
		p.parse(is);
		mediaId_ = p.mediaId_;
		url_ = p.url_;
		localFile_ = p.localFile_;
		success_ = p.success_;
		return true;
	}
}
