package com.prividex.common.utils;

import com.prividex.common.soap.ViewPort;

/**
 * Persistent store of view ports keyed by id (the authorization token).
 */
public interface IViewPortCache
{
	/** Returns the stored view port, or null if there is none or it cannot be read. */
	public ViewPort GetPortById(String id);

	/**
	 * Stores data under id, for GetPortById to return later.
	 */
	public void SetPort(String id, ViewPort data);
}
