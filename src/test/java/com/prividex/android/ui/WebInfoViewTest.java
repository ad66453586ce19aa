/*
 * Starts WebInfoView from an intent with header and url extras and checks that the header becomes
 * the activity title and that the url is the page its WebView loaded.
 */
package com.prividex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.prividex.common.HttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources and manifest under Robolectric: a screen from its intent. */
@RunWith(HttpClientTestRunner.class)
public class WebInfoViewTest {

	@Test
	public void showsTheGivenPageWithItsTitle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebInfoView.class)
				.putExtra("header", "Help").putExtra("url", "http://127.0.0.1/help.html");
		// setup() runs the screen through create, start and resume, so the page load has been
		// requested by the time it returns.
		WebInfoView view = Robolectric.buildActivity(WebInfoView.class, intent).setup().get();
		assertEquals("Help", view.getTitle().toString());
		WebView web = (WebView) view.findViewById(R.id.ContentWebView);
		assertEquals("http://127.0.0.1/help.html", shadowOf(web).getLastLoadedUrl());
	}
}
