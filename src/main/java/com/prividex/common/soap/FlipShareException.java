/*
 * Carries a FlipShareResponse, passing its code string to the FlipException constructor. A null
 * response throws NullPointerException there.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;

public class FlipShareException extends FlipException {

	private static final long serialVersionUID = -885910172909002853L;

	private FlipShareResponse response_;
	
	public FlipShareException(FlipShareResponse response) {
		super(response.getCode());
		response_ = response;
	}
	
	public FlipShareResponse getResponse() {
		return response_;
	}
}
