/*
 * Builds the auth.revokeauthorization call; it adds no parameters and keeps the inherited reply
 * handling.
 */
package com.prividex.common.facebook;

public class FacebookRevokeAuthorization extends FacebookMethod
{
	private static final String METHOD_NAME = "auth.revokeauthorization";

	public FacebookRevokeAuthorization(FacebookSession session, String apiKey)
	{
		super(session, METHOD_NAME, apiKey);
	}
}
