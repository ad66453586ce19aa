package com.prividex.common.utils;

/** Told how many bytes of a file have been sent so far. */
public interface OnUploadProgressListener
{
	/**
	 * sessionSize is a running total, not the size of the last piece.
	 */
	void onUploadProgress(long sessionSize);
}
