/*
 * Shows the third-party notices page in a WebView, loading the address held in a string resource;
 * any exception while loading is logged and the activity stays open.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.prividex.common.log.Logger;

public class ThirdParty extends Activity {
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.third_party);
         setTitle(R.string.third_party);
         WebView third_party_text = (WebView) findViewById(R.id.third_party_text);
			try {
				third_party_text.loadUrl(getResources().getString(R.string.third_party_notices_url));
			} catch (Exception e) {
				Logger.e("Problems reading Third Party Text", e);
			}
	 }

}
