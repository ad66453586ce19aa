/*
 * Runs one Twitter API call over HTTP for TwitterAgent. executeRequest builds a GET or a form POST
 * from an already encoded parameter string and has the session sign it. It then runs the request
 * on a new client and parses a 200 reply into a DOM document. encodeValue supplies the UTF-8
 * percent-encoding for those parameter values.
 */
package com.prividex.android.twitter;

import com.prividex.common.log.Logger;
import com.prividex.common.twitter.TwitterAgent;
import com.prividex.common.twitter.TwitterException;
import com.prividex.common.twitter.TwitterSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Sends Twitter methods with HttpClient, signed by the session, and parses the XML reply.
 */
public class AndroidTwitterAgent extends TwitterAgent
{
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	public AndroidTwitterAgent(TwitterSession session)
	{
		super(session);
	}

	@Override
	public String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the one-argument form, which uses the platform's default encoding.
			return URLEncoder.encode(value);
		}
	}

	@Override
	protected Node executeRequest(TwitterSession session, String url, String request, boolean usesHttpPost) throws IOException, TwitterException
	{
		HttpRequestBase httpRequest;
		if (usesHttpPost)
		{
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(request, "UTF-8");
			entity.setContentType(FORM_CONTENT_TYPE);
			post.setEntity(entity);
			httpRequest = post;
		}
		else
		{
			// Example: request "count=5" gives url?count=5, while an empty request leaves url
			// unchanged, so no bare "?" is appended.
			httpRequest = new HttpGet(request.length() > 0 ? url + "?" + request : url);
		}
		// Signing must come after the body or query is set and before execute, because the session
		// adds its signature to this request object.
		session.sign(httpRequest, url);

		HttpClient client = new DefaultHttpClient();
		try
		{
			HttpResponse response = client.execute(httpRequest);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = "";
			if (entity != null)
			{
				InputStream is = entity.getContent();
				try
				{
					body = StreamToString(is);
				}
				finally
				{
					is.close();
				}
			}
			// The body is read before the status check so a non-200 reply can be logged with its
			// text; the status code travels in the exception.
			if (status != 200)
			{
				Logger.e("Twitter: " + url + " answered " + status + ": " + body);
				throw new TwitterException("Invalid response from Twitter: " + status, status);
			}
			// An empty body, such as a 200 reply without an entity, yields null instead of a parse
			// error.
			if (body.length() == 0)
			{
				return null;
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
		}
		catch (SAXException e)
		{
			// Parser failures are rethrown as IOException, so callers deal with only IOException
			// and TwitterException.
			throw new IOException(e.toString());
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e.toString());
		}
		finally
		{
			// Runs on success and on every exception, closing the connections of this call's own
			// client.
			client.getConnectionManager().shutdown();
		}
	}
}
