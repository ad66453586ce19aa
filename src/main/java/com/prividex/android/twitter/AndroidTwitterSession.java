/*
 * Keeps the Twitter OAuth state and signs requests with it: one signpost consumer holds the access
 * token and secret, and the user name is stored beside them. sign chooses a signing path by the
 * request's runtime type. isLogged reports a complete login only when the token, the secret and
 * the name are all set.
 */
package com.prividex.android.twitter;

import com.prividex.common.twitter.TwitterException;
import com.prividex.common.twitter.TwitterSession;

import java.net.HttpURLConnection;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpRequest;

/**
 * Twitter session kept in the settings: the OAuth consumer that holds the access token and secret,
 * and the user name they belong to. Requests are signed with signpost.
 */
public class AndroidTwitterSession implements TwitterSession
{
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	private OAuthConsumer consumer_ = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	private String userName_ = "";

	/**
	 * The consumer that TwitterLogin hands to the OAuth provider for the request and access tokens.
	 */
	public OAuthConsumer getConsumer()
	{
		return consumer_;
	}

	public void setTokenWithSecret(String token, String tokenSecret)
	{
		consumer_.setTokenWithSecret(token, tokenSecret);
	}

	public String getToken()
	{
		return consumer_.getToken();
	}

	public String getTokenSecret()
	{
		return consumer_.getTokenSecret();
	}

	public String getUserName()
	{
		return userName_;
	}

	public void setUserName(String userName)
	{
		userName_ = userName;
	}

	public void sign(Object request, String url) throws TwitterException
	{
		try
		{
			// Apache HttpClient requests are signed directly by the shared
			// CommonsHttpOAuthConsumer.
			if (request instanceof HttpRequest)
			{
				consumer_.sign(request);
			}
			else if (request instanceof HttpURLConnection)
			{
				// signpost's DefaultOAuthConsumer is the variant that signs HttpURLConnection
				// objects, so one is built per call with the same key and secret and the stored
				// token.
				OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				consumer.setTokenWithSecret(getToken(), getTokenSecret());
				consumer.sign(request);
			}
			else
			{
				// Any other type, for example a String, is refused instead of being passed to
				// signpost.
				throw new TwitterException("Cannot sign a request of type " + request.getClass().getName() + " for " + url);
			}
		}
		catch (OAuthException e)
		{
			throw new TwitterException("Could not sign request for " + url + ": " + e.getMessage());
		}
	}

	public String sign(String context) throws TwitterException
	{
		try
		{
			// signpost treats the string as a URL and returns it with the OAuth parameters added.
			return consumer_.sign(context);
		}
		catch (OAuthException e)
		{
			throw new TwitterException("Could not sign " + context + ": " + e.getMessage());
		}
	}

	public boolean isLogged()
	{
		// Example: a stored token and secret with an empty user name gives false.
		return notEmpty(getToken()) && notEmpty(getTokenSecret()) && notEmpty(userName_);
	}

	private static boolean notEmpty(String value)
	{
		return value != null && value.length() > 0;
	}
}
