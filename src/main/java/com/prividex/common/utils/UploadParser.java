package com.prividex.common.utils;

import com.prividex.android.media.MediaUploadParser;
import com.prividex.common.log.Logger;

import java.io.InputStream;

/**
 * Reads the server's reply to an upload chunk. The tags are read by MediaUploadParser; parse
 * reports whether the reply could be read.
 */
public class UploadParser
{
	public String mediaId_;
	public String url_;
	public String localFile_;
	public boolean success_;

	public UploadParser()
	{
	}

	/** Returns false when a tag of the reply has no end tag. */
	public boolean parse(InputStream is)
	{
		MediaUploadParser p = new MediaUploadParser();
		try {
			p.parse(is);
		} catch (IndexOutOfBoundsException e) {
			Logger.e("Invalid upload reply", e);
			return false;
		}
		mediaId_ = p.mediaId_;
		url_ = p.url_;
		localFile_ = p.localFile_;
		success_ = p.success_;
		return true;
	}
}
