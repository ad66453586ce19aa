/*
 * Builds the links.post call, sending a url and comment with the session parameters, and returns
 * the text of the links_post_response element.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

//----------------------------------------------------------------------
public class FacebookLinksPost extends FacebookMethod
{
//----------------------------------------------------------------------
  public FacebookLinksPost(FacebookSession session, String apiKey, String url, String comment)
  {
    super(session, METHOD_NAME, apiKey);

    if (url == null || url.length() == 0)
    {
      throw new IllegalArgumentException("url cannot be null or empty");
    }
    // The url must be non-empty, but the comment only non-null, so an empty comment is accepted.
    if (comment == null)
    {
      throw new IllegalArgumentException("comment cannot be null");
    }

    // Both values are stored raw, and FacebookAgent encodes them when the request is built unless
    // data is attached.
    addParameter(PARAM_URL, url);
    addParameter(PARAM_COMMENT, comment);
  }

//----------------------------------------------------------------------
  public Object formatResponse(Node xml, String userData) throws FacebookException
  {
    try
    {
      // A missing element becomes a FacebookException carrying the lookup error's text.
      String response = XMLUtils.extractString(xml, TAG_RESPONSE);
      return response;
    }
    catch (FlipException x)
    {
      throw new FacebookException(x.toString());
    }
  }

//----------------------------------------------------------------------
  private static final String METHOD_NAME = "links.post";
  private static final String PARAM_URL = "url";
  private static final String PARAM_COMMENT = "comment";

  private static final String TAG_RESPONSE = "links_post_response";
}
