/*
 * Pairs a FlipShareResponse read from the result element with the text of the authorizationToken
 * element, both taken from the same node.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class AuthorizeDomainResult {

	public FlipShareResponse response_;
	
	public String authorizationToken_;
	
	private static final String PARAM_RESULT = "result";
	private static final String PARAM_TOKEN = "authorizationToken";
	
	public AuthorizeDomainResult(FlipShareResponse response, String authorizationToken) throws FlipException {
		if(response == null)
			throw new FlipException(new NullPointerException("Invalid response: (null)"));
		
		// A token is required, and must be non-empty, only when the response is successful. For a
		// failed response the token may be null or empty and is stored as is.
		if(response.isSuccess()) {
			if(authorizationToken == null)
				throw new FlipException(new NullPointerException("Invalid authorization token: (null)"));
			if(authorizationToken.length() == 0)
				throw new FlipException(new IllegalArgumentException("Invalid authorization token: " + authorizationToken));
		}

		response_ = response;
		authorizationToken_ = authorizationToken;
	}

	public static AuthorizeDomainResult parse(Node currentNode) throws FlipException {

		FlipShareResponse response = FlipShareResponse.parse(currentNode, PARAM_RESULT);
		String authorizationToken = XMLUtils.extractString(currentNode, PARAM_TOKEN);

		return new AuthorizeDomainResult(response, authorizationToken);
	}
}
