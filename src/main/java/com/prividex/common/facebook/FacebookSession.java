/*
 * Holds one Facebook login's state: session key, uid, secret, sig and expiry, an access token, and
 * username and permissions strings set through setters. A session counts as opened only when its
 * session key is non-empty, so both the default and the access-token constructors give unopened
 * sessions. toJSON writes the five session fields as one JSON object. equals compares every field,
 * ignoring case in the strings.
 */
package com.prividex.common.facebook;

import com.prividex.common.soap.WebServiceHelper;
import com.prividex.common.utils.FlipException;

public class FacebookSession
{
	private static final String DEFAULT_SECRET = "";
	private static final String DEFAULT_UID = "";
	private static final String DEFAULT_SIG = "";
	private static final long DEFAULT_EXPIRES = 0;
	private static final String DEFAULT_SESSION_KEY = "";
	private static final String DEFAULT_USERNAME = "";
	private static final String DEFAULT_PERMISSIONS = "";

	/**
	 * Placeholders {0} to {4} take the params array in toJSON by position. expires has no quotes,
	 * so it is written as a number. The braces wrapped in single quotes mark the object's own
	 * braces, apart from the numbered placeholders.
	 */
	private static final String JSON_FORMAT =
		"'{'" +
		"\"session_key\":\"{0}\"," + 
		"\"uid\":\"{1}\"," +
		"\"expires\":{2}," +
		"\"secret\":\"{3}\"," +
		"\"sig\":\"{4}\"" +
		"'}'";

	private String secret;
	private String uid;
	private String sig;
	private long expires;
	private String sessionKey;
	/**
	 * username, permissions and accessToken start empty, so the access-token constructor leaves
	 * them non-null while the other string fields stay null there.
	 */
	private String username = "";
	private String permissions = "";
	private String accessToken = "";
	
	/**
	 * Every field becomes an empty string or zero, so the session is not opened and isLogged
	 * returns false for any argument.
	 */
	public FacebookSession() 
	{
		this.secret = DEFAULT_SECRET;
		this.uid = DEFAULT_UID;
		this.sig = DEFAULT_SIG;
		this.expires = DEFAULT_EXPIRES;
		this.sessionKey = DEFAULT_SESSION_KEY;
		this.username = DEFAULT_USERNAME;
		this.permissions = DEFAULT_PERMISSIONS;
	}
	
	/**
	 * Sets only the token: secret, uid, sig and sessionKey stay null and expires stays 0, so
	 * isOpened returns false even with a token.
	 */
	public FacebookSession(String accessToken) 
	{
		this.accessToken = accessToken;
	}
	
	public FacebookSession(
			String secret,
			String uid,
			String sig,
			long expires,
			String sessionKey) 
	{
		// Only the four strings are checked for null. Empty strings pass and expires may be any
		// value, so an empty sessionKey still gives an unopened session.
		if(secret == null)
			throw new NullPointerException("secret must not be null");
		
		if(uid == null)
			throw new NullPointerException("uid must not be null");
		
		if(sig == null)
			throw new NullPointerException("sig must not be null");
		
		if(sessionKey == null)
			throw new NullPointerException("sessionKey must not be null");
		
		this.secret = secret;
		this.uid = uid;
		this.sig = sig;
		this.expires = expires;
		this.sessionKey = sessionKey;
		this.username = DEFAULT_USERNAME;
		this.permissions = DEFAULT_PERMISSIONS;
	}
	
	public boolean isOpened()
	{
		return sessionKey != null && sessionKey.length() > 0;
	}

	public boolean isLogged(String permissions)
	{
		// True only for an opened session whose stored permissions string equals the argument
		// ignoring case. The whole string is compared, so "a,b" matches neither "b,a" nor "a", and
		// a null argument gives false.
		return (!isOpened()) ? false : this.permissions.equalsIgnoreCase(permissions);
	}
	
	public String getSecret() 
	{
		return secret;
	}
	
	public void setSecret(String secret) 
	{
		this.secret = secret;
	}
	
	public String getUid() 
	{
		return uid;
	}
	
	public void setUid(String uid) 
	{
		this.uid = uid;
	}
	
	public String getSig() 
	{
		return sig;
	}
	
	public void setSig(String sig) 
	{
		this.sig = sig;
	}
	
	public long getExpires() 
	{
		return expires;
	}
	
	public void setExpires(long expires) 
	{
		this.expires = expires;
	}
	
	public String getSessionKey() 
	{
		return sessionKey;
	}
	
	public void setSessionKey(String sessionKey) 
	{
		this.sessionKey = sessionKey;
	}
	
	public String getUsername() 
	{
		return username;
	}
	
	public void setUsername(String username) 
	{
		this.username = username;
	}

	public String getPermissions() 
	{
		return permissions;
	}
	
	public void setPermissions(String permissions) 
	{
		this.permissions = permissions;
	}
	
	public String getAccessToken() 
	{
		return accessToken;
	}
	
	public void setAccessToken(String accessToken) 
	{
		this.accessToken = accessToken;
	}
	
	public String toJSON() throws FlipException 
	{
		// expires is passed as its decimal text, so 1234 yields "expires":1234 in the output.
		Object[] params = new Object[]{ 
			sessionKey,
			uid,
			new Long(expires).toString(),
			secret,
			sig
		};
		String result = WebServiceHelper.newInstance().format(JSON_FORMAT, params);
		
		return result;
	}
	
	/**
	 * Strings are matched with equalsIgnoreCase, and a null field matches only null. Sessions
	 * whose uids are "Ab" and "ab" and that agree elsewhere are therefore equal. expires must
	 * match exactly.
	 */
	public boolean equals(Object object)
	{
		if(object == null)
			return false;
		
		if(!(object instanceof FacebookSession))
			return false;
		
		if(this == object)
			return true;
		
		FacebookSession otherFacebookSession = (FacebookSession) object;
		
		if((secret == null && otherFacebookSession.secret != null) ||
		   (secret != null && otherFacebookSession.secret == null))
			return false;
		if(secret != null && otherFacebookSession.secret != null && 
		   !secret.equalsIgnoreCase(otherFacebookSession.secret))
			return false;
		
		if((uid == null && otherFacebookSession.uid != null) ||
		   (uid != null && otherFacebookSession.uid == null))
			return false;
		if(uid != null && otherFacebookSession.uid != null && 
		   !uid.equalsIgnoreCase(otherFacebookSession.uid))
			return false;
		
		if((sig == null && otherFacebookSession.sig != null) ||
		   (sig != null && otherFacebookSession.sig == null))
			return false;
		if(sig != null && otherFacebookSession.sig != null && 
		   !sig.equalsIgnoreCase(otherFacebookSession.sig))
			return false;
		
		if((sessionKey == null && otherFacebookSession.sessionKey != null) ||
		   (sessionKey != null && otherFacebookSession.sessionKey == null))
			return false;
		if(sessionKey != null && otherFacebookSession.sessionKey != null && 
		   !sessionKey.equalsIgnoreCase(otherFacebookSession.sessionKey))
			return false;
		
		if((username == null && otherFacebookSession.username != null) ||
		   (username != null && otherFacebookSession.username == null))
			return false;
		if(username != null && otherFacebookSession.username != null && 
		   !username.equalsIgnoreCase(otherFacebookSession.username))
			return false;
		
		if((permissions == null && otherFacebookSession.permissions != null) ||
		   (permissions != null && otherFacebookSession.permissions == null))
			return false;
		if(permissions != null && otherFacebookSession.permissions != null && 
		   !permissions.equalsIgnoreCase(otherFacebookSession.permissions))
			return false;
		
		if((accessToken == null && otherFacebookSession.accessToken != null) ||
		   (accessToken != null && otherFacebookSession.accessToken == null))
			return false;
		if(accessToken != null && otherFacebookSession.accessToken != null && 
		   !accessToken.equalsIgnoreCase(otherFacebookSession.accessToken))
			return false;
		
		if(expires != otherFacebookSession.expires)
			return false;
		
		return true;
	}
}
