/*
 * Holds one process-wide ThreadPool in a static field, null until assigned.
 */
package com.prividex.android.utils;

import com.prividex.common.utils.ThreadPool;

public final class DownloadThreads {

	public static ThreadPool	pool	= null;
}
