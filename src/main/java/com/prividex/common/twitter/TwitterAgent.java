package com.prividex.common.twitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Sends REST request messages (GET/POST) to twitter.com.
 */
public abstract class TwitterAgent
{
    private static final String TWITTER_URL = "http://api.twitter.com";

    private TwitterSession session_;
    
    /**
     * Creates a TwitterAgent instance.
     * @param session a TwitterSession instance that holds Oauth token and holds and aids in producing Oauth signature.
     */
    public TwitterAgent(TwitterSession session)
    {
        session_ = session;
    }

    /**
     * Do a GET/POST operation to twitter.com.
     * @param method the Twitter method to get/post to.
     * @throws TwitterException If anything goes wong with Oauth handshaking.
     * @throws IOException if there is an IO error
     * @return the return value depends on the TwitterMethod - normally a Node (XML).
     * @see TwitterMethod#formatResponse(TwitterAgent, Node)
     */
    public Object execute(TwitterMethod method) throws IOException, TwitterException
    {
        // The method path is appended directly to the host, so it must start with "/", e.g.
        // "/1/statuses/update.xml".
        String url = TWITTER_URL + method.getMethod(); 
        Hashtable params = method.getParameters(); 
        // The same query string is passed for GET and POST; executeRequest decides whether it goes
        // in the URL or the body.
        String request = generateRequest(params);
        
        Node response = executeRequest(session_, url, request, method.usesHttpPost());
        // Passing this agent lets a method call back into it, e.g. encodeValue, while building its
        // result.
        Object result = method.formatResponse(this, response);
                                                
        return result;
    }

    /**
     * Use the platform's UrlEncoder implementation to encode a value for inclusion in a url.
     * @param value
     * @return The encoded value.
     */
    public abstract String encodeValue(String value);

    /**
     * Uses the platform's Http* classes to generate GET/POST request to twitter.com.
     * @param session 
     * @param url
     * @param request
     * @param usesHttpPost
     * @throws IOException
     * @throws TwitterException
     * @return The parsed and returned XML, or NULL.
     */
    protected abstract Node executeRequest(TwitterSession session, String url, String request, boolean usesHttpPost) throws IOException, TwitterException;
    
    private String generateRequest(Hashtable parameters)
    {
        StringBuffer result = new StringBuffer();

        // Hashtable order is unspecified, so parameter order in the request can change between
        // runs.
        Enumeration itr = parameters.keys(); 
        while (itr.hasMoreElements())
        {
            String key = (String) itr.nextElement();
            String value = (String) parameters.get(key);

            result.append(encodeValue(key));
            result.append('=');
            result.append(encodeValue(value));
            // Every pair ends with '&', so a non-empty result carries a trailing '&'; no
            // parameters yields "".
            result.append('&');
        }

        return result.toString();
    }

    /**
     * Collects all bytes of the stream and decodes them once as UTF-8, so multi-byte characters
     * stay intact across read boundaries.
     */
    protected String StreamToString(InputStream is) throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[ 1024 ];
        while (true)
        {
            int read = is.read(buffer);
            if (read == -1)
                break;
            result.write(buffer, 0, read);
        }
        return new String(result.toByteArray(), "UTF-8");
    }
}
