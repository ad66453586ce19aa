/*
 * Shows the logged-in Twitter user name and offers a logout that stores an empty session in the
 * shared settings. When no session exists or it is not logged in, the name is blank and the logout
 * button stays disabled.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prividex.android.twitter.AndroidTwitterSession;
import com.prividex.common.twitter.TwitterSession;

public class TwitterSettings extends Activity {

  /**
   * Clears the view, replaces the stored session with a fresh empty one, saves the settings and
   * closes the screen.
   */
  private class LogoutListener implements View.OnClickListener {
    public void onClick (View v) {
      usernameTextView.setText("");
      logoutButton.setEnabled(false);

      com.prividex.android.settings.FlipSettings.GetInstance().setTwitterSession(new AndroidTwitterSession());
      com.prividex.android.settings.FlipSettings.GetInstance().saveSettings();
      finish();
    }
  }

  private TextView usernameTextView;
  private Button logoutButton;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.twitter_settings);

    setTitle(R.string.title_twitter);
    logoutButton = (Button) findViewById(R.id.LogoutButton);
    usernameTextView = (TextView) findViewById(R.id.UserName);

    TwitterSession session = com.prividex.android.settings.FlipSettings.GetInstance().getTwitterSession();
    // The null check lets a settings object with no Twitter session open this screen without
    // failing.
    if (session != null && session.isLogged()) {
      usernameTextView.setText(session.getUserName());
      logoutButton.setEnabled(true);
      logoutButton.setOnClickListener(new LogoutListener());
    } else {
      usernameTextView.setText("");
      logoutButton.setEnabled(false);
    }
  }
}
