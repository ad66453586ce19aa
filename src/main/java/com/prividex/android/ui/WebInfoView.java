/*
 * Opens the URL from the intent's "url" extra in a WebView titled by the "header" extra, zoomed
 * out with zoom controls enabled.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebInfoView extends Activity {

  private class Client extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returns the default decision, so links load as the base WebViewClient handles them.
      return super.shouldOverrideUrlLoading(view, url);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.web_info_view);

    String header = getIntent().getStringExtra("header");
    setTitle(header);

    String url = getIntent().getStringExtra("url");

    WebView webView = (WebView) findViewById(R.id.ContentWebView);
    webView.setWebViewClient(new Client());
    webView.getSettings().setBuiltInZoomControls(true);
    // The scale is a percentage, so 35 shows the page at about a third of its size; the built-in
    // zoom controls let the user enlarge it.
    webView.setInitialScale(35);
    webView.loadUrl(url);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

}
