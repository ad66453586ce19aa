package com.prividex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prividex.android.facebook.AndroidFacebookAgent;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.DownloadThreads;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.facebook.FacebookAgent;
import com.prividex.common.facebook.FacebookException;
import com.prividex.common.facebook.FacebookLogin;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.facebook.FacebookUserName;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.WorkerTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * Signs in to Facebook in a WebView through FacebookLogin, which stores the session from the
 * success page; the user's name is then added to it and saved. Unless only a log-on was asked
 * for, the share screen follows.
 */
public class FacebookConnect extends Activity {

	/** The permissions the app asks for, and that a session must hold to count as logged in. */
	public static final String PERMISSIONS = "share_item,video_upload,photo_upload,publish_stream";

	private WebView webView_;
	private Handler handler_ = new Handler();
	private FacebookLogin login_;
	private AndroidFacebookAgent agent_;
	private Vector<MediaInstance> media_;

	/**
	 * With a logged-in session and media to share, FacebookPost is started directly; otherwise
	 * this login screen. Both are started for a result with the caller's request code; the
	 * context must be an Activity.
	 */
	public static void startFacebook(Context context, Vector<MediaInstance> media, int request, boolean logonOnly) {
		FacebookSession session = FlipSettings.GetInstance().getFacebookSession();
		Intent intent;
		// Sharing skips the login only when the stored session holds all of PERMISSIONS; a log-on
		// request always shows the login page.
		if (!logonOnly && session != null && session.isLogged(PERMISSIONS)) {
			intent = new Intent(context, FacebookPost.class);
		} else {
			intent = new Intent(context, FacebookConnect.class);
			ShareUtils.setLogonOnly(intent, logonOnly);
		}
		// Media and sharing flags go on either intent, so the login screen has them to pass on to
		// the share screen.
		IntentUtils.setIntentMedia(intent, media);
		ShareUtils.setSharingFlags(intent, context);
		((Activity) context).startActivityForResult(intent, request);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.title_facebook);

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The indicator starts hidden; page starts and finishes in Client toggle it.
		setProgressBarIndeterminate(true);
		setProgressBarIndeterminateVisibility(false);

		setContentView(R.layout.facebook_connect);

		media_ = IntentUtils.getIntentMedia(getIntent());
		agent_ = new AndroidFacebookAgent(this);
		// Creating the login clears the WebView's cookies, so Facebook asks for credentials again.
		login_ = new FacebookLogin(FacebookLogin.TOUCH_LOGIN_URL, FacebookAgent.APP_KEY, FacebookAgent.APP_SECRET, PERMISSIONS) {
			@Override
			protected String decodeUrl(String url) {
				try {
					// If UTF-8 decoding cannot be done, the URL is used undecoded.
					return URLDecoder.decode(url, "UTF-8");
				}
				catch (UnsupportedEncodingException e) {
					return url;
				}
			}
		};

		webView_ = (WebView) findViewById(R.id.webview);
		// The login page needs JavaScript; form data is not saved, so the WebView does not keep
		// what the user typed.
		webView_.getSettings().setJavaScriptEnabled(true);
		webView_.getSettings().setSaveFormData(false);
		webView_.setWebViewClient(new Client());
		webView_.loadUrl(login_.getLoginUrl());
		webView_.requestFocus();
	}

	/**
	 * Only the share screen is started for a result from here; its result goes to this screen's
	 * caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The share screen's result code is passed on, but not its data intent.
		setResult(resultCode);
		finish();
	}

	class Client extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every page start goes to the login, which reports success, cancel or error from the
			// URL; any other page loads normally with the progress shown.
			switch (login_.onNewPage(url, agent_)) {
			case FacebookLogin.RESULT_SUCCESS:
				Logger.i("Facebook: logged in");
				// The success page is not shown while the user name is fetched.
				view.setVisibility(View.INVISIBLE);
				// The name lookup is network work and must stay off the UI thread, so a plain
				// thread stands in when the pool has not been created.
				if (DownloadThreads.pool != null) {
					DownloadThreads.pool.queueTask(new UserNameTask(login_.getSession()));
				} else {
					Logger.e("DownloadThreads.pool is null");
					new Thread(new UserNameTask(login_.getSession())).start();
				}
				break;
			case FacebookLogin.RESULT_CANCEL:
				// The user declined; RESULT_SHARING_CANCELLED tells the caller apart from RESULT_FAILED, used after errors.
				setResult(ShareUtils.RESULT_SHARING_CANCELLED);
				finish();
				break;
			case FacebookLogin.RESULT_ERROR:
				onError(R.string.logon_facebook_error);
				break;
			default:
				super.onPageStarted(view, url, favicon);
				setProgressBarIndeterminateVisibility(true);
				break;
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
			Logger.e("Network error while loading page contents: \"" + description + "\"");
			setProgressBarIndeterminateVisibility(false);
			// Any load error ends the login; the dialog's button closes the screen.
			onError(R.string.logon_facebook_error);
		}
	}

	/**
	 * Adds the user's name to the new session and saves it; a failed lookup leaves the name empty.
	 */
	private class UserNameTask implements WorkerTask {
		private FacebookSession session_;

		UserNameTask(FacebookSession session) {
			session_ = session;
		}

		/**
		 * Not stoppable; the lookup runs to completion.
		 */
		public void requestStop() {
		}

		public void run() {
			try {
				String name = (String) agent_.executeMethod(new FacebookUserName(session_, "YOUR_FACEBOOK_API_KEY"), session_.getSecret());
				session_.setUsername(name);
			}
			catch (FacebookException e) {
				Logger.w("Could not retrieve the Facebook user name.", e);
			}
			FlipSettings.GetInstance().setFacebookSession(session_);
			// The login already stored this session object, so setFacebookSession sees no change.
			FlipSettings.GetInstance().setDirty(true);
			FlipSettings.GetInstance().saveSettings();

			// Finishing or starting another screen must happen on the UI thread, so it is posted
			// to the handler created with the activity.
			handler_.post(new Runnable() {
				public void run() {
					if (ShareUtils.getLogonOnly(FacebookConnect.this)) {
						setResult(RESULT_OK);
						finish();
					} else {
						// With logonOnly false, startFacebook opens FacebookPost if the saved
						// session now counts as logged in, or else this screen again. Its result
						// comes back to onActivityResult here.
						startFacebook(FacebookConnect.this, media_, 0, false);
					}
				}
			});
		}
	}

	/**
	 * Confirming the error drops any partial session and returns RESULT_FAILED to the caller.
	 */
	private void onError(int resId) {
		String message = getResources().getString(resId);
		Logger.e(message);

		AlertDialog dialog = new FlipAlertDialog(this);
		dialog.setTitle(R.string.title_facebook);
		dialog.setMessage(message);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setButton(getResources().getString(R.string.sharing_bar_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty session replaces whatever partial state the login stored.
				FlipSettings.GetInstance().setFacebookSession(new FacebookSession());
				FlipSettings.GetInstance().saveSettings();
				setResult(ShareUtils.RESULT_FAILED);
				finish();
			}
		});
		dialog.show();
	}
}
