/*
 * Sends a GET to the account/verify_credentials method and turns the XML reply into a single
 * string through XMLUtils, or fails with a TwitterException.
 */
package com.prividex.common.twitter;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Class that represents the Twitter "account/verify_credentials" method.
 */
public class TwitterVerifyCredentials extends TwitterMethod
{
    private static final String METHOD = "/1/account/verify_credentials.xml";
    private static final String RESPONSE_SCREEN_NAME = "screen_name";
    private static final String RESPONSE_USER = "user";

    /**
     * Constructs a TwitterVerifyCredentials instance.
     */
    public TwitterVerifyCredentials()
    {
        super(METHOD, false);
    }
 
    @Override
    public Object formatResponse(TwitterAgent sender, Node response) throws IOException, TwitterException
    {
        try
        {        
            // Passes the first "user" child of the response to XMLUtils.extractString with
            // "screen_name"; a FlipException from either helper is rethrown as a TwitterException
            // that carries its text.
            String result = XMLUtils.extractString(XMLUtils.findFirstMatchingChildNode(response, RESPONSE_USER), RESPONSE_SCREEN_NAME);
            return result;
        }
        catch (FlipException e)
        {
            throw new TwitterException(e.toString());
        }
    }

}
