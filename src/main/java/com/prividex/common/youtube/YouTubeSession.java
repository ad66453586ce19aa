package com.prividex.common.youtube;

/**
 * A YouTube sign-in: the long-lived session token and the user name. A subclass signs requests
 * with a token.
 */
public abstract class YouTubeSession
{
	/** The developer key sent with every signed request (X-GData-Key). */
	private static final String DEVELOPER_KEY = "";

	/**
	 * Tokens start empty, not null, so isLogged is false until a token is set.
	 */
	private String token_ = "";
	private String userName_ = "";

	/** Adds the authorization for the given token to an HTTP request of the platform. */
	public abstract void sign(Object request, String token);

	/** Signs with the session token. */
	public void sign(Object request)
	{
		// Uses token_ as it is at call time, so a later setToken changes later signatures.
		sign(request, token_);
	}

	public String getDeveloperKey()
	{
		return DEVELOPER_KEY;
	}

	public boolean isLogged()
	{
		// The null check is needed because setToken accepts null.
		return token_ != null && token_.length() > 0;
	}

	public String getToken()
	{
		return token_;
	}

	public void setToken(String token)
	{
		token_ = token;
	}

	public String getUserName()
	{
		return userName_;
	}

	public void setUserName(String userName)
	{
		userName_ = userName;
	}
}
