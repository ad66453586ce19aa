/*
 * Static logging facade that forwards each call to one ILogger set through init. Until init is
 * called with a non-null logger, every method does nothing, and calling init with null silences
 * logging again.
 */
package com.prividex.common.log;

import java.util.Enumeration;

public class Logger {

	/**
	 * Shared by all callers. Each method checks it for null before use, so logging is optional.
	 */
	private static ILogger logger_ = null;

	public static void init(ILogger logger) {
		logger_ = logger;
	}

	public static void v(String msg) {
		if(logger_ != null)
			logger_.v(msg);
	}

	public static void v(String msg, Throwable tr) {
		if(logger_ != null)
			logger_.v(msg, tr);
	}

	public static void v(String msg, Enumeration coll) {
		if(logger_ != null) {
			// Logs msg once per element, casting each element to Throwable. A non-Throwable
			// element throws ClassCastException, and an empty enumeration logs nothing. The
			// enumeration is consumed as it is logged, and the same pattern repeats at every level
			// below.
			while(coll.hasMoreElements())
				logger_.v(msg, (Throwable) coll.nextElement());
		}
	}

	public static void d(String msg) {
		if(logger_ != null)
			logger_.d(msg);
	}

	public static void d(String msg, Throwable tr) {
		if(logger_ != null)
			logger_.d(msg, tr);
	}

	public static void d(String msg, Enumeration coll) {
		if(logger_ != null) {
			while(coll.hasMoreElements())
				logger_.d(msg, (Throwable) coll.nextElement());
		}
	}

	public static void i(String msg) {
		if(logger_ != null)
			logger_.i(msg);
	}

	public static void i(String msg, Throwable tr) {
		if(logger_ != null)
			logger_.i(msg, tr);
	}

	public static void i(String msg, Enumeration coll) {
		if(logger_ != null) {
			while(coll.hasMoreElements())
				logger_.i(msg, (Throwable) coll.nextElement());
		}
	}

	public static void w(String msg) {
		if(logger_ != null)
			logger_.w(msg);
	}

	public static void w(String msg, Throwable tr) {
		if(logger_ != null)
			logger_.w(msg, tr);
	}

	public static void w(String msg, Enumeration coll) {
		if(logger_ != null) {
			while(coll.hasMoreElements())
				logger_.w(msg, (Throwable) coll.nextElement());
		}
	}

	public static void e(String msg) {
		if(logger_ != null)
			logger_.e(msg);
	}

	public static void e(String msg, Throwable tr) {
		if(logger_ != null)
			logger_.e(msg, tr);
	}

	public static void e(String msg, Enumeration coll) {
		if(logger_ != null) {
			while(coll.hasMoreElements())
				logger_.e(msg, (Throwable) coll.nextElement());
		}
	}
}
