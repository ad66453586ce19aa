package com.prividex.common.rest;

/**
 * The code and message of an error reply from the REST service, passed as the cause of a
 * FlipException.
 */
public class FlipShareServiceError extends Exception {

	/**
	 * There is no constructor taking a message, so the code and message are reached only through
	 * the getters.
	 */
	private static final long serialVersionUID = -6514381349826034912L;

	private String errorCode_;
	private String errorMessage_;

	public String getErrorCode() {
		return errorCode_;
	}

	public void setErrorCode(String errorCode) {
		errorCode_ = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage_;
	}

	public void setErrorMessage(String errorMessage) {
		errorMessage_ = errorMessage;
	}
}
