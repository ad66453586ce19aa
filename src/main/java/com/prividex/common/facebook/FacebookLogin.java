/*
 * Drives a Facebook login inside an Android web view. The constructor clears every stored cookie
 * and keeps the login page url, API key, app secret and permission list. The get...Url methods
 * build the pages to load, and onNewPage is called on each page change to decide the outcome.
 * Reaching the success page either parses a session from the url or, once a session exists, checks
 * its permissions through FacebookUtils. A good session is stored and saved in FlipSettings.
 * session_ is shared by parserLogin, getPermissionsUrl and onNewPage.
 */
package com.prividex.common.facebook;

import android.webkit.CookieManager;

import com.prividex.android.settings.FlipSettings;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.StringUtils;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

// ---------------------------------------------------------------------------
/**
 * Builds the Facebook login urls and handles the pages shown while the user
 * logs in to Facebook.
 */
// ---------------------------------------------------------------------------
public abstract class FacebookLogin
{
// ---------------------------------------------------------------------------
  public static final int RESULT_SUCCESS_PERMISSIONS = 4;
  public static final int RESULT_UNKNOWN = 3;
  public static final int RESULT_ERROR = 2;
  public static final int RESULT_CANCEL = 1;
  public static final int RESULT_SUCCESS = 0;
  public static final String ACCESS_TOKEN_URL = "https://graph.facebook.com/oauth/access_token";
  public static final String MOBILE_LOGIN_URL = "http://m.facebook.com/tos.php"; // version of Facebook connect for cellphones without touch capability.
  public static final String MOBILE_PERMISSIONS_URL = "http://www.facebook.com/connect/prompt_permissions.php";
  public static final String TOUCH_LOGIN_URL = "http://www.facebook.com/login.php"; // version of Facebook connect for touch-enabled cellphones.
  public static final String TOUCH_AUTHORIZE_URL = "https://graph.facebook.com/oauth/authorize";

  protected static final String REQ_PERMS = "req_perms=";
// ---------------------------------------------------------------------------
  public FacebookLogin(String url, String apiKey, String appSecret, String permissions)
  {
    // All four values must be non-empty. url is not checked here against the two login urls, so
    // any other value fails only when getLoginUrl or getPermissionsUrl is called.
    if (url == null || url.length() == 0)
      throw new IllegalArgumentException("url cannot be null or empty");

    if (apiKey == null || apiKey.length() == 0)
      throw new IllegalArgumentException("apiKey cannot be null or empty");

    if (appSecret == null || appSecret.length() == 0)
      throw new IllegalArgumentException("appSecret cannot be null or empty");

    if (permissions == null || permissions.length() == 0)
      throw new IllegalArgumentException("permissions cannot be null or empty");

    // Every cookie in the shared web cookie store is removed, so the login pages load with no
    // cookies from an earlier visit.
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
    Logger.i("removed all cookies");
    
    url_ = url;
    apiKey_ = apiKey;
    appSecret_ = appSecret;
    permissions_ = permissions;
  }

// ---------------------------------------------------------------------------
  public String getLoginUrl()
  {
    // With the touch login url and key K the result is login.php?api_key=K&v=1.0&next=<success
    // url>&cancel=<failure
    // url>&req_perms=share_item,video_upload,photo_upload,publish_stream&return_session=true&fbconnect=1&connect_display=touch&display=touch.
    // The next and cancel urls are inserted without encoding, and the permissions requested are
    // the fixed list, not permissions_.
    String url = url_;
    url += QUERY_START + FB_API_KEY + apiKey_;
    url += QUERY_SEPARATOR + FB_VERSION;
    url += QUERY_SEPARATOR + FB_NEXT + FB_CONNECT_URL;
    url += QUERY_SEPARATOR + FB_CANCEL + FB_CANCEL_URL;
    url += QUERY_SEPARATOR + REQ_PERMS + "share_item,video_upload,photo_upload,publish_stream";
    url += QUERY_SEPARATOR + RETURN_SESSION_TRUE;
    // The display suffix follows url_, which must equal one of the two login constants exactly.
    if (MOBILE_LOGIN_URL.equals(url_))
      url += QUERY_SEPARATOR + FB_WAP_DISPLAY;
    else if (TOUCH_LOGIN_URL.equals(url_))
      url += QUERY_SEPARATOR + FB_TOUCH_CONNECT + QUERY_SEPARATOR + FB_TOUCH_DISPLAY;
    else
      throw new IllegalStateException("Member url_ is not valid, check constructor.");
    return url;
  }

// ---------------------------------------------------------------------------
  public String getAuthorizeUrl()
  {
    String url = TOUCH_AUTHORIZE_URL;
    url += QUERY_START + FB_CLIENT_ID + apiKey_;
    url += QUERY_SEPARATOR + FB_CLIENT_CRED;
    url += QUERY_SEPARATOR + FB_REDIRECT + FB_AUTHORIZE_CONNECT_URL;
    url += QUERY_SEPARATOR + REQ_PERMS + "share_item,video_upload,photo_upload,publish_stream";
    url += QUERY_SEPARATOR + FB_TOUCH_CONNECT;
    url += QUERY_SEPARATOR + FB_TOUCH_DISPLAY;
    return url;
  }

// ---------------------------------------------------------------------------
  public String getAccessTokenUrl(String code)
  {
    String url = ACCESS_TOKEN_URL;
    url += QUERY_START + FB_CLIENT_ID + apiKey_;
    url += QUERY_SEPARATOR + FB_CLIENT_CRED;
    // The app secret and the code are appended as given, without encoding.
    url += QUERY_SEPARATOR + FB_CLIENT_SECRET + appSecret_;
    url += QUERY_SEPARATOR + FB_CODE + code;
    // redirect_uri matches the one sent by getAuthorizeUrl, as the OAuth code exchange requires.
    url += QUERY_SEPARATOR + FB_REDIRECT + FB_AUTHORIZE_CONNECT_URL;
    return url;
  }

// ---------------------------------------------------------------------------
  public String getPermissionsUrl(FacebookAgent agent)
  {
    String url = MOBILE_PERMISSIONS_URL;
    url += QUERY_START + FB_API_KEY + apiKey_;
    url += QUERY_SEPARATOR + FB_VERSION;
    url += QUERY_SEPARATOR + FB_NEXT + FB_CONNECT_URL;
    url += QUERY_SEPARATOR + FB_CANCEL + FB_CANCEL_URL;
    // Unlike getLoginUrl, the permissions asked for here are permissions_, sent as ext_perm.
    url += QUERY_SEPARATOR + FB_PERMISSION + permissions_;
    if (MOBILE_LOGIN_URL.equals(url_))
      url += QUERY_SEPARATOR + FB_WAP_DISPLAY;
    else if (TOUCH_LOGIN_URL.equals(url_))
      url += QUERY_SEPARATOR + FB_TOUCH_CONNECT + QUERY_SEPARATOR + FB_TOUCH_DISPLAY;
    else
      throw new IllegalStateException("Member url_ is not valid, check constructor.");
    // When present, the session is serialized to JSON and encoded with the agent's encodeValue.
    if (null != session_)
    {
      try
      {
        String session = session_.toJSON();
        session = agent.encodeValue(session);
        url += QUERY_SEPARATOR + FB_SESSION + session;
      }
      catch (FlipException x)
      {
        // The session is left out of the url if it cannot be serialized
      }
    }
    return url;
  }

// ---------------------------------------------------------------------------
  /**
   * Call this method when the web page has changed. The newUrl parameter
   * contains the new url.
   * 
   * @param newUrl
   *          The new url of the web page.
   * @param agent
   *         The FacebookAgent which called this method.
   * @return One of the result codes
   */
  public int onNewPage(String newUrl, FacebookAgent agent)
  {
    // Starts as RESULT_ERROR, which is what remains when the success page is reached but parsing
    // or the permission check fails.
    int result = RESULT_ERROR;
    Logger.i("newUrl = " + newUrl);
    // Both urls are lower-cased so the prefix match ignores case, which means newUrl must not be
    // null.
    if (newUrl.toLowerCase().startsWith(FB_CONNECT_URL.toLowerCase()))
    {
      // The first arrival parses the session out of the decoded url. Later arrivals, with session_
      // already set, only check permissions.
      if (null == session_)
      {
        String url = decodeUrl(newUrl);
        // parserLogin sets session_ as soon as it finds the session text, even if the JSON then
        // fails. A failed parse therefore still sends the next arrival down the permissions
        // branch.
        if (parserLogin(url))
        {
          // The requested permissions are recorded on the session before it is stored and saved to
          // the settings.
          session_.setPermissions(permissions_);
          FlipSettings.GetInstance().setFacebookSession(session_);
          FlipSettings.GetInstance().saveSettings();
          result = RESULT_SUCCESS;
        }
      }
      else
      {
        // We have a session here. We need to check for the validity of the permissions.
        if (FacebookUtils.hasPermissions(session_, agent, permissions_))
        {
          session_.setPermissions(permissions_);
          FlipSettings.GetInstance().setFacebookSession(session_);
          FlipSettings.GetInstance().saveSettings();
          result = RESULT_SUCCESS;
        }
      }
    }
    else if (newUrl.toLowerCase().startsWith(FB_CANCEL_URL.toLowerCase()))
    {
      result = RESULT_CANCEL;
    }
    else
    {
      // Pages matching neither prefix give RESULT_UNKNOWN and leave session_ untouched.
      result = RESULT_UNKNOWN;
    }
    return result;
  }

// ---------------------------------------------------------------------------
  public FacebookSession getSession()
  {
    return session_;
  }

// ---------------------------------------------------------------------------
  public void setSession(FacebookSession session)
  {
    session_ = session;
  }

// ---------------------------------------------------------------------------
  public String getPermissions()
  {
    return permissions_;
  }

// ---------------------------------------------------------------------------
  protected String parseResult(String url)
  {
    Logger.i("query = " + url);
    String accessToken;
    // Expects only the query or body text, because a full url's first token would be
    // "...?access_token=..." and its key would not match. For "access_token=abc&expires=5" the
    // loop returns "abc" on the first token. Tokens without '=' are skipped, and when no
    // access_token key is found a RuntimeException is thrown.
    Vector params = StringUtils.tokenize(url, '&');      
    for (int i=0;i<params.size();i++)
    {
      String param = (String)params.elementAt(i);
      int index = param.indexOf('=');
      if (index != -1)
      {
        String key = param.substring(0, index);
        String val = param.substring(index + 1);
   
        if (key.equalsIgnoreCase(AUTH_TOKEN))
        {
          accessToken = val;
          return accessToken;
        }
      } 
    }
    throw new RuntimeException("Invalid response from Facebook server");
  }

// ---------------------------------------------------------------------------
  protected boolean parserLogin(String url)
  {
    boolean result = false;
    String sessionKey = "session";
    // The first occurrence of "session" anywhere in the url is taken, and the JSON is read from
    // one character past it, skipping the '=' of session=. For
    // session={"session_key":"a","uid":"1","expires":"5"} the key and uid are set and expires is
    // ignored.
    int index = url.indexOf(sessionKey);
    if (index != -1)
    {
      // A fresh session replaces any earlier one before parsing. A JSON failure leaves session_
      // empty or partly filled, and the method returns false.
      session_ = new FacebookSession();
      String json = url.substring(index + sessionKey.length() + 1);

      try
      {
        JSONObject obj = new JSONObject(json);
        Iterator itr = obj.keys();
        while (itr.hasNext())
        {
          String key = (String)itr.next();
          String val = obj.getString(key);

          // Keys are matched without regard to case, and any other key is skipped.
          if (FB_RESULT_SESSION_KEY.equalsIgnoreCase(key))
            session_.setSessionKey(val);
          else if (FB_RESULT_UID.equalsIgnoreCase(key))
            session_.setUid(val);
          else if (FB_RESULT_SECRET.equalsIgnoreCase(key))
            session_.setSecret(val);
          else if (FB_RESULT_SIG.equalsIgnoreCase(key))
            session_.setSig(val);
        }
        result = true;
      }
      catch (JSONException e)
      {
        Logger.e("Could not parse login screen", e);
      }
    }
    return result;
  }

// ---------------------------------------------------------------------------
  protected abstract String decodeUrl(String url);

//---------------------------------------------------------------------------
// Facebook connect constants
//---------------------------------------------------------------------------
  private static final String FB_AUTHORIZE_CONNECT_URL = "fbconnect://success";
  /**
   * onNewPage treats any url starting with this, in any case, as a successful login. It is also
   * sent as next= to the login and permissions pages.
   */
  private static final String FB_CONNECT_URL = "http://www.facebook.com/connect/login_success.html";
  private static final String FB_CANCEL_URL = "http://www.facebook.com/connect/login_failure.html";
  private static final String FB_TOUCH_CONNECT = "fbconnect=1";

  private static final String FB_API_KEY = "api_key=";
  private static final String FB_VERSION = "v=1.0";
  private static final String FB_NEXT = "next=";
  private static final String FB_CANCEL = "cancel=";
  private static final String FB_PERMISSION = "ext_perm=";
  private static final String FB_REDIRECT = "redirect_uri=";
  private static final String FB_CLIENT_ID = "client_id=";
  private static final String FB_CLIENT_SECRET = "client_secret=";
  private static final String FB_CODE = "code=";
  private static final String FB_SESSION = "session=";
  private static final String FB_CLIENT_CRED = "type=client_cred";
  protected static final String RETURN_SESSION_TRUE = "return_session=true";
  /**
   * Contains its own '&' characters, so it adds three query parameters at once.
   */
  private static final String FB_WAP_DISPLAY = "display=wap&WAP_CSS_BORDER=1&WAP_CSS_XTREME=0";
  private static final String FB_TOUCH_DISPLAY = "connect_display=touch&display=touch";

// ---------------------------------------------------------------------------
  protected static final String FB_RESULT_SESSION_KEY = "session_key";
  protected static final String FB_RESULT_UID = "uid";
  protected static final String FB_RESULT_SECRET = "secret";
  
// ---------------------------------------------------------------------------
  protected static final String FB_RESULT_EXPIRES = "expires";
  protected static final String FB_RESULT_SIG = "sig";
  private static final String QUERY_SEPARATOR = "&";
  private static final String QUERY_START = "?";
  private static final String AUTH_TOKEN = "access_token";
  private static final String AUTH_CODE = "code";

// ---------------------------------------------------------------------------
// Members
// ---------------------------------------------------------------------------
  private String url_;
  private String apiKey_;
  private String appSecret_;
  private String permissions_;
  /**
   * Set by parserLogin or setSession. Null means no login has been parsed yet, which makes
   * onNewPage parse the url rather than check permissions.
   */
  private FacebookSession session_ = null;
}
