/*
 * A callback that receives the result of an asynchronous operation as an Object.
 */
package com.prividex.android.utils;

public interface AsyncCallback {
	public void asyncFinished(Object result);
}
