/*
 * Screen for the usage-tracking opt-in: a checkbox switches the shared AndroidUsageTracker on or
 * off, and a privacy link opens the privacy policy page in WebInfoView.
 */
package com.prividex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prividex.android.usage.AndroidUsageTracker;

public class ImprovementProgram extends FlipActivity
{

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.improvement_program);
    setTitle(R.string.app_name);
    // Reaches into the window's view tree to center the title; the casts only hold for a decor
    // view whose first child is a LinearLayout with a FrameLayout second child whose first child
    // is the title TextView.
    ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
    LinearLayout root = (LinearLayout) decorView.getChildAt(0);
    FrameLayout titleContainer = (FrameLayout) root.getChildAt(1);
    TextView titleText = (TextView) titleContainer.getChildAt(0);
    titleText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    TextView link = (TextView) findViewById(R.id.Privacy);
    final SpannableString s =
        new SpannableString(link.getText());
    Linkify.addLinks(s, Linkify.WEB_URLS);
    link.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(ImprovementProgram.this, WebInfoView.class);
        // The page header is the link's plain text; the address comes from the
        // WebPage_PrivacyPolicy string resource.
        intent.putExtra("header", s.toString());
        intent.putExtra("url", getResources().getString(R.string.WebPage_PrivacyPolicy));
        startActivity(intent);
      }
    });
    setupCheckBox();
  }

  /**
   * Shows the tracker's current state. Each click flips the tracker and calls this method again,
   * so the box re-syncs with the stored state.
   */
  private void setupCheckBox()
  {
    CheckBox cb = (CheckBox) findViewById(R.id.CheckBox);
    cb.setChecked(AndroidUsageTracker.getInstance().isEnabled());
    cb.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        boolean enabled = !AndroidUsageTracker.getInstance().isEnabled();
        AndroidUsageTracker.getInstance().setEnabled(enabled);
        setupCheckBox();
      }
    });
  }
}
