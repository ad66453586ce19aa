/*
 * Builds the auth.expireSession call with only the parameters FacebookMethod adds. It keeps the
 * base formatResponse, which returns the reply text unchanged.
 */
package com.prividex.common.facebook;

//----------------------------------------------------------------------
public class FacebookLogout extends FacebookMethod
{
//----------------------------------------------------------------------
  public FacebookLogout(FacebookSession session, String apiKey)
  {
    super(session, METHOD_NAME, apiKey);
  }

//----------------------------------------------------------------------
  private static final String METHOD_NAME = "auth.expireSession";
}
