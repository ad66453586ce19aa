package com.prividex.common.utils;

import com.prividex.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through unchanged and, when it is closed, logs everything that was read from
 * it under the given tag.
 */
public class LoggingInputStream extends FilterInputStream
{
	private final String tag_;
	/**
	 * Everything read so far. Set to null on close, so a second close logs nothing.
	 */
	private ByteArrayOutputStream copy_ = new ByteArrayOutputStream();

	public LoggingInputStream(String tag, InputStream in)
	{
		super(in);
		tag_ = tag;
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		if (b != -1 && copy_ != null)
			copy_.write(b);
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int count = super.read(buffer, offset, length);
		// count is -1 at end of stream and may be 0, so only positive counts are copied.
		if (count > 0 && copy_ != null)
			copy_.write(buffer, offset, count);
		return count;
	}

	@Override
	public void close() throws IOException
	{
		if (copy_ != null)
		{
			// The whole capture is kept in memory until close and logged as one UTF-8 string.
			Logger.d(tag_ + ": " + copy_.toString("UTF-8"));
			copy_ = null;
		}
		super.close();
	}
}
