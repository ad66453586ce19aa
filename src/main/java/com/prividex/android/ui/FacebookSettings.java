package com.prividex.android.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.facebook.AndroidFacebookAgent;
import com.prividex.android.settings.FlipSettings;
import com.prividex.common.facebook.FacebookAgent;
import com.prividex.common.facebook.FacebookException;
import com.prividex.common.facebook.FacebookRevokeAuthorization;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.log.Logger;

/**
 * Shows the signed-in Facebook user and allows signing out: the app's authorization is revoked at
 * Facebook, which ends the session, and an empty session is stored in its place.
 */
public class FacebookSettings extends Activity {

	private TextView usernameTextView;
	private Button logoutButton;

	private class LogoutListener implements View.OnClickListener {
		public void onClick(View v) {
			// Clearing the name and disabling the button at once keeps the logout from being
			// started twice.
			usernameTextView.setText("");
			logoutButton.setEnabled(false);
			// The session is read here on the UI thread and handed to the task.
			new LogoutTask().execute(FlipSettings.GetInstance().getFacebookSession());
		}
	}

	/**
	 * The session is dropped locally whatever Facebook answers; a failed revocation is only reported.
	 */
	private class LogoutTask extends AsyncTask<FacebookSession, Void, Boolean> {
		@Override
		protected Boolean doInBackground(FacebookSession... sessions) {
			try {
				// Revoking the app's authorization also ends the session at Facebook.
				new AndroidFacebookAgent(FacebookSettings.this).executeMethod(
						new FacebookRevokeAuthorization(sessions[0], FacebookAgent.APP_KEY), sessions[0].getSecret());
				return true;
			}
			catch (FacebookException e) {
				Logger.e("FacebookSettings: log out failed", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// This runs on the UI thread, and the empty session is saved before the screen closes,
			// whether or not Facebook accepted the revocation.
			FlipSettings.GetInstance().setFacebookSession(new FacebookSession());
			FlipSettings.GetInstance().saveSettings();
			if (!result) {
				Toast.makeText(FacebookSettings.this, R.string.logout_facebook_error, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.facebook_settings);

		setTitle(R.string.title_facebook);
		logoutButton = (Button) findViewById(R.id.FacebookLogoutButton);
		usernameTextView = (TextView) findViewById(R.id.FacebookUserNameTextView);

		FacebookSession session = FlipSettings.GetInstance().getFacebookSession();
		// Logout is offered only for a non-null, opened session.
		if (session != null && session.isOpened()) {
			usernameTextView.setText(session.getUsername());
			logoutButton.setEnabled(true);
			logoutButton.setOnClickListener(new LogoutListener());
		} else {
			usernameTextView.setText("");
			logoutButton.setEnabled(false);
		}
	}
}
