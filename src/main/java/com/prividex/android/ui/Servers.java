/*
 * Lets the user edit the server URL and the REST server URL: onCreate fills two text fields from
 * the ServerInfo held by FlipSettings, OK writes both back with the current namespace, stores the
 * object in FlipSettings and saves, and Cancel closes without changes.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ServerInfo;

public class Servers extends Activity {
	private EditText demoServerEditText;
	private EditText demoRestServerEditText;
	private Button btnOK;
	private Button btnCancel;
	private ServerInfo serverInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servers);

		setTitle("Switch Server");
		
		// This same ServerInfo object is edited on OK and then handed back to FlipSettings.
		serverInfo = FlipSettings.GetInstance().getServerSettings();
		
		this.demoServerEditText = (EditText)findViewById(R.id.DemoServerEditText);
		demoServerEditText.setText(serverInfo.getServerURL());
		
		this.demoRestServerEditText = (EditText)findViewById(R.id.DemoRestServerEditText);
		demoRestServerEditText.setText(serverInfo.getServerRestURL());
		
		this.btnOK = (Button)findViewById(R.id.DemoChangeSettingsOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newServerUrl = demoServerEditText.getText().toString();
				String newRestServerUrl = demoRestServerEditText.getText().toString();

				// keep the current namespace
				serverInfo.setServerInfo(newServerUrl, newRestServerUrl, serverInfo.getServerNamespace());

				// store and save the settings
				FlipSettings.GetInstance().setServerSettings(serverInfo);
				// Saving follows setServerSettings so that the stored settings include the new
				// URLs.
				FlipSettings.GetInstance().saveSettings();

				Servers.this.finish();
				return;
			}
		});
		this.btnCancel = (Button)findViewById(R.id.DemoChangeSettingsCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Servers.this.finish();
				return;
			}
		});
	}
}
