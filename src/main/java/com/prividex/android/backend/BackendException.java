/*
 * A checked exception that carries a detail message and, optionally, the underlying cause that
 * triggered it.
 */
package com.prividex.android.backend;

public class BackendException extends Exception {

	public BackendException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BackendException(String detailMessage) {
		super(detailMessage);
	}

	private static final long serialVersionUID = 5821982589879693128L;

}
