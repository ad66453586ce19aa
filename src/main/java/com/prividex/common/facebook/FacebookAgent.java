/*
 * Runs one signed call against the Facebook REST API for a FacebookMethod. executeMethod turns the
 * method's parameters into name=value strings and signs them with an MD5 of the sorted strings
 * plus the session secret. It joins them into a query and passes that to the subclass's
 * executeRequest. The reply text goes to parseResult, and the resulting XML is either handed to
 * the method's formatResponse or turned into a FacebookException. Sorting, hashing, encoding,
 * transport and parsing are left to subclasses.
 */
package com.prividex.common.facebook;

import com.prividex.android.settings.FlipSettings;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

//----------------------------------------------------------------------
public abstract class FacebookAgent
{
//----------------------------------------------------------------------  
  public Object executeMethod(FacebookMethod method, String sessionSecret) throws FacebookException
  {
    String[] params = method.getParameterAsStringArray();
    String sig = generateSignature(params, sessionSecret);
    // Values go through encodeValue only when the method carries no extra data, and the signature
    // is always taken over the raw values.
    String paramString = generateRequest(params, sig, !method.hasData());
    String tmp;
    // The request is repeated while the reply contains an HTML meta page, up to three sends in
    // all. If all three come back as HTML, the third reply is still passed on to parseResult.
    int count = 0;
    do
    {
      tmp = executeRequest(method, paramString);
      Logger.i("Facebook result = " + tmp);
      if (tmp.indexOf("<HTML><HEAD><META HTTP-EQUIV") != -1)
        count++;
    } while (tmp.indexOf("<HTML><HEAD><META HTTP-EQUIV") != -1 && count < 3);

    Node xml = parseResult(tmp);

    Node errorResponseNode;
    try
    {
      // Any FlipException from this lookup, whatever its cause, sends the reply to formatResponse.
      errorResponseNode = XMLUtils.findFirstMatchingChildNode(xml, ERROR_RESPONSE);
    }
    catch (FlipException x)
    {
      // This means our request succeeded
      return method.formatResponse(xml, tmp);
    }

    try
    {
      int errorCode = XMLUtils.extractInt(errorResponseNode, ERROR_CODE);
      // The FacebookException below is thrown for code 102 too, after the settings are saved.
      if (errorCode == 102)
      {
        // The session is no longer valid, so it is replaced by an empty one in the settings
        FlipSettings.GetInstance().setFacebookSession(new FacebookSession());
        FlipSettings.GetInstance().saveSettings();
      }
      throw new FacebookException("Error from server: " + errorCode);
    }
    catch (FlipException x)
    {
      // The error code could not be read from the response
      throw new FacebookException(x);
    }
  }

//----------------------------------------------------------------------
  protected abstract Node parseResult(String result) throws FacebookException;

//----------------------------------------------------------------------
  protected abstract String executeRequest(FacebookMethod method, String paramString) throws FacebookException;

//----------------------------------------------------------------------
  private String generateSignature(String[] params, String sessionSecret) throws FacebookException
  {
    // The strings come from a Hashtable in no fixed order, so they are sorted first, then joined
    // with no separator before the secret is added. If sortArray returns ["api_key=K", "v=1.0"]
    // and the secret is S, the hashed text is "api_key=Kv=1.0S".
    params = sortArray(params);
    String tmp = "";
    for (int i = 0; i < params.length; i++)
      tmp += params[i];
    tmp += sessionSecret;
    return md5(tmp);
  }

//----------------------------------------------------------------------
  protected abstract String[] sortArray(String[] arr);
  
//----------------------------------------------------------------------
  protected abstract String md5(String str) throws FacebookException;

//----------------------------------------------------------------------
  private String generateRequest(String[] params, String sig, boolean shouldEncode)
  {
    String headerParams = "";
    for (int i = 0; i < params.length; i++)
    {
      String param = params[i];
      // Each string is split at its first '=', so "uri=a=b" keeps "a=b" as its value. Every pair
      // ends with '&' and sig= closes the string, for example "api_key=K&v=1.0&sig=abc".
      int index = param.indexOf('=');
      String name = param.substring(0, index);
      String value = param.substring(index + 1);
      if (shouldEncode)
        value = encodeValue(value);
      headerParams += name + "=" + value;
      headerParams += QUERY_SEPARATOR;
    }
    headerParams += PARAM_SIG + sig;
    return headerParams;
  }

//----------------------------------------------------------------------
  public abstract String encodeValue(String value);

//----------------------------------------------------------------------
// Facebook constants
//----------------------------------------------------------------------
  private static final String QUERY_SEPARATOR = "&";
  private static final String PARAM_SIG = "sig=";
  private static final String ERROR_RESPONSE = "error_response";
  private static final String ERROR_CODE = "error_code";

//----------------------------------------------------------------------
  public static final String APP_KEY = "YOUR_FACEBOOK_APP_KEY";
  public static final String APP_SECRET = "YOUR_FACEBOOK_APP_SECRET";
}
