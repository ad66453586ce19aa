package com.prividex.common.log;

/**
 * Platform log sink that Logger forwards to, one method per level.
 */
public interface ILogger {

	/**
	 * Each level has a plain form and one that also logs a throwable.
	 */
	public void v(String msg);
	public void v(String msg, Throwable tr);

	public void d(String msg);
	public void d(String msg, Throwable tr);

	public void i(String msg);
	public void i(String msg, Throwable tr);

	public void w(String msg);
	public void w(String msg, Throwable tr);

	public void e(String msg);
	public void e(String msg, Throwable tr);
}
