/*
 * Builds the users.getloggedinuser call for a session and returns the text of its
 * users_getloggedinuser_response element as a String.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

//----------------------------------------------------------------------
public class FacebookGetLoggedInUser extends FacebookMethod
{
//----------------------------------------------------------------------
  public FacebookGetLoggedInUser(FacebookSession session, String apiKey)
  {
    super(session, METHOD_NAME, apiKey);
  }

//----------------------------------------------------------------------
  public Object formatResponse(Node xml, String userData) throws FacebookException
  {
    try
    {
      // Any XML lookup failure becomes a FacebookException carrying the FlipException's text,
      // which FacebookAgent.executeMethod lets through to its caller.
      String response = XMLUtils.extractString(xml, TAG_RESPONSE);
      return response;
    }
    catch (FlipException x)
    {
      throw new FacebookException(x.toString());
    }
  }

//----------------------------------------------------------------------
  private static final String METHOD_NAME = "users.getloggedinuser";
  private static final String TAG_RESPONSE = "users_getloggedinuser_response";
}
