/*
 * Builds the auth.getsession call that trades an auth token for a FacebookSession. No session is
 * passed to the base constructor, so the request carries no session_key or uid. formatResponse
 * builds the session from the secret, uid, expires and session_key elements of the reply.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

//----------------------------------------------------------------------
public class FacebookGetSession extends FacebookMethod
{
//----------------------------------------------------------------------
  public FacebookGetSession(String apiKey, String authToken)
  {
    super(null, METHOD_NAME, apiKey);

    // The base constructor has already validated the method and API key, so a bad token fails only
    // after those checks.
    if (authToken == null || authToken.length() == 0)
    {
      throw new IllegalArgumentException("authToken cannot be null or empty");
    }

    addParameter(PARAM_AUTH_TOKEN, authToken);
    addParameter(PARAM_GENERATE_SECRET, "true");
  }

//----------------------------------------------------------------------
  public Object formatResponse(Node xml, String userData) throws FacebookException
  {
    try
    {
      Node responseNode = XMLUtils.findFirstMatchingChildNode(xml, TAG_RESPONSE);
      String secret = XMLUtils.extractString(responseNode, TAG_SECRET);
      String uid = XMLUtils.extractString(responseNode, TAG_UID);
      // A FlipException from any of these lookups aborts the whole parse, so no partly filled
      // session is returned.
      int expires = XMLUtils.extractInt(responseNode, TAG_EXPIRES);
      String sessionKey = XMLUtils.extractString(responseNode, TAG_SESSION_KEY);
      FacebookSession result = new FacebookSession(secret, uid, "", expires, sessionKey);
      return result;
    }
    catch (FlipException x)
    {
      throw new FacebookException(x.toString());
    }
  }

//----------------------------------------------------------------------
  private static final String METHOD_NAME = "auth.getsession";
  private static final String PARAM_AUTH_TOKEN = "auth_token";
  private static final String PARAM_GENERATE_SECRET = "generate_session_secret";

  private static final String TAG_RESPONSE = "auth_getSession_response";
  private static final String TAG_SECRET = "secret";
  private static final String TAG_UID = "uid";
  private static final String TAG_EXPIRES = "expires";
  private static final String TAG_SESSION_KEY = "session_key";
}
