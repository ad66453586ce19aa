/*
 * Runs the YouTube sign-in flow inside a WebView and then hands off to the upload details screen.
 * startYouTube opens the description screen directly when the stored session is logged in, and
 * otherwise starts this activity. onCreate clears cookies and loads the AuthSub request page, and
 * Client inspects each page start for the callback or deny address. When the callback carries a
 * token, a worker task exchanges it for a long-lived session token, fetches the user name, stores
 * the session in FlipSettings and posts back to the UI thread to finish or continue. The cancel,
 * deny and back-key paths replace the stored session with a fresh empty one and save settings, and
 * failures go through onError, which shows its dialog on the handler's thread.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.DownloadThreads;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.android.youtube.AndroidYouTubeAuthSubSession;
import com.prividex.android.youtube.AndroidYouTubeProfileAgent;
import com.prividex.android.youtube.AndroidYouTubeSessionTokenRetriever;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.WorkerTask;
import com.prividex.common.youtube.YouTubeSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Vector;

public class YouTubeAuthSubLogin extends Activity {
	private static final String AUTH_SUB_REQUEST_URL = "https://www.google.com/accounts/AuthSubRequest";
	private static final String AUTH_SUB_CALLBACK = "http://www.share-portal.example/login.aspx";
	private static final String AUTH_SUB_DENY_URL = "http://m.youtube.com/index";
	private static final String AUTH_SUB_SCOPE_URL = "http://gdata.youtube.com";
	/**
	 * Fields are filled in order: {0} is the request endpoint, {1} the URL-encoded callback, {2}
	 * the URL-encoded scope and {3} the secure flag; session=1 asks for a single-use token that
	 * can later be exchanged for a session token.
	 */
	private static final String AUTH_SUB_REQUEST_TEMPLATE = "{0}?next={1}&scope={2}&session=1&secure={3}";
	/**
	 * Matched against the lowercased callback URL, so this prefix must stay lowercase.
	 */
	private static final String AUTH_SUB_TOKEN_PREFIX = "token=";
	
	/**
	 *  Helper function for starting YouTube video upload. This starts one of the
	 *  target specific activities that implement the YouTube sharing.
	 *  
	 * @param context View activity to be used to start other activities.
	 * @param media Videos to be shared.
	 * @param requestCode Code that will be returned along with the activity result.
	 * @param logonOnly Whether the login screen should only log in without sharing afterwards.
	 * @return True if the user is logged in and the sharing screen was started, false if the login screen was started.
	 */
	public static boolean startYouTube(Context context, Vector<MediaInstance> media, int requestCode, boolean logonOnly)
	{
		boolean retval = false;

        FlipSettings settings = FlipSettings.GetInstance();
        YouTubeSession s = settings.getYouTubeSession();

        // The context must be an Activity because of the casts below. The media and sharing flags
        // are copied into both intents, so either screen receives the same videos.
        if (s.isLogged()) {
    		Intent i = new Intent(context, YouTubeDescription.class);
    		
        	IntentUtils.setIntentMedia(i,media);
    		ShareUtils.setSharingFlags(i, context);
    		((Activity)context).startActivityForResult(i, requestCode);
    		retval = true;
        } else {
    		Intent i = new Intent(context, YouTubeAuthSubLogin.class);
    		IntentUtils.setIntentMedia(i,media);
    		ShareUtils.setSharingFlags(i, context);
    		// Only the login path carries this flag, and RequestLongLivedTokenTask reads it back
    		// to choose between finishing and going on to the description screen.
    		ShareUtils.setLogonOnly(i, logonOnly);
    		((Activity)context).startActivityForResult(i, requestCode);
    		retval = false;
        }
        
        return retval;
	}
	
	/**
	 * Runs off the UI thread, either on the shared pool or on its own thread. requestStop does
	 * nothing, so once the task is started it runs to completion.
	 */
	private class RequestLongLivedTokenTask implements WorkerTask {
		private String singleUseToken;
		
		public RequestLongLivedTokenTask(String token) {
			singleUseToken = token;
		}
		
		public void requestStop() {
		}

		public void run() {
			try {
				AndroidYouTubeSessionTokenRetriever r = new AndroidYouTubeSessionTokenRetriever();
				// Both this exchange and the user-name lookup below can throw IOException, which
				// sends the task to the catch block.
				String token = r.retrieveToken(session_, singleUseToken);
				
				Logger.i("Got YouTube AuthSub long-lived session token.");
				
				// The token is set on session_ before the profile agent is built from that same
				// session object.
				session_.setToken(token);
				
				AndroidYouTubeProfileAgent agent = new AndroidYouTubeProfileAgent(session_);
				String username = agent.getUsername();
				
				session_.setUserName(username);
				
				FlipSettings settings = FlipSettings.GetInstance();
				settings.setYouTubeSession(session_);
		        
				// Finishing or starting an activity is posted through handler_, so it runs on the
				// thread that created the handler rather than on this worker.
				Runnable r2 = new Runnable() {
					public void run() {
						boolean logonOnly = ShareUtils.getLogonOnly(YouTubeAuthSubLogin.this);
						if (logonOnly) {
				     		YouTubeAuthSubLogin.this.finish();
				     	} else {
				     		// The session is now logged in, so startYouTube opens
				     		// YouTubeDescription with request code 0, and onActivityResult later
				     		// passes that screen's result back and finishes.
				     		YouTubeAuthSubLogin.startYouTube(YouTubeAuthSubLogin.this, media_, 0, false);
				     	}
					}
				};
				// The runnable is only posted here, so the settings save below may run on the
				// worker while the posted code runs on the UI thread.
				handler_.post(r2);
				
				// save settings to archive
		        FlipSettings.GetInstance().saveSettings();
			} catch (IOException e) {
				// Clears the partial session before reporting the failure; onError moves itself
				// onto the UI thread because this code runs on a worker.
				session_.setToken("");
				session_.setUserName("");
				onError(R.string.share_youtube_login_access_token, e);
			}
		}
	}
	
	class Client extends WebViewClient {

       @Override
       public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	   // There are three cases: the callback address means sign-in completed, the deny address
    	   // means the user refused, and any other page is part of the normal sign-in flow.
    	   if (url.startsWith(AUTH_SUB_CALLBACK)) {
    		   // The index is taken from the lowercased URL but applied to the original, so the
    		   // token keeps its case: a callback ending "?token=AbC&x=1" yields "AbC&x=1", which
    		   // is then cut at "&" to give "AbC".
    		   int pos = url.toLowerCase().indexOf(AUTH_SUB_TOKEN_PREFIX);
    		   if (pos != -1) {
    			   String singleUseToken = url.substring(pos+AUTH_SUB_TOKEN_PREFIX.length());
    			   pos = singleUseToken.indexOf("&"); 
    			   if (pos != -1) {
    				   singleUseToken = singleUseToken.substring(0, pos);
    			   }
    			   
    			   // Hides the callback page while the token exchange runs in the background.
    			   view.setVisibility(View.INVISIBLE);

    		       // exchange the single-use token for a long-lived session token
    		       if( DownloadThreads.pool != null ){
    		    	   // Falls back to a dedicated thread when the shared pool has not been
    		    	   // created.
    		    	   DownloadThreads.pool.queueTask(new RequestLongLivedTokenTask(singleUseToken));
    		       }else{
    		    	   Logger.e("DownloadThreads.pool is null"); 
    		    	   new Thread(new RequestLongLivedTokenTask(singleUseToken)).start(); 
    		       }
    		   } else {
		    	   // no token was found when the user completed the approval flow
		    	   setResult(ShareUtils.RESULT_SHARING_CANCELLED);
		           // With no token the caller gets the cancelled result, and the stored session is
		           // reset to an empty one and saved.
		           finish();
		           session_ = new AndroidYouTubeAuthSubSession();
		           FlipSettings settings = FlipSettings.GetInstance();
		           settings.setYouTubeSession(session_);
		           settings.saveSettings();
    		   }
       	   } else if (url.startsWith(AUTH_SUB_DENY_URL)) {
               // A refusal resets and saves the stored session, then returns RESULT_CANCELED.
               super.onPageStarted(view, url, favicon);

               session_ = new AndroidYouTubeAuthSubSession();
               FlipSettings settings = FlipSettings.GetInstance();
               settings.setYouTubeSession(session_);
               settings.saveSettings();

        	   setResult(Activity.RESULT_CANCELED);
        	   finish();
           } else {
        	   super.onPageStarted(view, url, favicon);
        	   
               // Turns the title-bar spinner on; onPageFinished and onReceivedError turn it off
               // again.
               setProgressBarIndeterminateVisibility(true);
           }
       }
	   
	   @Override
	   public void onPageFinished(WebView view, String url) {
		   super.onPageFinished(view, url);

		   setProgressBarIndeterminateVisibility(false);
	   }
       
	   @Override
	   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	       super.onReceivedError(view, errorCode, description, failingUrl);

	       Logger.e("Network error while loading page contents: \""+description+"\"");
          
		   setProgressBarIndeterminateVisibility(false);

		   // The error dialog's button ends this activity with RESULT_FAILED.
		   onError(R.string.share_youtube_login_network, null);
	   }
    }
    
    /**
     * Created during activity construction, so its looper thread is the one onError compares
     * against.
     */
    private Handler handler_ = new Handler();
    private WebView webView_;
    /**
     * Starts as the stored session and is replaced by a fresh empty session on each cancel path.
     */
    private YouTubeSession session_;
    private Vector<MediaInstance> media_;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setTitle(R.string.share_target_youtube);
      
      // Window features must be requested before setContentView, otherwise the platform throws.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      setProgressBarIndeterminate(true);
      setProgressBarIndeterminateVisibility(false);

      setContentView(R.layout.youtube_authsub_login);
      
      webView_ = (WebView) findViewById(R.id.webview);
      webView_.getSettings().setJavaScriptEnabled(true);
      webView_.setWebViewClient(new Client());
      webView_.getSettings().setSaveFormData(false);
      webView_.getSettings().setSavePassword(false);
      
      FlipSettings settings = FlipSettings.GetInstance();
      session_ = settings.getYouTubeSession();
      
      media_ = IntentUtils.getIntentMedia(this.getIntent());
      
      // On recreation the WebView history is restored instead of reloaded, so the sign-in page is
      // not restarted.
      if (savedInstanceState != null) {
    	  webView_.restoreState(savedInstanceState);
      } else { 
	       // delete any saved cookies from the previous invocation
      		CookieManager cookieMgr = CookieManager.getInstance();
      		// Cookies stay enabled, so the sign-in pages can still set them after the old cookies
      		// are cleared.
      		cookieMgr.setAcceptCookie(true);
      		cookieMgr.removeAllCookie();
      		
      		setProgressBarIndeterminateVisibility(true);
      		
	        // retrieve a single-use token
	        retrieveSingleUseToken();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Back clears and saves the stored session, then the key goes on to default handling;
        // other keys pass through unchanged.
        boolean isCanceled = keyCode == KeyEvent.KEYCODE_BACK; 
        if (isCanceled) { 
           session_ = new AndroidYouTubeAuthSubSession();
           FlipSettings settings = FlipSettings.GetInstance();
           settings.setYouTubeSession(session_);
           settings.saveSettings();
        } 
 
        return super.onKeyDown(keyCode,event);
    } 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The description screen's result is forwarded unchanged to the caller, and this screen
		// closes.
		setResult(resultCode);
		finish();
		return;
	}

	private void retrieveSingleUseToken() {
        try {
        	// send authentication request 
    		Object[] param = new Object[4];
    		param[0] = AUTH_SUB_REQUEST_URL;
    		param[1] = URLEncoder.encode(AUTH_SUB_CALLBACK, "UTF-8");
    		param[2] = URLEncoder.encode(AUTH_SUB_SCOPE_URL, "UTF-8");
    		// The callback and scope are URL-encoded so their ":" and "/" do not break the query
    		// string; the template has no quotes, so MessageFormat inserts these strings as they
    		// are.
    		param[3] = "0";
    		String urlToLoad = MessageFormat.format(AUTH_SUB_REQUEST_TEMPLATE, param);
    		
    		webView_.loadUrl(urlToLoad);
            webView_.requestFocus();
		} catch (UnsupportedEncodingException e) {
		}
	}

	private void onError(final int resId, final Exception ex) {
		// When called from a worker, the call re-posts itself to the handler's thread and returns;
		// the reposted call then passes this check.
		if (Thread.currentThread() != handler_.getLooper().getThread()) {
			handler_.post(new Runnable() {
				public void run() {
					onError(resId, ex);
				}
			});
			return;
		}

		String msg = getResources().getString(resId);
		
		if (ex != null) {
			Logger.e(msg,ex);
		} else {
			Logger.e(msg);
		}
		
		// The OK button sets RESULT_FAILED and closes the login screen.
		AlertDialog dialog = new FlipAlertDialog(this);
		dialog.setTitle(R.string.title_youtube);
		dialog.setMessage(msg);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setButton(getResources().getString(R.string.share_youtube_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				YouTubeAuthSubLogin.this.setResult(ShareUtils.RESULT_FAILED);
				YouTubeAuthSubLogin.this.finish();
			}
		});

		dialog.show();
	}
}
