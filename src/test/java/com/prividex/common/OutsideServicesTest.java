package com.prividex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prividex.android.bitly.AndroidBitlyAgent;
import com.prividex.android.facebook.AndroidFacebookAgent;
import com.prividex.android.twitter.AndroidTwitterAgent;
import com.prividex.android.twitter.AndroidTwitterSession;
import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.android.youtube.AndroidYouTubeAuthSubSession;
import com.prividex.android.youtube.AndroidYouTubeProfileAgent;
import com.prividex.android.youtube.AndroidYouTubeSessionTokenRetriever;
import com.prividex.android.youtube.AndroidYouTubeUploadAgent;
import com.prividex.common.facebook.FacebookLinksPost;
import com.prividex.common.facebook.FacebookLogin;
import com.prividex.common.facebook.FacebookLogout;
import com.prividex.common.facebook.FacebookMethod;
import com.prividex.common.facebook.FacebookPhotoUpload;
import com.prividex.common.facebook.FacebookPhotosCreateAlbum;
import com.prividex.common.facebook.FacebookPhotosGetAlbums;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.facebook.FacebookUserName;
import com.prividex.common.facebook.FacebookUtils;
import com.prividex.common.facebook.FacebookVideoUpload;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.twitter.TwitterStatusesUpdate;
import com.prividex.common.twitter.TwitterVerifyCredentials;
import com.prividex.common.usage.UsageTracker;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.XMLUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import flipstub.FacebookStub;
import flipstub.OutsideServices;
import flipstub.TwitterStub;
import flipstub.YouTubeStub;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;

/**
 * The outside services' clients (Twitter, Facebook, YouTube and AuthSub, bit.ly, usage logs) against the stand-ins
 * of stubs/ on ports 80 and 443, reached through the hosts file and trust store given to the test JVM.
 */
@RunWith(HttpClientTestRunner.class)
public class OutsideServicesTest {
	/**
	 * Static so that one pair of servers serves every test in the class.
	 */
	private static OutsideServices outside_;

	/** Started once Robolectric has set up its security providers, which the https server then uses. */
	@Before
	public void start() throws Exception {
		// Started only when not already running, so later tests reuse it.
		if (outside_ == null)
			outside_ = OutsideServices.start(80, 443);
	}

	@AfterClass
	public static void stop() {
		outside_.stop();
		// Cleared so that a later run of the class starts the servers again.
		outside_ = null;
	}

	/** Opens a sign-in page as the WebView would and gives the callback url it sends the browser to. */
	private static String callback(String page) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		// Redirects are turned off so the 302 can be checked and its Location header read, as a
		// browser would follow it.
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	private static File file(String name, String content) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void twitterSignsInVerifiesAndPosts() throws Exception {
		AndroidTwitterSession session = new AndroidTwitterSession();
		OAuthProvider provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token",
				"https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");
		// The request token is fetched with a callback URL, and the sign-in page's redirect gives
		// that callback; the verifier is everything after oauth_verifier= (15 characters).
		String page = callback(provider.retrieveRequestToken(session.getConsumer(), "http://www.app-callback.example/en-ca/support"));
		provider.retrieveAccessToken(session.getConsumer(), page.substring(page.indexOf("oauth_verifier=") + 15));

		AndroidTwitterAgent agent = new AndroidTwitterAgent(session);
		assertEquals(TwitterStub.DEFAULT_SCREEN_NAME, agent.execute(new TwitterVerifyCredentials()));
		Node reply = (Node) agent.execute(new TwitterStatusesUpdate("Look at this & that http://bit.ly/x", 12.5, -3.25));
		Node status = XMLUtils.findFirstMatchingChildNode(reply, "status");
		assertEquals("Look at this & that http://bit.ly/x", XMLUtils.extractString(status, "text"));
		TwitterStub.Status kept = outside_.twitter_.statuses().get(0);
		assertEquals(XMLUtils.extractString(status, "id"), String.valueOf(kept.id_));
		assertEquals("12.5", kept.latitude_);
	}

	@Test
	public void facebookConnectsAndPostsLinkPhotoAndVideo() throws Exception {
		AndroidFacebookAgent agent = new AndroidFacebookAgent(RuntimeEnvironment.getApplication());
		// decodeUrl is overridden to decode the callback with java.net.URLDecoder.
		FacebookLogin login = new FacebookLogin(FacebookLogin.TOUCH_LOGIN_URL, "key", "secret", "publish_stream") {
			@Override
			protected String decodeUrl(String url) {
				return URLDecoder.decode(url);
			}
		};
		// Feeding the redirect target to onNewPage must complete the login and yield the session
		// used below.
		assertEquals(FacebookLogin.RESULT_SUCCESS, login.onNewPage(callback(login.getLoginUrl()), agent));
		FacebookSession session = login.getSession();
		assertTrue(FacebookUtils.isUserLoggedIn(session, agent, "publish_stream"));
		// The granted permissions cover publish_stream and video_upload, but not email.
		assertTrue(FacebookUtils.hasPermissions(session, agent, "publish_stream,video_upload"));
		assertFalse(FacebookUtils.hasPermissions(session, agent, "email"));
		assertEquals(FacebookStub.DEFAULT_NAME, agent.executeMethod(new FacebookUserName(session, "key"), session.getSecret()));

		// The album id returned here is both where the photo is uploaded and what the photo reply
		// must contain.
		String aid = (String) agent.executeMethod(new FacebookPhotosCreateAlbum(session, "key", "Trip"), session.getSecret());
		FacebookPhotoUpload photo = new FacebookPhotoUpload(session, "key", "At the lake", aid);
		File jpeg = file("lake.jpg", "jpeg bytes");
		// Data is an inner class, so it is created through the method instance; image_ marks the
		// upload as a photo.
		FacebookMethod.Data data = photo.new Data();
		data.image_ = true;
		data.filename_ = "file://" + jpeg.getPath();
		photo.setData(data);
		assertTrue(((String) agent.executeMethod(photo, session.getSecret())).contains("<aid>" + aid + "</aid>"));
		Vector albums = (Vector) agent.executeMethod(new FacebookPhotosGetAlbums(session, "key"), session.getSecret());
		assertEquals(aid, ((FacebookPhotosGetAlbums.AlbumInfo) albums.get(0)).aid_);

		FacebookVideoUpload video = new FacebookVideoUpload(session, "key", "Clip", "A clip");
		data = video.new Data();
		data.filename_ = "file://" + file("clip.3gp", "video bytes").getPath();
		video.setData(data);
		agent.executeMethod(video, session.getSecret());
		String linkId = (String) agent.executeMethod(new FacebookLinksPost(session, "key", "http://bit.ly/x", "Look"), session.getSecret());

		List<FacebookStub.Post> posts = outside_.facebook_.user(FacebookStub.DEFAULT_NAME).posts_;
		assertEquals("At the lake", posts.get(0).text_);
		assertEquals(jpeg.length(), posts.get(0).size_);
		assertEquals("Clip", posts.get(1).text_);
		assertEquals(linkId, posts.get(2).id_);
		assertEquals("http://bit.ly/x", posts.get(2).url_);

		agent.executeMethod(new FacebookLogout(session, "key"), session.getSecret());
		// After logout the same session no longer counts as logged in.
		assertFalse(FacebookUtils.isUserLoggedIn(session, agent, "publish_stream"));
	}

	@Test
	public void youTubeSignsInReadsProfileAndUploads() throws Exception {
		// The AuthSub page redirects to the next URL with the token after token= (6 characters),
		// which is then exchanged for a session token.
		String page = callback("https://www.google.com/accounts/AuthSubRequest?next=" + URLEncoder.encode("http://www.share-portal.example/login.aspx", "UTF-8")
				+ "&scope=" + URLEncoder.encode("http://gdata.youtube.com", "UTF-8") + "&session=1&secure=0");
		AndroidYouTubeAuthSubSession session = new AndroidYouTubeAuthSubSession();
		session.setToken(new AndroidYouTubeSessionTokenRetriever().retrieveToken(session, page.substring(page.indexOf("token=") + 6)));
		assertEquals(YouTubeStub.DEFAULT_USERNAME, new AndroidYouTubeProfileAgent(session).getUsername());

		File clip = file("clip.mp4", "mp4 bytes");
		MediaInstance media = new MediaInstance();
		media.mediaInstanceId_ = "m1";
		media.type_ = MediaInstance.TYPE_VIDEO;
		media.title_ = "Lake & hills";
		media.localUrl_ = "file://" + clip.getPath();
		new AndroidYouTubeUploadAgent(session, RuntimeEnvironment.getApplication()).upload(media);
		YouTubeStub.Video video = outside_.youtube_.videos().get(0);
		assertEquals("Lake &amp; hills", video.title_);
		assertEquals("clip.mp4", video.slug_);
		assertEquals(clip.length(), video.size_);
		assertTrue(video.private_);
	}

	@Test
	public void bitlyShortensToAnUrlThatLeadsBack() throws Exception {
		String shortUrl = new AndroidBitlyAgent().shorten("http://example.com/share?id=1&x=2");
		assertTrue(shortUrl.startsWith("http://bit.ly/"));
		assertEquals("http://example.com/share?id=1&x=2", outside_.bitly_.longUrl(shortUrl.substring(14)));
		assertEquals(shortUrl, new AndroidBitlyAgent().shorten("http://example.com/share?id=1&x=2"));
	}

	@Test
	public void usageTrackerPostsItsEvents() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The device id is set before the tracker is created, and the tracker is given a
		// main-looper handler.
		DeviceUtils.setDeviceId("0123456789abcdef");
		AndroidUsageTracker.createInstance(context, new Handler(Looper.getMainLooper()));
		try {
			AndroidUsageTracker.getInstance().registerSharing(UsageTracker.PARTNER_YOUTUBE, new Date(), 1234, true);
			// The tracker posts its event asynchronously; the loop polls for up to about 10
			// seconds before the payload is read.
			for (int i = 0; i < 100 && outside_.usage_.payloads().isEmpty(); i++)
				Thread.sleep(100);
			String payload = outside_.usage_.payloads().get(0);
			assertTrue(payload.contains("<sharingPartner>YOUTUBE</sharingPartner>"));
			assertTrue(payload.contains("<uploadSize>1234</uploadSize>"));
		} finally {
			// Runs in finally so that the tracker singleton does not leak into other tests even if
			// an assertion fails.
			AndroidUsageTracker.removeInstance();
		}
	}
}
