/*
 * Implements ILogger by passing each level, with or without a throwable, to the matching
 * android.util.Log call.
 */
package com.prividex.android.log;

import android.util.Log;

import com.prividex.common.log.ILogger;

/**
 * Logger that writes to the Android log under one tag.
 */
public class AndroidLogger implements ILogger
{
	/**
	 * Every message goes out under this one tag, so filtering the log on it shows all output from
	 * this logger.
	 */
	private static final String TAG = "FlipShare";

	public void v(String msg)
	{
		Log.v(TAG, msg);
	}

	public void v(String msg, Throwable tr)
	{
		Log.v(TAG, msg, tr);
	}

	public void d(String msg)
	{
		Log.d(TAG, msg);
	}

	public void d(String msg, Throwable tr)
	{
		Log.d(TAG, msg, tr);
	}

	public void i(String msg)
	{
		Log.i(TAG, msg);
	}

	public void i(String msg, Throwable tr)
	{
		Log.i(TAG, msg, tr);
	}

	public void w(String msg)
	{
		Log.w(TAG, msg);
	}

	public void w(String msg, Throwable tr)
	{
		Log.w(TAG, msg, tr);
	}

	public void e(String msg)
	{
		Log.e(TAG, msg);
	}

	public void e(String msg, Throwable tr)
	{
		Log.e(TAG, msg, tr);
	}
}
