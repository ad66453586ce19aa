package com.prividex.common.utils;

/**
 * A unit of work run by a ThreadPool worker; requestStop asks a running task to end early.
 */
public interface WorkerTask extends Runnable
{
	public void run();

	/**
	 * Only a request: run decides when to return.
	 */
	public void requestStop();
}
