package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ThreadPool;

/**
 * A singleton class to be used to instantiate and manage the state of the thread pool
 */
public class FlipShareThreadPool {
	/**
	 * Lazily created, not synchronized; createInstance and removeInstance are expected to be
	 * called from one thread.
	 */
	private static FlipShareThreadPool instance_ = null;
	public ThreadPool pool_ = null;
	public ThreadPool viewPortPool_ = null;
	public FlipShareService service_ = null;

	/**
	 * Create the instance
	 * @param flipCastServiceUrl URL of the service
	 * @param flipCastNamespace SOAP namespace
	 * @throws FlipException Thrown if instance is already created
	 */
	public static void createInstance(String flipCastServiceUrl, String flipCastNamespace) throws FlipException {
		// A second create throws rather than replacing, so existing pools are never orphaned; call
		// removeInstance first to recreate.
		if (instance_ != null) {
			throw new FlipException("FlipShareServiceThread is already created!");
		}

		instance_ = new FlipShareThreadPool(flipCastServiceUrl, flipCastNamespace);
	}

	/**
	 * Retrieves the single instance
	 * @return FlipShareThreadPool Returns the single instance
	 * @throws FlipException Thrown if instance is not instantiated
	 */
	public static FlipShareThreadPool getInstance() throws FlipException {
		if (instance_ == null) {
			throw new FlipException("FlipShareServiceThread is not created!");
		}
		return instance_;
	}

	/**
	 * Removes the instance
	 */
	public static void removeInstance() {
		// Both pools are stopped before the instance is cleared, so a later createInstance starts
		// fresh threads. Tasks built after this fail in getInstance().
		if (instance_ != null) {
			instance_.pool_.killThreads();
			instance_.viewPortPool_.killThreads();
			instance_ = null;
		}
	}

	/**
	 * Private constructor
	 * @param flipCastServiceUrl URL of the service
	 * @param flipCastNamespace SOAP namespace
	 * @throws FlipException
	 */
	private FlipShareThreadPool(String flipCastServiceUrl, String flipCastNamespace) throws FlipException {
		// Each pool is created with 1 as its first argument, and service calls and view port
		// caching go to separate pools so one does not wait on the other.
		pool_ = new ThreadPool(1, "FlipShare Thread #");
		viewPortPool_ = new ThreadPool(1, "FlipShare View Port Thread #");
		service_ = new FlipShareService(flipCastServiceUrl, flipCastNamespace);
	}

}
