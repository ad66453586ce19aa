package com.prividex.common.facebook;

import com.prividex.common.utils.OnUploadProgressListener;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

//----------------------------------------------------------------------
/**
 * This class represents a method call to Facebook. Using the
 * operations provided by this class, one may construct a method call object
 * with all the necessary parameters to call to Facebook. Subclasses may
 * override formatResponse to return the actual useful Java object for the
 * method.
 */
//----------------------------------------------------------------------
public class FacebookMethod
{
//----------------------------------------------------------------------
  public class Data
  {
    public boolean image_;
    public String filename_ = null;
    public OnUploadProgressListener listener_ = null;
  }

//----------------------------------------------------------------------
  /**
   * Constructs a new method call.
   * 
   * @param session
   * @param method
   * @param apiKey
   */
//----------------------------------------------------------------------
  public FacebookMethod(FacebookSession session, String method, String apiKey)
  {
    // Every call starts with api_key, method, optional session_key and uid, v, format and call_id.
    if (method == null || method.length() == 0)
      throw new IllegalArgumentException("Method cannot be null or empty");

    if (apiKey == null || apiKey.length() == 0)
      throw new IllegalArgumentException("API_KEY cannot be null or empty");

    addParameter(PARAM_API_KEY, apiKey);
    addParameter(PARAM_METHOD, method);
    if (session != null)
    {
      addParameter(PARAM_SESSION_KEY, session.getSessionKey());
      addParameter(PARAM_UID, session.getUid());
    }
    addParameter(PARAM_VERSION, FB_VERSION);
    addParameter(PARAM_FORMAT, MY_FORMAT);
    // call_id is the current time in milliseconds, so two methods built within the same
    // millisecond share it.
    String id = String.valueOf(new Date().getTime());
    addParameter(PARAM_CALL_ID, id);
  }

//----------------------------------------------------------------------
  public String getBaseUrl()
  {
    return FACEBOOK_URL;
  }

//----------------------------------------------------------------------
  public String getMethod()
  {
    // Returns null only if the method parameter was removed from the shared table.
    String method = (String)params_.get(PARAM_METHOD);
    return method;
  }

//----------------------------------------------------------------------
  /**
   * Sets additional post data.
   * 
   * @param data
   */
//----------------------------------------------------------------------
  public void setData(Data data)
  {
    data_ = data;
  }

//----------------------------------------------------------------------
  public boolean hasData()
  {
    // A method with data is sent with its values left unencoded by FacebookAgent.
    return data_ != null;
  }

//----------------------------------------------------------------------
  public Data getData()
  {
    return data_;
  }

//----------------------------------------------------------------------
  /**
   * Adds the parameter with name and value to the REST call. The parameters
   * are used in computing the MD5 sum of all the parameters.
   * 
   * @param name
   * @param value
   */
//----------------------------------------------------------------------
  public void addParameter(String name, String value)
  {
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("name cannot be null or empty");
    if (value == null)
      throw new IllegalArgumentException("value cannot be null");
    // Hashtable.contains checks values, not keys, so a repeated name replaces the earlier value
    // unless that name also occurs as a value.
    if (params_.contains(name))
      throw new IllegalStateException("Parameter " + name + " already exists");
    params_.put(name, value);
  }

//----------------------------------------------------------------------
  public Hashtable getParameters()
  {
    // The live table is returned; changes to it affect the signature and the request.
    return params_;
  }

//----------------------------------------------------------------------
  /**
   * Returns all the parameters of the REST call in the following form:<br>
   * 
   * <pre>
   * [
   *    "param1=value1",
   *    "param2=vlaue2",
   *    ...
   * ]
   * </pre>
   * 
   */
//----------------------------------------------------------------------
  String[] getParameterAsStringArray()
  {
    // Order follows Hashtable enumeration, which is not insertion order; the signature sorts its
    // own copy.
    String[] result = new String[params_.size()];
    String name, value;
    int index = 0;
    for (Enumeration itr = params_.keys(); itr.hasMoreElements();)
    {
      name = (String)itr.nextElement();
      value = (String)params_.get(name);
      result[index++] = name + "=" + value;
    }
    return result;
  }

//----------------------------------------------------------------------
  /**
   * When the method call is done, the FacebookAgent will call this
   * method to format and obtain the object to report back.
   * 
   * @param xml
   *          The XML obtained from the call
   * @param xmlString
   *          The XML returned as a string
   * @return The java object of the return parameter. This can be NULL.
   */
//----------------------------------------------------------------------
  public Object formatResponse(Node xml, String xmlString) throws FacebookException
  {
    // By default the raw XML text is the result.
    return xmlString;
  }

//----------------------------------------------------------------------
// Facebook constants
//----------------------------------------------------------------------
  protected static final String FB_VERSION = "1.0";
  protected static final String MY_FORMAT = "XML";

//----------------------------------------------------------------------
  protected static final String PARAM_API_KEY = "api_key";
  protected static final String PARAM_METHOD = "method";
  protected static final String PARAM_SESSION_KEY = "session_key";
  protected static final String PARAM_CALL_ID = "call_id";
  protected static final String PARAM_FORMAT = "format";
  protected static final String PARAM_VERSION = "v";
  protected static final String SEPARATOR = "=";
  protected static final String ACCESS_TOKEN = "access_token";

  protected static final String FACEBOOK_URL = "http://api.facebook.com/restserver.php";
  protected static final String PARAM_UID = "uid";
  
// ---------------------------------------------------------------------------
// Members
// ---------------------------------------------------------------------------
  protected Hashtable params_ = new Hashtable();
  /**
   * Stays null unless setData is called.
   */
  protected Data data_ = null;
}
