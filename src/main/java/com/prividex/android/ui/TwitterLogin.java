/*
 * Runs Twitter's OAuth login inside a WebView and stores the result in the shared settings
 * session. onCreate clears cookies and queues RequestTokenTask, which fetches a request token and
 * loads the authorization page. Client watches page loads for the callback redirect and either
 * hands the verifier to AccessTokenTask or cancels. AccessTokenTask exchanges the verifier for an
 * access token, looks up the user name, saves the session and then closes or continues to posting
 * through startTwitter. The worker tasks and the UI share session_, provider_ and handler_, and
 * every failure goes through onError.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prividex.android.twitter.AndroidTwitterAgent;
import com.prividex.android.twitter.AndroidTwitterSession;
import com.prividex.android.utils.DownloadThreads;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.twitter.TwitterException;
import com.prividex.common.twitter.TwitterSession;
import com.prividex.common.twitter.TwitterVerifyCredentials;
import com.prividex.common.utils.WorkerTask;

import java.io.IOException;
import java.util.Vector;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

public class TwitterLogin extends Activity {

  /**
   * Searched for in the lowercased page URL, so the key matches whatever its case. The verifier is
   * the text after it, up to the next ampersand.
   */
  private static final String OAUTH_VERIFIER = "oauth_verifier=";
  private static final String OAUTH_REQUEST = "https://api.twitter.com/oauth/request_token";
  private static final String OAUTH_ACCESS = "https://api.twitter.com/oauth/access_token";
  private static final String OAUTH_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
  /**
   * Address Twitter redirects to after the user approves or denies. Client reads the outcome from
   * any page load that starts with it.
   */
  private static final String OAUTH_CALLBACK = "http://www.app-callback.example/en-ca/support";

  private WebView webView_;
  /**
   * One provider instance serves both token steps of a login: RequestTokenTask fetches the request
   * token with it and AccessTokenTask fetches the access token.
   */
  private OAuthProvider provider_ = new CommonsHttpOAuthProvider(
          OAUTH_REQUEST,
          OAUTH_ACCESS,
          OAUTH_AUTHORIZE
  );
  /**
   * Created with the activity, so it posts to the UI thread. The worker tasks use it to reach the
   * WebView and dialogs.
   */
  private Handler handler_ = new Handler();

  /**
   * Read from the shared settings in onCreate. Its consumer carries the OAuth tokens from the
   * request step to the access step.
   */
  private AndroidTwitterSession session_;
  private Vector<MediaInstance> media_;

  /**
   * Opens the post screen directly when the stored session is logged in, and returns true.
   * Otherwise it opens this login screen with the logonOnly flag and returns false. context must
   * be an Activity, because both branches cast it in order to start a screen for a result under
   * the given request code.
   */
  public static boolean startTwitter (final Context context, final Vector<MediaInstance> media, final int request, final boolean logonOnly) {
    boolean ret = false;
    TwitterSession session = com.prividex.android.settings.FlipSettings.GetInstance().getTwitterSession();
    if (session.isLogged()) {
      Intent intent = new Intent(context, TwitterPost.class);
      IntentUtils.setIntentMedia(intent, media);
      ShareUtils.setSharingFlags(intent, context);
      ((Activity)context).startActivityForResult(intent, request);
      ret = true;
    } else {
      Intent intent = new Intent(context, TwitterLogin.class);
      IntentUtils.setIntentMedia(intent, media);
      ShareUtils.setSharingFlags(intent, context);
      ShareUtils.setLogonOnly(intent, logonOnly);
      ((Activity)context).startActivityForResult(intent, request);
    }
    return ret;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.share_target_twitter);

    // Window features must be requested before setContentView, so this step has to come first.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setProgressBarIndeterminate(true);
    setProgressBarIndeterminateVisibility(false);

    setContentView(R.layout.twitter_login);

    webView_ = (WebView) findViewById(R.id.webview);
    // JavaScript is on for the authorization page. Form data and password saving are off, so the
    // WebView does not keep the Twitter credentials the user types.
    webView_.getSettings().setJavaScriptEnabled(true);
    webView_.setWebViewClient(new Client());
    webView_.getSettings().setSaveFormData(false);
    webView_.getSettings().setSavePassword(false);
    session_ = (AndroidTwitterSession)com.prividex.android.settings.FlipSettings.GetInstance().getTwitterSession();
    media_ = IntentUtils.getIntentMedia(getIntent());

    // After a restart the WebView resumes its saved page and no new token is requested. Only a
    // fresh start clears cookies and begins the OAuth flow.
    if (savedInstanceState != null) {
      webView_.restoreState(savedInstanceState);
    } else {
      CookieManager cookieMgr = CookieManager.getInstance();
      cookieMgr.setAcceptCookie(true);
      // Removing all cookies makes the authorization page ask for a login instead of reusing an
      // earlier Twitter web session.
      cookieMgr.removeAllCookie();
      setProgressBarIndeterminateVisibility(true);
      // The token request is network I/O. If the pool is missing it runs on its own thread.
      if (DownloadThreads.pool != null) {
        DownloadThreads.pool.queueTask(new RequestTokenTask());
      } else {
        Logger.e("DownloadThreads.pool is null");
        new Thread(new RequestTokenTask()).start();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Paired with restoreState in onCreate.
    webView_.saveState(outState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
    {
      // Back discards the session by storing a fresh empty one, which also drops any request token
      // held in its consumer. The default key handling still runs afterwards.
      session_ = new AndroidTwitterSession();
      com.prividex.android.settings.FlipSettings.GetInstance().setTwitterSession(session_);
      com.prividex.android.settings.FlipSettings.GetInstance().saveSettings();
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Screens started from here are opened through startTwitter. Whatever result code they return
    // is passed straight to this screen's caller before this screen closes.
    setResult (resultCode);
    finish();
  }

  /**
   * Drives the progress indicator for ordinary pages and turns the callback redirect into either
   * the access token step or a cancellation.
   */
  class Client extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (url.startsWith(OAUTH_CALLBACK)) {
        // Example: for a callback whose query is oauth_token=a&oauth_verifier=XYZ&x=1, the
        // substring after the key is "XYZ&x=1", and cutting at the ampersand leaves "XYZ".
        int pos = url.toLowerCase().indexOf(OAUTH_VERIFIER);
        if (pos != -1) {
          String verifier = url.substring(pos + OAUTH_VERIFIER.length());
          pos = verifier.indexOf("&");
          if (pos != -1)
            verifier = verifier.substring(0, pos);

          Logger.i("Twitter:onPageStarted got verifier code");

          // Hiding the view keeps the callback page out of sight while the access token is fetched
          // in the background.
          view.setVisibility(View.INVISIBLE);

          // Uses the same pool-or-thread fallback as the token request in onCreate, because the
          // exchange is network I/O.
          if (DownloadThreads.pool != null) {
            DownloadThreads.pool.queueTask(new AccessTokenTask(verifier));
          } else {
            Logger.e("DownloadThreads.pool is null");
            new Thread(new AccessTokenTask(verifier)).start();
          }

        } else {
          // A callback without a verifier is taken as a denied authorization. RESULT_SHARING_CANCELLED
          // tells the caller apart from RESULT_FAILED, which is used for error dialogs.
          setResult(ShareUtils.RESULT_SHARING_CANCELLED);
          finish();
          // finish() does not stop this method, so the session is still reset and saved after it.
          session_ = new AndroidTwitterSession();
          com.prividex.android.settings.FlipSettings.GetInstance().setTwitterSession(session_);
          com.prividex.android.settings.FlipSettings.GetInstance().saveSettings();
        }
      } else {
        super.onPageStarted(view, url, favicon);
        // For any other page the indicator stays on until onPageFinished hides it.
        setProgressBarIndeterminateVisibility(true);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onReceivedError(WebView view,
                                int errorCode,
                                String description,
                                String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Logger.e("Network error while loading page contents: \"" + description + "\"");
        setProgressBarIndeterminateVisibility(false);
      // Any load error ends in the error dialog and therefore in RESULT_FAILED.
      onError(R.string.share_twitter_login_network, null);
    }
  }

  /**
   * Runs off the UI thread. Signpost's retrieveRequestToken fetches a request token, stores it in
   * the session's consumer and returns the authorization URL that carries it.
   */
  private class RequestTokenTask implements WorkerTask
  {
    public void requestStop ()
    {
    }

    public void run ()
    {
      try {

        String url = provider_.retrieveRequestToken(session_.getConsumer(), OAUTH_CALLBACK);

        if (url != null && url.length() != 0) {
          Logger.i("Got OAuth request token from Twitter.com");
          // WebView calls must be made on the UI thread, so loading the page is posted to
          // handler_.
          Runnable r = new Runnable() {
            public void run() {
              webView_.loadUrl(url);
              webView_.requestFocus();
            }
          };
          handler_.post(r);
        } else {
          Logger.e("Could not obtain login url from twitter OAuth.");
          // A null or empty URL is reported the same way as an OAuth failure.
          onError(R.string.share_twitter_login_request_token, null);
        }

      } catch (OAuthException e) {
        onError(R.string.share_twitter_login_request_token, e);
      }
    }
  }

  /**
   * Completes the login from the verifier that Client extracted from the callback.
   */
  private class AccessTokenTask implements WorkerTask {

    private String verifier_;

    public AccessTokenTask (final String verifier) {
      verifier_ = verifier;
    }

    public void requestStop() {
    }

    public void run() {
      try {
        OAuthConsumer consumer = TwitterLogin.this.session_.getConsumer();

        // Uses the request token that RequestTokenTask left in the same consumer. On success the
        // consumer holds the access token and secret read below.
        TwitterLogin.this.provider_.retrieveAccessToken(consumer, verifier_);

        String token = consumer.getToken();
        String secret = consumer.getTokenSecret();

        final AndroidTwitterAgent agent = new AndroidTwitterAgent(TwitterLogin.this.session_);
        TwitterVerifyCredentials tvc = new TwitterVerifyCredentials();

        // The agent is built on the same session. Its result is cast to the user name, so a
        // non-string result ends in the ClassCastException handler.
        String username = (String)agent.execute(tvc);

        Logger.i("Got OAuth access token from Twitter.com");
        session_.setUserName(username);
        session_.setTokenWithSecret(token, secret);
        com.prividex.android.settings.FlipSettings.GetInstance().setTwitterSession(session_);

        Runnable r = new Runnable() {
          public void run() {
            // A logon-only request ends here. Otherwise startTwitter is called with request code
            // 0; it checks the stored session again to pick the next screen, and that screen's
            // result comes back through onActivityResult.
            boolean logonOnly = ShareUtils.getLogonOnly(TwitterLogin.this);
            if (logonOnly == true) {
              // nothing more to do
              finish();
            } else {
              // proceed with the post
              startTwitter(TwitterLogin.this, media_, 0, false);
            }
          }
        };
        handler_.post(r);

        // Persisting runs here on the worker thread, after the continuation has been posted.
        com.prividex.android.settings.FlipSettings.GetInstance().saveSettings();
      }
      catch (OAuthException e) {
        // All four failure types show the same network message.
        onError(R.string.share_twitter_login_network, e);
      }
      catch (IOException e) {
        onError(R.string.share_twitter_login_network, e);
      }
      catch (TwitterException e) {
        onError(R.string.share_twitter_login_network, e);
      }
      catch (ClassCastException e) {
        onError(R.string.share_twitter_login_network, e);
      }
    }
  }

  /**
   * May be called from any thread. Off the UI thread it reposts itself through handler_, so the
   * dialog is always built on the UI thread. It logs the exception when one is given.
   */
  private void onError (final int resId, final Exception ex) {
    if (Thread.currentThread() != handler_.getLooper().getThread())
    {
      handler_.post(new Runnable () {
        public void run () {
          onError(resId, ex);
        }
      });
    }
    else
    {
      final String message = getResources ().getString(resId);
      if (ex != null)
        Logger.e(message, ex);
      else
        Logger.e(message);

      AlertDialog dialog = new FlipAlertDialog(this);
      dialog.setTitle(R.string.title_twitter_share);
      dialog.setMessage(message);
      dialog.setIcon(android.R.drawable.ic_dialog_alert);

      dialog.setButton(this.getResources().getString(R.string.share_twitter_ok),
              new DialogInterface.OnClickListener() {
                // Confirming the error drops any partly filled session and returns RESULT_FAILED to the
                // caller.
                public void onClick(DialogInterface dialog, int whichButton) {
                  com.prividex.android.settings.FlipSettings.GetInstance().setTwitterSession(new AndroidTwitterSession());
                  com.prividex.android.settings.FlipSettings.GetInstance().saveSettings();
                  setResult(ShareUtils.RESULT_FAILED);
                  finish();
                }
              });
      dialog.show();
    }
  }
}
