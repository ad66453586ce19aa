/*
 * Shortens a long URL through the Bit.ly v3 shorten service. shorten checks the input and builds a
 * GET query from the stored login and key, then hands it to a subclass's executeRequest, which
 * returns the parsed XML reply. The short URL is read from the response, data and url elements in
 * turn, and XML lookup failures reach the caller as IOException.
 */
package com.prividex.common.bitly;

import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import java.io.IOException;

import org.w3c.dom.Node;

//----------------------------------------------------------------------
public abstract class BitlyAgent
{
//----------------------------------------------------------------------
  public BitlyAgent(String login, String apiKey)
  {
    login_ = login;
    api_key_ = apiKey;
  }

//----------------------------------------------------------------------
  public String shorten(String url) throws IOException
  {
    // Null and empty inputs are logged and rejected before any request is built.
    if (url == null || url.length() == 0)
    {
      String message = "Invalid url: " + url;
      Logger.e(message);
      throw new IllegalArgumentException(message);
    }
    
    StringBuffer request = new StringBuffer();
    request.append(BITLY_URL);
    request.append(QUESTION);
    request.append(PARAM_LOGIN + login_ + AMPERSAND);
    request.append(PARAM_API_KEY + api_key_ + AMPERSAND);
    // Only the long URL goes through encodeValue, while login and key are appended as given. With
    // login "u" and key "k" the query becomes shorten?login=u&apiKey=k&uri=<encoded
    // url>&format=xml. Format comes last, so there is no trailing ampersand.
    request.append(PARAM_URI + encodeValue(url) + AMPERSAND);
    request.append(PARAM_FORMAT);

    try
    {
      Node xml = executeRequest(request.toString());
      Node responseNode = XMLUtils.findFirstMatchingChildNode(xml, RESPONSE_RESPONSE);
      Node shortUrlNode = XMLUtils.findFirstMatchingChildNode(responseNode, RESPONSE_DATA);
      String shortUrl = XMLUtils.extractString(shortUrlNode, RESPONSE_URL);
      Logger.i("Got shortened url from Bit.ly");
      return shortUrl;
    }
    catch (FlipException x)
    {
      Logger.e("Error getting bit.ly result", x);
      // The FlipException is rewrapped so callers only handle IOException, and its toString
      // becomes the message.
      throw new IOException(x.toString());
    }
  }

//----------------------------------------------------------------------
  protected abstract Node executeRequest(String request) throws IOException;
  public abstract String encodeValue(String value);
  
  
//----------------------------------------------------------------------
  // Bitly constants
//----------------------------------------------------------------------
  private static final String BITLY_URL = "http://api.bit.ly/v3/shorten";
  private static final String PARAM_LOGIN = "login=";
  private static final String PARAM_API_KEY = "apiKey=";
  private static final String PARAM_URI = "uri=";
  private static final String PARAM_FORMAT = "format=xml";
  private static final String RESPONSE_RESPONSE = "response";
  private static final String RESPONSE_DATA = "data";
  private static final String RESPONSE_URL = "url";

  private static final String AMPERSAND = "&";
  private static final String QUESTION = "?";
  
  
  //----------------------------------------------------------------------
  // Members
  //----------------------------------------------------------------------
  private String login_;
  private String api_key_;  
}
