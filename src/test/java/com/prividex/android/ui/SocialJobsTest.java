/*
 * Drives the Twitter, Facebook and YouTube share flows end to end under Robolectric, against local
 * stub servers bound to ports 80 and 443. Each test starts from a fresh phone install with a new
 * account, the Main screen and the TransferService, then walks the app by starting each activity
 * that the previous screen launched. Sign-in pages are never rendered: the helpers fetch the
 * WebView's URL themselves and hand the redirect target to the screen's WebViewClient. The stub
 * servers are static and shared by every test in the class, so the assertions compare a count
 * taken before an action with the count after it.
 */
package com.prividex.android.ui;

import static com.prividex.android.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.Share;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.common.HttpClientTestRunner;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;

import flipstub.FacebookStub;
import flipstub.OutsideServices;
import flipstub.TwitterStub;
import flipstub.YouTubeStub;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signing in to Twitter, Facebook and YouTube in their WebViews (finished as the page would, with the
 * callback url that the stand-in issues), posting and uploading media to them, and signing out, against the
 * stand-ins of stubs/.
 */
@RunWith(HttpClientTestRunner.class)
public class SocialJobsTest {
	/**
	 * Started by the first setup that can bind both ports and shared by all tests of the class;
	 * stopped only after the class.
	 */
	private static OutsideServices outside_;
	private ActivityController<Main> main_;
	private ServiceController<TransferService> service_;
	/**
	 * The screen that Main starts first; account() and shareFromLibrary() click its menu to reach
	 * Settings and the Library.
	 */
	private Activity first_;
	/**
	 * A new account per test, since the address includes nanoTime, so the YouTube test can expect
	 * exactly one share for its token.
	 */
	private AccountInfo account_;

	@Before
	public void phone() throws Exception {
		// Sends Robolectric's log output to stdout, so the app's logs show in the test output.
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// Loops only until the servers run, so later tests skip it; each attempt probes both
		// ports, up to 601 attempts one second apart, and then the BindException is rethrown.
		for (int i = 0; outside_ == null; i++)
			try (ServerSocket http = new ServerSocket(80); ServerSocket https = new ServerSocket(443)) {
				// The probe sockets must be released before the stub servers bind the same ports;
				// the second close made by try-with-resources does nothing.
				http.close();
				https.close();
				outside_ = OutsideServices.start(80, 443);
			} catch (BindException e) {
				if (i == 600)
					throw e;
				Thread.sleep(1000); // another run holds the ports
			}
		// Phone and ViewPorts are reset before the EULA flag and the account are written, and Main
		// is built only after all of them.
		Phone.install();
		ViewPorts.removeInstance();
		useStub().setAgreeEula(true, app());
		account_ = addAccount("social" + System.nanoTime() + "@example.com");
		// Drops the thread-pool singleton before Main is built, so this test's Main does not reuse
		// the previous test's pool.
		FlipShareThreadPool.removeInstance();
		main_ = Robolectric.buildActivity(Main.class).setup();
		// Main launches another screen during setup; that screen is started and kept for the menu
		// clicks.
		first_ = start(nextStarted(main_.get()));
		// Main also starts TransferService; the service is built from that very intent and given a
		// start command, so the posts and uploads the tests trigger can run.
		service_ = Robolectric.buildService(TransferService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
	}

	@After
	public void shutDown() {
		// Stops the service, then finishes Main and takes it to destroyed; the stub servers stay
		// up for the next test.
		service_.destroy();
		main_.get().finish();
		main_.pause().stop().destroy();
	}

	@AfterClass
	public static void stop() {
		// Still null if every bind attempt failed; clearing it lets a later run of the class start
		// the servers again.
		if (outside_ != null)
			outside_.stop();
		outside_ = null;
	}

	@Test
	public void twitterSignsInPostsAShortenedReshareLinkWithTheLocationAndSignsOut() throws Exception {
		// The photo must exist before shareFromLibrary, which waits for exactly one thumbnail per
		// title.
		Phone.addPhoto("/sdcard/DCIM/Camera/TW_0001.png", "Beach", 64, 48, System.currentTimeMillis());
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(48.5);
		here.setLongitude(-3.25);
		// Sets the network provider's last known location; the status must carry 48.5 and -3.25
		// after the location view is clicked.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Activity targets = shareFromLibrary("Beach");
		tap(targets, "Twitter");
		TwitterLogin login = start(nextStarted(targets));
		signIn(login);
		// Once signed in, the login screen starts the post screen, and the screen name is already
		// in the preferences.
		TwitterPost post = start(nextStarted(login));
		assertEquals(TwitterStub.DEFAULT_SCREEN_NAME, prefs().getString("flip.settings.twitter.username", ""));
		((TextView) post.findViewById(R.id.ShareDescriptionField)).setText("Sand & beach");
		post.findViewById(R.id.LocationView).performClick();
		post.findViewById(R.id.SharingAction).performClick();
		// The post screen finishes at once and the status reaches the stub later, so the test
		// waits on the count taken before the post.
		assertTrue(post.isFinishing());
		int before = outside_.twitter_.statuses().size();
		assertTrue(waitFor(() -> outside_.twitter_.statuses().size() > before));
		TwitterStub.Status status = outside_.twitter_.statuses().get(before);
		assertTrue(status.text_, status.text_.startsWith("Sand & beach http://bit.ly/"));
		assertTrue(outside_.bitly_.longUrl(status.text_.substring(27)).startsWith(stub().getBaseUrl()));
		assertEquals("48.5", status.latitude_);
		assertEquals("-3.25", status.longitude_);

		// Account entry 2 is Twitter; the hub starts its settings screen.
		TwitterSettings settings = start(nextStarted(account(2)));
		assertEquals(TwitterStub.DEFAULT_SCREEN_NAME, ((TextView) settings.findViewById(R.id.UserName)).getText().toString());
		settings.findViewById(R.id.LogoutButton).performClick();
		assertTrue(settings.isFinishing());
		assertFalse(FlipSettings.GetInstance().getTwitterSession().isLogged());
		// After sign-out the stored username is an empty string: with a default of null, a removed
		// key would read as null instead.
		assertEquals("", prefs().getString("flip.settings.twitter.username", null));
	}

	@Test
	public void facebookConnectsUploadsAPhotoIntoItsAlbumAndAVideoPostsALinkAndSignsOut() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addPhoto("/sdcard/DCIM/Camera/FB_0001.png", "Lake", 64, 48, now);
		Phone.addVideo("/sdcard/DCIM/Camera/FB_0002.mp4", "Hills", 64, 48, 5000, now);
		// Facebook is connected from Settings before sharing, while Twitter and YouTube sign in
		// from inside the share flow.
		FacebookConnect connect = start(nextStarted(account(1)));
		signIn(connect);
		// The connect screen closes by itself once the callback is handled, so the test waits for
		// that instead of asserting at once.
		assertTrue(waitFor(connect::isFinishing));
		assertEquals(FacebookStub.DEFAULT_NAME, prefs().getString("flip.settings.facebook.username", ""));
		FacebookStub.User user = outside_.facebook_.user(FacebookStub.DEFAULT_NAME);
		// The two media must add exactly two posts to the count taken here.
		int before = user.posts_.size();

		Activity targets = shareFromLibrary("Lake", "Hills");
		tap(targets, "Facebook");
		FacebookPost post = start(nextStarted(targets));
		((TextView) post.findViewById(R.id.ShareTitleField)).setText("Trip");
		((TextView) post.findViewById(R.id.ShareDescriptionField)).setText("Look at this");
		post.findViewById(R.id.SharingAction).performClick();
		assertTrue(waitFor(() -> user.posts_.size() == before + 2));
		// post() returns the first post of a kind, and so far there is one photo and one video, so
		// each lookup finds the right one.
		FacebookStub.Post photo = post(user, "photo"), video = post(user, "video");
		// The photo lands in the album named by the app's string resource; its text is the
		// description, while the video's text is the title.
		assertEquals(post.getString(R.string.share_facebook_album_name), user.albums_.get(photo.albumId_));
		assertEquals("Look at this", photo.text_);
		// Sizes equal to the files on the sdcard show that whole files were uploaded.
		assertEquals(new File("/sdcard/DCIM/Camera/FB_0001.png").length(), photo.size_);
		assertEquals("Trip", video.text_);
		assertEquals(new File("/sdcard/DCIM/Camera/FB_0002.mp4").length(), video.size_);

		// a medium that is on the service is posted as a link to its reshare page
		FacebookPost again = start(shareScreen(FacebookPost.class, onService("Lake")));
		((TextView) again.findViewById(R.id.ShareDescriptionField)).setText("On the service");
		again.findViewById(R.id.SharingAction).performClick();
		assertTrue(waitFor(() -> user.posts_.size() == before + 3));
		// The third post is the only link so far, so post(user, "link") finds it.
		assertEquals("On the service", post(user, "link").text_);
		assertTrue(post(user, "link").url_.startsWith(stub().getBaseUrl()));

		FacebookSettings settings = start(nextStarted(account(1)));
		assertEquals(FacebookStub.DEFAULT_NAME, ((TextView) settings.findViewById(R.id.FacebookUserNameTextView)).getText().toString());
		settings.findViewById(R.id.FacebookLogoutButton).performClick();
		assertTrue(waitFor(settings::isFinishing));
		// Signing out revokes on the stub: the user's permissions list ends up empty.
		assertTrue(user.permissions_.isEmpty());
		assertFalse(FlipSettings.GetInstance().getFacebookSession().isOpened());
	}

	@Test
	public void youTubeSignsInUploadsDirectlyAndThroughTheServiceAndSignsOut() throws Exception {
		Phone.addVideo("/sdcard/DCIM/Camera/YT_0001.mp4", "Waves", 64, 48, 5000, System.currentTimeMillis());
		Activity targets = shareFromLibrary("Waves");
		tap(targets, "YouTube");
		// YouTube sign-in starts from the share flow and leads on to the description screen.
		YouTubeAuthSubLogin login = start(nextStarted(targets));
		signIn(login);
		YouTubeDescription description = start(nextStarted(login));
		assertEquals(YouTubeStub.DEFAULT_USERNAME, prefs().getString("flip.settings.youtube.username", ""));
		// describe() fills title and description, picks category index 5 and shares; this upload
		// goes straight to the YouTube stub.
		describe(description, "Waves & sand", "Windy day");
		int before = outside_.youtube_.videos().size();
		assertTrue(waitFor(() -> outside_.youtube_.videos().size() > before));
		YouTubeStub.Video video = outside_.youtube_.videos().get(before);
		// The title arrives with its ampersand XML-escaped, while the description arrives
		// unchanged.
		assertEquals("Waves &amp; sand", video.title_);
		assertEquals("Windy day", video.description_);
		// Spinner index 5 arrives as Travel, and the video is public.
		assertEquals("Travel", video.category_);
		assertFalse(video.private_);
		assertEquals(new File("/sdcard/DCIM/Camera/YT_0001.mp4").length(), video.size_);

		// through the service, for a video that is on it
		MediaInstance waves = onService("Waves");
		// With the video on the service and an empty title, the share is recorded as one Share on
		// the service for this account.
		describe(start(shareScreen(YouTubeDescription.class, waves)), "", "Through the service");
		String token = account_.getAuthorizationToken();
		assertTrue(waitFor(() -> shares(token).size() == 1));
		Share shared = shares(token).get(0);
		assertEquals("Through the service", shared.description_);
		assertEquals(waves.getAssetId(), shared.media_.get(0).mediaInstanceId_);
		// The account's YouTube share destination on the service; reading it returns the YouTube
		// session's access token, which shows that the app registered it.
		String destination = stub().getRestUrl() + "/accounts/self/sharedestinations/YOUTUBE?token=" + token;
		assertEquals("access_token=" + FlipSettings.GetInstance().getYouTubeSession().getToken(), new String(get(destination)));

		YouTubeSettings settings = start(nextStarted(account(3)));
		assertEquals(YouTubeStub.DEFAULT_USERNAME, ((TextView) settings.findViewById(R.id.UserName)).getText().toString());
		settings.findViewById(R.id.LogoutButton).performClick();
		assertTrue(settings.isFinishing());
		assertFalse(FlipSettings.GetInstance().getYouTubeSession().isLogged());
		// After sign-out the destination is gone: the GET gets a not-found status, which
		// HttpURLConnection raises as FileNotFoundException.
		try {
			get(destination);
			fail("still registered");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void declinedOrRefusedSignInsLeaveNoSession() throws Exception {
		TwitterLogin declined = start(nextStarted(account(2)));
		// A callback with denied set closes the Twitter login with result code 1002.
		page(declined, "http://www.app-callback.example/en-ca/support?denied=1");
		assertEquals(1002, shadowOf(declined).getResultCode());
		TwitterLogin refused = start(nextStarted(account(2)));
		// A token and verifier that the stub refuses make the exchange fail; the screen shows the
		// network error dialog and closes with 1003.
		page(refused, "http://www.app-callback.example/en-ca/support?oauth_token=t1&oauth_verifier=12345");
		confirmError(refused, R.string.share_twitter_login_network);
		assertFalse(FlipSettings.GetInstance().getTwitterSession().isLogged());

		FacebookConnect cancelled = start(nextStarted(account(1)));
		// Facebook's login failure page cancels the connect screen with result code 1002.
		page(cancelled, "http://www.facebook.com/connect/login_failure.html");
		assertEquals(1002, shadowOf(cancelled).getResultCode());
		assertFalse(FlipSettings.GetInstance().getFacebookSession().isOpened());

		YouTubeAuthSubLogin denied = start(nextStarted(account(3)));
		// Landing on the mobile YouTube index cancels the sign-in with RESULT_CANCELED.
		page(denied, "http://m.youtube.com/index");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
		YouTubeAuthSubLogin unknown = start(nextStarted(account(3)));
		// A token the stub never issued fails at the access-token step, which has its own error
		// message.
		page(unknown, "http://www.share-portal.example/login.aspx?token=notissued");
		confirmError(unknown, R.string.share_youtube_login_access_token);
		assertFalse(FlipSettings.GetInstance().getYouTubeSession().isLogged());
	}

	@Test
	public void aTweetOverTheLimitIsNotSent() throws Exception {
		// A session set directly lets the post screen open without a sign-in.
		FlipSettings.GetInstance().getTwitterSession().setTokenWithSecret("token", "secret");
		FlipSettings.GetInstance().getTwitterSession().setUserName("someone");
		Phone.addPhoto("/sdcard/DCIM/Camera/TW_0002.png", "Dunes", 64, 48, System.currentTimeMillis());
		Activity targets = shareFromLibrary("Dunes");
		tap(targets, "Twitter");
		TwitterPost post = start(nextStarted(targets));
		TextView text = (TextView) post.findViewById(R.id.ShareDescriptionField);
		// At 99 characters the counter shows none left, and one more puts the text over the limit.
		text.setText("a".repeat(99));
		assertEquals("0 characters left", ((TextView) post.findViewById(R.id.ShareStatusMessageField)).getText().toString());
		text.append("a");
		// The over-limit share is refused on the screen: the status field shows the too-long
		// message and the screen stays open.
		post.findViewById(R.id.SharingAction).performClick();
		assertEquals(post.getString(R.string.share_twitter_count_too_long), ((TextView) post.findViewById(R.id.ShareStatusMessageField)).getText().toString());
		assertFalse(post.isFinishing());
	}

	// ---- helpers

	private static SharedPreferences prefs() {
		// The app's preferences file, where sign-ins store their usernames under flip.settings.*
		// keys.
		return app().getSharedPreferences("Main", Context.MODE_PRIVATE);
	}

	/** The Settings hub from the main menu, and a tap on that entry of its accounts (0 FlipShare, 1 Facebook, 2 Twitter, 3 YouTube). */
	private Activity account(int n) throws Exception {
		shadowOf(first_).clickMenuItem(MainMenuController.SETTINGS_ID);
		Settings hub = start(nextStarted(first_));
		((ViewGroup) hub.findViewById(R.id.SettingsAccounts)).getChildAt(2 * n).performClick();
		return hub;
	}

	/** The library from the main menu, those media checked and shared: the share targets. */
	private Activity shareFromLibrary(String... titles) throws Exception {
		shadowOf(first_).clickMenuItem(MainMenuController.LIBRARY_ID);
		Collection library = start(nextStarted(first_));
		// Import runs in the background, so the test waits until exactly one visible thumbnail per
		// title is shown; any other medium would make the wait time out.
		assertTrue(waitFor(() -> thumbnails(library.getListView(), new ArrayList<>()).size() == titles.length));
		library.findViewById(R.id.CloseButton).performClick(); // the first start's bubble
		library.findViewById(R.id.SharingButton).performClick();
		// Lets the list redraw in sharing mode before the thumbnails are collected again.
		idle();
		// Every visible thumbnail is checked, so the titles give only the count, not which media
		// are shared.
		for (ThumbnailItem t : thumbnails(library.getListView(), new ArrayList<>()))
			t.performClick();
		library.findViewById(R.id.SharingAction).performClick();
		return start(nextStarted(library));
	}

	private static List<ThumbnailItem> thumbnails(View view, List<ThumbnailItem> found) {
		// A depth-first walk: a visible ThumbnailItem is collected without looking inside it, and
		// any other group is searched child by child.
		if (view instanceof ThumbnailItem && view.getVisibility() == View.VISIBLE)
			found.add((ThumbnailItem) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				thumbnails(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	/** The imported medium, once the app's own upload has put it on the service. */
	private static MediaInstance onService(String title) throws Exception {
		// Picks the first imported medium with that title, queues its upload and waits until it
		// has a remote URL and an asset id; an AssertionError carrying the title means no medium
		// matched.
		for (Object m : ViewPorts.getInstance().getImported())
			if (title.equals(((MediaInstance) m).title_)) {
				MediaInstance media = (MediaInstance) m;
				FileTransferManager.Instance().AddUpload(media.mediaInstanceId_, 0);
				assertTrue(waitFor(() -> media.hasRemoteUrl() && media.getAssetId() != null));
				return media;
			}
		throw new AssertionError(title);
	}

	/** A share screen's intent as a screen without the library's direct-upload flag (details, player) opens it. */
	private static Intent shareScreen(Class<?> screen, MediaInstance media) {
		// The intent carries only the media, as a single-element vector, with the share screen as
		// its target.
		Intent intent = new Intent(app(), screen);
		IntentUtils.setIntentMedia(intent, IntentUtils.vectorize(media));
		return intent;
	}

	private static void describe(YouTubeDescription screen, String title, String text) {
		((TextView) screen.findViewById(R.id.ShareTitleField)).setText(title);
		((TextView) screen.findViewById(R.id.ShareDescriptionField)).setText(text);
		((Spinner) screen.findViewById(R.id.VideoCagegoryField)).setSelection(5);
		screen.findViewById(R.id.SharingAction).performClick();
		// The screen closes as soon as it hands off the share; the tests then wait on the stub or
		// the service for the result.
		assertTrue(screen.isFinishing());
	}

	private static List<Share> shares(String token) {
		try {
			// Checked exceptions are rethrown as AssertionError so that the call can run inside
			// waitFor lambdas.
			return FlipShareService.readShares(token, 0, 0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The first post of that kind in posting order, or null if there is none.
	 */
	private static FacebookStub.Post post(FacebookStub.User user, String kind) {
		for (FacebookStub.Post p : user.posts_)
			if (p.kind_.equals(kind))
				return p;
		return null;
	}

	private static void tap(Activity activity, String label) {
		// Searches only the rows currently laid out as children; each row whose label matches is
		// clicked, with its index as both position and id.
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.Label)).getText().toString().equals(label))
				list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Hands the screen's WebViewClient a page that its sign-in page sent the browser on to. */
	private static void page(Activity screen, String url) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		// Waits until the screen has loaded its sign-in URL, so that its WebView is set up before
		// the next page is handed over.
		assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		// Only onPageStarted is called and the page is never loaded; idle() runs whatever the
		// client posted to the main looper.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		idle();
	}

	/** The error dialog that the screen shows, confirmed: the screen closes with 1003. */
	private static void confirmError(Activity screen, int message) throws Exception {
		// The dialog may appear after background work, so the test waits until the latest dialog
		// is showing, then checks its message against the given string.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1003, shadowOf(screen).getResultCode());
	}

	/** Opens the sign-in page that the screen's WebView was given, as it would, and hands its WebViewClient the page it is sent on to. */
	private static void signIn(Activity screen) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.webview);
		assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		// Fetches the sign-in URL from the stub directly with redirects off; the 302's Location is
		// the callback page the browser would have opened.
		HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		page(screen, signIn.getHeaderField("Location"));
	}
}
