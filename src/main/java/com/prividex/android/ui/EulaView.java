/*
 * Displays the licence text, loaded from a URL string resource in a WebView, and reports the
 * user's choice as this activity's result. Agreeing stores and saves the agreement, registers the
 * installation and returns RESULT_OK. Disagreeing returns RESULT_CANCELED. When the launching
 * intent carries any string under the NO_BUTTONS key, the buttons are hidden and the scroll view's
 * bottom margin is zeroed, leaving a view with no choice offered.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.common.usage.UsageTracker;

public class EulaView extends Activity {
	private Button agreeButton;
	private Button disagreeButton;
	
	/**
	 * Used as an intent extra key; only whether a string is present under it is checked, not its
	 * value.
	 */
	public static String NO_BUTTONS = "No Buttons";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.eula);
		
		setTitle(R.string.title_eula);
		
		agreeButton = (Button)findViewById(R.id.AgreeButton);
		disagreeButton = (Button)findViewById(R.id.DisagreeButton);
		
		WebView eulaText = (WebView)findViewById(R.id.EulaTextView);
		eulaText.loadUrl(getResources().getString(R.string.eula_url));
		
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The agreement is set and saved before the installation is registered and the
				// result returned.
				FlipSettings.GetInstance().setAgreeEula(true, EulaView.this);
				FlipSettings.GetInstance().saveSettings();

				UsageTracker tracker = AndroidUsageTracker.getInstance();
				tracker.registerInstallation();

				setResult(RESULT_OK);
				finish();
			}
		});
		
		disagreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString(EulaView.NO_BUTTONS) != null) {
				View v = findViewById(R.id.eulaButtonLayout);
				v.setVisibility(View.GONE);
				
				v = findViewById(R.id.eulaScrollView);
				// let the scroll view take the space of the hidden buttons
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if (lp != null) {
					// The margin is zeroed only when the scroll view's params support margins;
					// otherwise the layout is left as is.
					if (lp instanceof ViewGroup.MarginLayoutParams) {
						((ViewGroup.MarginLayoutParams)lp).bottomMargin = 0;
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any sub-activity's result code is passed through as this screen's result, its data is
		// dropped, and the screen closes.
		setResult(resultCode);
		finish();
	}
}
