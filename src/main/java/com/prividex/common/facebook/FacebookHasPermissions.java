/*
 * Builds the users.hasapppermission call, sending the permissions text as ext_perm with the
 * session parameters, and reads the boolean in its users_hasAppPermission_response element.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

//----------------------------------------------------------------------
public class FacebookHasPermissions extends FacebookMethod
{
//----------------------------------------------------------------------
  public FacebookHasPermissions(FacebookSession session, String apiKey, String permissions)
  {
    super(session, METHOD_NAME, apiKey);

    // Null or empty permissions are rejected after the base constructor's own checks.
    if (permissions == null || permissions.length() == 0)
    {
      throw new IllegalArgumentException("url cannot be null or empty");
    }

    addParameter(PARAM_PERMISSIONS, permissions);
  }

//----------------------------------------------------------------------
  public Object formatResponse(Node xml, String userData) throws FacebookException
  {
    try
    {
      boolean response = XMLUtils.extractBool(xml, TAG_RESPONSE);
      // The result is returned as the String "true" or "false", not as a Boolean, so callers must
      // compare strings.
      return response ? "true" : "false";
    }
    catch (FlipException x)
    {
      throw new FacebookException(x.toString());
    }
  }

//----------------------------------------------------------------------
  private static final String METHOD_NAME = "users.hasapppermission";
  private static final String PARAM_PERMISSIONS = "ext_perm";

  private static final String TAG_RESPONSE = "users_hasAppPermission_response";
}
