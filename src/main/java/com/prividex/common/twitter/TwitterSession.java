package com.prividex.common.twitter;

/**
 * Encapsulates the OAuth token and OAuth token secrets.
 * 
 */
public interface TwitterSession
{
    /**
     * Sets the OAuth token and OAuth token secret. 
     * @param token The Oauth token from http://www.twitter.com/oauth/access_token
     * @param tokenSecret The corresponding Oauth token secret.
     */
    public void setTokenWithSecret(String token, String tokenSecret);
    
    /**
     * Gets the Twitter ID assoicated with the current OAuth token/secret.
     * @return the Twitter ID.
     */
    public String getUserName();
    
    /**
     * Sets the Twitter ID assoicated with the current OAuth token/secret.
     * @param userName The Twitter ID.
     */
    public void setUserName(String userName);
    
    /**
     * Gets the Oauth token.
     * @return The token.
     */
    public String getToken();
    
    /**
     * Gets the Oauth token secret.
     * @return The token secret.
     */
    public String getTokenSecret();    
    
    /**
     * Signs an Oauth request (i.e. sets the Authorization header for an HttpGet/HttpPost, or conencts the appropriate part of the URL).
     * 
     * @param request the HttpUrlConnection or HttpRequestBase object to sign (if we're on Android).
     * @param url the url we're sending to.
     * @throws TwitterException if there is anything that goes wrong.
     */
    public void sign(Object request, String url) throws TwitterException;
       
    /**
     * Used for signing custom HTTP requests. 
     * In most cases, sign with two arguments should be used instead.
     * @param context the request context to sign.
     * @return the http string to use as part of Authorization: header
     * @throws TwitterException
     */    
    public String sign(String context) throws TwitterException;
    
    /**
     * Gets the availiability of the OAuth token/token secret. 
     * @return true if Oauth token and token secret assicated with a Twitter ID.
     */
    public boolean isLogged();
}
