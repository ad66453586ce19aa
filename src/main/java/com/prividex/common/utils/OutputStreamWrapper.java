package com.prividex.common.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes through to the wrapped stream and reports, after each write, the total number of
 * bytes written so far to onWrite.
 */
public abstract class OutputStreamWrapper extends FilterOutputStream
{
	private long count_ = 0;

	public OutputStreamWrapper(OutputStream out)
	{
		super(out);
	}

	/** Called after every write with the running byte count. */
	protected abstract void onWrite(long count);

	@Override
	public void write(int b) throws IOException
	{
		// count_ rises only after out accepts the bytes, so a write that throws is not counted.
		out.write(b);
		count_++;
		onWrite(count_);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		// Writes to out directly: FilterOutputStream's own version calls write(int) per byte,
		// which would count every byte twice.
		out.write(buffer, offset, length);
		count_ += length;
		onWrite(count_);
	}
}
