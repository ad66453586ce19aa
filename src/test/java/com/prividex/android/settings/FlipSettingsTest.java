/*
 * Fills a FlipSettings with one account, the server URLs, Twitter and YouTube sessions and a
 * pending password e-mail, then saves it. The test then points the settings at preferences taken
 * from a new Main and checks that these values come back.
 */
package com.prividex.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.prividex.android.twitter.AndroidTwitterSession;
import com.prividex.android.ui.Main;
import com.prividex.android.youtube.AndroidYouTubeAuthSubSession;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.twitter.TwitterSession;
import com.prividex.common.youtube.YouTubeSession;
import com.prividex.common.HttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** What FlipSettings saves comes back after a restart, through the preferences Main hands it. */
@RunWith(HttpClientTestRunner.class)
public class FlipSettingsTest {

	private static final String TOKEN = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b";

	/** The preferences as Main's init thread gets them, from a new Main as after a restart. */
	private static SharedPreferences mainPreferences() {
		// get() returns the activity without running its lifecycle; getPreferences names the file
		// after the activity class, so each new Main reads the same stored data.
		return Robolectric.buildActivity(Main.class).get().getPreferences(Context.MODE_PRIVATE);
	}

	@Test
	public void savedSettingsReadBackAfterRestart() throws Exception {
		FlipSettings settings = FlipSettings.GetInstance();
		settings.setPreferences(mainPreferences());
		// The preferences must start empty; a stored account would shift the index-0 checks below.
		assertEquals(0, settings.getAccountCount());

		settings.AddAccount(new AccountInfo(TOKEN, "Ann Lee", "ann@example.com",
				new NotificationFrequency(NotificationFrequency.Frequency.WEEKLY), 7, true, true));
		// Changed in place on the object the settings hold, with no setServerSettings call, so
		// saveSettings has to store that same object for the URL checks to pass.
		settings.getServerSettings().setServerInfo("http://127.0.0.1:8080/ViewPortService.asmx",
				"http://127.0.0.1:8080/rest", "http://tempuri.org/");
		AndroidTwitterSession twitter = new AndroidTwitterSession();
		twitter.setUserName("annlee");
		twitter.setTokenWithSecret("tw-token", "tw-secret");
		settings.setTwitterSession(twitter);
		AndroidYouTubeAuthSubSession youTube = new AndroidYouTubeAuthSubSession();
		youTube.setUserName("annlee_yt");
		youTube.setToken("yt-token");
		settings.setYouTubeSession(youTube);
		settings.pendingPasswordSet("ann@example.com");
		settings.saveSettings();

		// Switching to fresh preferences stands for a restart; setPreferences must reload from
		// them, and assertNotSame below shows the Twitter session was rebuilt rather than kept.
		settings.setPreferences(mainPreferences());

		assertEquals(1, settings.getAccountCount());
		AccountInfo account = settings.getAccount(0);
		assertEquals("ann@example.com", account.getEmail());
		assertEquals("Ann Lee", account.getName());
		assertEquals(TOKEN, account.getAuthorizationToken());
		// WEEKLY is read back as its string form "Weekly".
		assertEquals("Weekly", account.getFrequency().getFrequencyString());
		assertEquals(7, account.getContactRevisionNumber());
		// The two trailing true arguments of the constructor come back as primary and logged.
		assertTrue(account.isPrimaryAccount() && account.isLogged());

		ServerInfo server = settings.getServerSettings();
		assertEquals("http://127.0.0.1:8080/ViewPortService.asmx", server.getServerURL());
		assertEquals("http://127.0.0.1:8080/rest", server.getServerRestURL());

		TwitterSession twitterRead = settings.getTwitterSession();
		assertNotSame(twitter, twitterRead);
		assertEquals("tw-token", twitterRead.getToken());
		assertEquals("tw-secret", twitterRead.getTokenSecret());
		assertEquals("annlee", twitterRead.getUserName());
		assertTrue(twitterRead.isLogged());

		YouTubeSession youTubeRead = settings.getYouTubeSession();
		assertEquals("yt-token", youTubeRead.getToken());
		assertEquals("annlee_yt", youTubeRead.getUserName());
		assertEquals("ann@example.com", settings.pendingPasswordQueryEmail());
	}
}
