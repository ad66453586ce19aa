/*
 * Shows the signed-in YouTube user name and offers a logout button that is enabled only when the
 * stored session is logged in. Logging out replaces the stored session with a fresh empty one,
 * saves settings, then registers an empty YouTube credential with FlipShareService for each
 * logged-in account before closing the screen.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.youtube.AndroidYouTubeAuthSubSession;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.youtube.YouTubeSession;

public class YouTubeSettings extends Activity {

	private Button logoutButton;
	private TextView usernameTextView;
    private class LogoutListener implements View.OnClickListener {
		public void onClick(View v) {
            FlipSettings settings = FlipSettings.GetInstance();

			// The screen is cleared before the service calls run on this click.
			usernameTextView.setText("");
			logoutButton.setEnabled(false);

		    // clear session and save settings
            settings.setYouTubeSession(new AndroidYouTubeAuthSubSession());
            settings.saveSettings();

            // clear our credentials at the sharing service
			for (int i = 0; i < settings.getAccountCount(); i++) {
    			AccountInfo account = settings.getAccount(i);
    			try {
    				if ( account.isLogged() ) {
    					// Runs on the click thread; a failure is logged for that account and the
    					// loop moves on to the next one.
    					FlipShareService.registerYouTube(account.getAuthorizationToken(), "");
    				}
    			} catch (FlipException e) {
    				Logger.e("Could not clear YouTube credential on share-portal.example on account " + i);
    			}
			}

			finish();
		}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.youtube_settings);

        setTitle(R.string.title_youtube);

        logoutButton = (Button) findViewById(R.id.LogoutButton);
        usernameTextView = (TextView) findViewById(R.id.UserName);

        YouTubeSession session = FlipSettings.GetInstance().getYouTubeSession();

    	// A null session is treated the same as a logged-out one.
    	if ((session != null) && session.isLogged()) {
    		usernameTextView.setText(session.getUserName());
            logoutButton.setEnabled(true);
            logoutButton.setOnClickListener(new LogoutListener());
    	}
    	else {
    		usernameTextView.setText("");
    		logoutButton.setEnabled(false);
    	}
    }
}
