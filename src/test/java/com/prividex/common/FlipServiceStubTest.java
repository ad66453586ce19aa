/*
 * Runs the app's SOAP tasks and REST calls end to end against a FlipServiceStub that is started
 * once for the class and reached over real HTTP. Before each test, the accounts in the shared
 * FlipSettings singleton are cleared, the stub's SOAP and REST URLs are entered through the
 * Servers activity, and the FlipShareThreadPool singleton is rebuilt from the saved settings.
 * Tests start tasks through run and fails, which wait on a latch-backed listener. Account and
 * device confirmations are completed by followMailedLink, which reads the stub's outbox. The stub,
 * the settings singleton, the pool and the DEVICE id are shared by every test.
 */
package com.prividex.common;

import static com.prividex.android.JobSupport.NO_SAVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.prividex.android.backend.ContactsAdapter;
import com.prividex.android.media.MediaUploadTask;
import com.prividex.android.media.ProfilePicture;
import com.prividex.android.media.Upload;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ServerInfo;
import com.prividex.android.soap.WebServiceHelperAndroid;
import com.prividex.android.timeline.Comment;
import com.prividex.android.timeline.Group;
import com.prividex.android.timeline.Share;
import com.prividex.android.ui.R;
import com.prividex.android.ui.Servers;
import com.prividex.android.utils.AndroidUploadTask;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.ViewPortCache;
import com.prividex.common.flipshare.*;
import com.prividex.common.flipshare.parsers.ViewPortParser;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.rest.FlipShareServiceError;
import com.prividex.common.schemas.Contact;
import com.prividex.common.soap.*;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

import flipstub.FlipServiceStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's SOAP tasks and REST calls against the stubs/ stand-in for its service, started on a free port
 * and set as the server URLs through the Servers screen. E-mail authorizations are confirmed by following the
 * link of the mail the stand-in sends.
 */
@RunWith(HttpClientTestRunner.class)
public class FlipServiceStubTest {
	/**
	 * One random device id is used for every logon and authorization in all tests of the class, so
	 * the stub sees a single device throughout.
	 */
	private static final String DEVICE = UUID.randomUUID().toString();
	private static FlipServiceStub stub_;
	private Context context_;

	@BeforeClass
	public static void startStub() throws IOException {
		// Started once for the class; each @Before reads its URLs to fill the Servers screen.
		stub_ = FlipServiceStub.start(0);
	}

	@AfterClass
	public static void stopStub() {
		// Drops the pool singleton built in pointSettingsAtStub, so no pool bound to this stub's
		// URL outlives the class.
		FlipShareThreadPool.removeInstance();
		stub_.stop();
	}

	@Before
	public void pointSettingsAtStub() throws FlipException {
		context_ = RuntimeEnvironment.getApplication();
		// The supplier reads the field on each call, so it follows context_ as it is reassigned
		// before every test.
		WebServiceHelperAndroid.register(() -> context_);
		FlipSettings settings = FlipSettings.GetInstance();
		// Mode 0 is Context.MODE_PRIVATE.
		settings.setPreferences(context_.getSharedPreferences("flip-test", 0));
		// Always removing index 0 until the count reaches zero empties the accounts that earlier
		// tests added through signIn and addAccount.
		while (settings.getAccountCount() > 0)
			settings.removeAccount(0);
		// The URLs go through the real Servers activity: its two edit texts are filled and its OK
		// button is clicked, so the test depends on that screen saving the settings.
		Servers screen = Robolectric.buildActivity(Servers.class).setup().get();
		((EditText) screen.findViewById(R.id.DemoServerEditText)).setText(stub_.getSoapUrl());
		((EditText) screen.findViewById(R.id.DemoRestServerEditText)).setText(stub_.getRestUrl());
		screen.findViewById(R.id.DemoChangeSettingsOK).performClick();
		ServerInfo server = settings.getServerSettings();
		// Confirms that the click stored the SOAP URL before the pool is rebuilt from it.
		assertEquals(stub_.getSoapUrl(), server.getServerURL());
		// The pool is removed and created again because createInstance takes the URL and namespace
		// given here; an instance from a previous test could still hold other settings.
		FlipShareThreadPool.removeInstance();
		FlipShareThreadPool.createInstance(server.getServerURL(), server.getServerNamespace());
	}

	@Test
	public void soapAccountAndDeviceAuthorization() throws Exception {
		String email = "device@example.com";
		// Before any authorization or password, the address reports no password.
		assertEquals(Boolean.FALSE, run(l -> new HasPasswordTask(email, l, null)));
		AuthorizeDomainResult auth = (AuthorizeDomainResult) run(l -> new AuthorizeDomainTask(email, "Dee", "Phone", DEVICE, "en_US", "Phone",
				"Android", "15", "FlipShare_Android", l, null));
		String token = auth.authorizationToken_;
		// The token stays pending until the mailed link is followed; the same task then reports
		// Successful and not pending.
		assertTrue(((DomainAuthorizationStatus) run(l -> new DomainAuthorizationStatusTask(token, l, null))).isPending());
		followMailedLink(email);
		DomainAuthorizationStatus status = (DomainAuthorizationStatus) run(l -> new DomainAuthorizationStatusTask(token, l, null));
		assertEquals("Successful", status.status_);
		assertFalse(status.isPending());

		// Sets the frequency and reads it back to check that WEEKLY round-trips through the stub.
		run(l -> new SetNotificationFrequencyTask(token, new NotificationFrequency(NotificationFrequency.Frequency.WEEKLY), l, null));
		assertEquals(NotificationFrequency.Frequency.WEEKLY, ((NotificationFrequency) run(l -> new GetNotificationFrequencyTask(token, l, null))).frequency_);

		// A new password only counts after its mailed link is followed, which is why
		// HasPasswordTask is asked only afterwards.
		FlipShareService.setPassword(email, "secret12");
		followMailedLink(email);
		assertEquals(Boolean.TRUE, run(l -> new HasPasswordTask(email, l, null)));
		AuthorizeDomainResult byPassword = (AuthorizeDomainResult) run(l -> new AuthorizeDomainByPasswordTask(email, "Dee", "Tablet", DEVICE,
				"en_US", "secret12", "Tablet", "Android", "15", "FlipShare_Android", l, null));
		assertEquals("Successful", ((DomainAuthorizationStatus) run(l -> new DomainAuthorizationStatusTask(byPassword.authorizationToken_, l, null))).status_);
		// fails returns the error instead of throwing, so the wrong-password case can be
		// inspected; its response code must be Security_Unauthorized.
		FlipException wrong = fails(l -> new AuthorizeDomainByPasswordTask(email, "Dee", "Tablet", DEVICE, "en_US", "wrong", "Tablet", "Android", "15",
				"FlipShare_Android", l, null));
		assertEquals("Security_Unauthorized", ((FlipShareException) wrong).getResponse().getCode());
	}

	@Test
	public void soapUploadPathMediaAndViewPort() throws Exception {
		String email = "soap@example.com";
		String token = signIn(email, true);
		// 40000 bytes from a Random seeded with that length, so every run uploads the same data.
		final byte[] video = randomBytes(40000);
		MediaInstance media = localMedia("Video", "Beach");
		UploadInfo info = uploadInfo(token, video, email);
		// Overriding the size and the stream makes the task upload the in-memory bytes instead of
		// reading the media's localUrl_.
		AndroidUploadTask upload = new AndroidUploadTask(NO_SAVE, "upload", media, info, context_, null) {
			public long getFileSize(MediaInstance m) {
				return video.length;
			}

			public InputStream openReadFile(MediaInstance m) {
				return new ByteArrayInputStream(video);
			}
		};
		upload.run();
		// A null result together with isCompleted marks a successful upload.
		assertNull(upload.getResult());
		assertTrue(upload.isCompleted());
		// Read after the upload; this id drives the state, channel, viewport and play checks
		// below.
		String mediaId = media.mediaInstanceId_;
		assertEquals("SharingState_Active", ((GetMediaStateResult) run(l -> new GetMediaStateTask(token, mediaId, l, null))).state_);
		// Asking again with the same signature must give an upload URL on the stub's base URL and
		// a header that starts with token=.
		GetMediaUploadInfoResult again = (GetMediaUploadInfoResult) run(l -> new GetMediaUploadInfoTask(token, info.signature, l, null));
		assertTrue(again.uploadUrl_.startsWith(stub_.getBaseUrl()) && again.headerData_.startsWith("token="));

		// The task's result is the new channel's id.
		String channelId = (String) run(l -> new CreateChannelTask(token, "Trip", vector("friend@example.com"), "Summer", true, true, l, null));
		FlipShareService.addAssetToChannel(token, channelId, mediaId);
		run(l -> new SetFavoriteTask(token, channelId, mediaId, true, l, null));
		run(l -> new SetViewCountTask(token, channelId, mediaId, l, null));

		// Fetched in the compact form; the channel named Trip must list the uploaded media first.
		ViewPort vp = fetchViewPort(token, false);
		Frame trip = frame(vp.senders_, "Trip");
		assertEquals(mediaId, ((MediaInstance) trip.media_.get(0)).mediaInstanceId_);
		// the same tree with each element on a line of its own reads alike
		assertEquals(mediaId, ((MediaInstance) frame(fetchViewPort(token, true).senders_, "Trip").media_.get(0)).mediaInstanceId_);
		assertEquals(mediaId, ((MediaInstance) vp.favorites_.get(0)).mediaInstanceId_);
		ViewPortCache cache = new ViewPortCache(context_);
		ViewPorts.getInstance().setCache(cache);
		ViewPorts.getInstance().setViewPort(vp);
		// The task caches on its own thread; the loop polls up to 100 times at 100 ms, about 10
		// seconds, until the port appears under the token.
		new CacheViewPortTask(token, cache, vp);
		for (int i = 0; i < 100 && cache.GetPortById(token) == null; i++)
			Thread.sleep(100);
		assertNotNull(cache.GetPortById(token));

		MediaInstance played = (MediaInstance) trip.media_.get(0);
		// The URL built from the media's wifi token must serve exactly the uploaded bytes.
		String url = (String) run(l -> new PlayTokenUrlTask(token, played.tokenWifi_, l, null));
		assertArrayEquals(video, get(url));
		String reshare = (String) run(l -> new GetReshareUrlTask(token, UUID.randomUUID().toString(), mediaId, "Look", l, null));
		// The reshare page must contain the media's url_.
		assertTrue(new String(get(reshare)).contains(played.url_));

		// The recipient named at channel creation signs in without becoming primary; his viewport
		// must show the owner as the sender and the media as a new video.
		String friend = signIn("friend@example.com", false);
		ViewPort friends = fetchViewPort(friend, false);
		assertEquals(email, ((Sender) friends.received_.get(0)).email_);
		assertEquals(mediaId, ((MediaInstance) friends.newVideos_.get(0)).mediaInstanceId_);
	}

	@Test
	public void restAccountsAndSessions() throws Exception {
		String email = "rest@example.com";
		// An unknown address is nonexistent; after createAccount, a second create fails, and the
		// service's error code is found on the exception's cause.
		assertEquals(FlipShareService.ACCOUNT_NONEXISTENT, FlipShareService.getAccountStatus(email));
		FlipShareService.createAccount(email, email);
		FlipException dup = fails(l -> FlipShareService.createAccount(email, email));
		assertEquals(FlipShareService.ALREADY_EXISTS, ((FlipShareServiceError) dup.getCause()).getErrorCode());
		assertEquals(FlipShareService.ACCOUNT_NO_PASSWORD, FlipShareService.getAccountStatus(email));

		// Logging on without a password gives a pending token that becomes successful only after
		// the mailed link is followed.
		String pending = FlipShareService.logOn(email, email, DEVICE);
		assertEquals(FlipShareService.AUTH_PENDING, FlipShareService.checkAuthByEmailStatus(pending));
		followMailedLink(email);
		assertEquals(FlipShareService.AUTH_SUCCESSFUL, FlipShareService.checkAuthByEmailStatus(pending));

		FlipShareService.setPassword(email, "secret12");
		// The status stays ACCOUNT_NO_PASSWORD until the password's link is followed.
		assertEquals(FlipShareService.ACCOUNT_NO_PASSWORD, FlipShareService.getAccountStatus(email));
		followMailedLink(email);
		assertEquals(FlipShareService.ACCOUNT_PASSWORD, FlipShareService.getAccountStatus(email));
		// A wrong password must fail; the right one gives the token that is stored as the primary
		// account.
		assertNotNull(fails(l -> FlipShareService.logOn(email, email, "wrong", DEVICE)));
		String token = FlipShareService.logOn(email, email, "secret12", DEVICE);
		addAccount(email, token, true);
		// After the update, the new password must be accepted for logon.
		FlipShareService.updateAccount(email, "Rita", "secret34");
		assertNotNull(FlipShareService.logOn(email, email, "secret34", DEVICE));

		ProfilePicture picture = FlipShareService.getProfilePicture(token);
		assertEquals('P', (char) get(picture.getUrl())[1]);
		// Logging out the earlier pending token makes its status AUTH_INVALID.
		FlipShareService.logOut(pending);
		assertEquals(FlipShareService.AUTH_INVALID, FlipShareService.checkAuthByEmailStatus(pending));
	}

	@Test
	public void restMediaChannelsContactsAndShares() throws Exception {
		String email = "owner@example.com";
		String token = signIn(email, true);
		final byte[] video = randomBytes(50000);
		MediaInstance media = localMedia("Video", "Clip");
		UploadInfo info = uploadInfo(token, video, email);
		// Same in-memory overrides as the SOAP upload, here on MediaUploadTask.
		MediaUploadTask upload = new MediaUploadTask(NO_SAVE, "upload", media, info, context_, null) {
			public long getFileSize(MediaInstance m) {
				return video.length;
			}

			public InputStream openReadFile(MediaInstance m) {
				return new ByteArrayInputStream(video);
			}
		};
		upload.run();
		assertTrue(upload.isCompleted());
		// The asset id is set on the media by the upload.
		String assetId = media.getAssetId();
		assertNotNull(assetId);
		// Exactly one upload is listed for the signature; a second upload under the signature with
		// -2 appended gets its own token, while acknowledging it under an unknown first argument
		// fails.
		assertEquals(1, FlipShareService.listUploads(info.signature).size());
		Upload again = FlipShareService.createUpload(media, info.signature + "-2");
		assertNotNull(again.getToken());
		assertNotNull(fails(l -> FlipShareService.ackMediaUpload("unknown", again.getUploadId())));
		FlipShareService.updateAssetInformation(token, assetId, "Sunset", "At the beach");
		assertEquals("At the beach", FlipShareService.getAssetDescription(token, assetId));
		MediaInstance remote = new MediaInstance();
		remote.mediaInstanceId_ = assetId;
		remote.authorizationToken_ = token;
		// The low-quality URL must end with quality=low; the other video URL and the image URL
		// must both serve the uploaded bytes.
		assertTrue(FlipShareService.getVideoUrl(remote, false).endsWith("quality=low"));
		assertArrayEquals(video, get(FlipShareService.getVideoUrl(remote, true)));
		assertArrayEquals(video, get(FlipShareService.getImageUrl(remote, true)));

		String binId = (String) run(l -> new CreateChannelTask(token, "Family", vector("friend2@example.com"), "Trip", true, false, l, null));
		// Renames the channel; the recipient list is then read back in the order the addresses
		// were added.
		FlipShareService.updateChannel(token, binId, "Family 2010", "Trip", true, true);
		FlipShareService.addRecipientToChannel(token, binId, "aunt@example.com", "Aunt");
		assertEquals(vector("friend2@example.com", "aunt@example.com"), run(l -> new GetRecipientsTask(token, binId, l, null)));
		FlipShareService.removeRecipientFromChannel(token, binId, "aunt@example.com");
		assertEquals(1, FlipShareService.getRecipientList(token, binId).size());
		FlipShareService.addAssetToChannel(token, binId, assetId);
		assertEquals("Sunset", FlipShareService.readChannelAssets(token, binId).get(0).title_);
		// Both removeAssetFromChannel and deleteAssetFromChannel are exercised; after the asset is
		// re-added and deleted, the channel has no assets.
		FlipShareService.removeAssetFromChannel(token, binId, assetId);
		FlipShareService.addAssetToChannel(token, binId, assetId);
		FlipShareService.deleteAssetFromChannel(token, binId, assetId);
		assertEquals(0, FlipShareService.readChannelAssets(token, binId).size());
		// DeleteChannelTask yields the deleted id, and any later call on that channel must fail.
		assertEquals(binId, run(l -> new DeleteChannelTask(token, binId, l, null)));
		assertNotNull(fails(l -> FlipShareService.getRecipientList(token, binId)));

		String fred = FlipShareService.createContact(token, "friend2@example.com", "Fred Friend");
		String aunt = FlipShareService.createContact(token, "aunt@example.com", "Ann Aunt");
		// The group starts with only Fred; readContactsForGroup fills the group object's contact
		// list from the stub.
		String groupId = FlipShareService.createContactGroup(token, "Pals", new ArrayList<String>(Arrays.asList(fred)));
		Group group = FlipShareService.readContactGroups(token).get(0);
		assertEquals("Pals", group.getName());
		FlipShareService.readContactsForGroup(group);
		assertEquals("friend2@example.com", group.getContacts().get(0).getEmail());
		// addContact only changes the local group; addGroupContact sends it, and reading again
		// shows 2 contacts, then 1 after deleteGroupContact.
		group.addContact(aunt, "aunt@example.com");
		FlipShareService.addGroupContact(group);
		FlipShareService.readContactsForGroup(group);
		assertEquals(2, group.getContacts().size());
		FlipShareService.deleteGroupContact(group, aunt);
		FlipShareService.readContactsForGroup(group);
		assertEquals(1, group.getContacts().size());
		// Removing aunt from the group leaves her in the account's email-to-contact-id mapping.
		assertEquals(aunt, FlipShareService.downloadContactsMapping(token).get("aunt@example.com"));
		// The first contact's first name, Fred, comes from the contact created as Fred Friend.
		ArrayList<Contact> contacts = FlipShareService.getContactsFromAccount(MiscUtils.getPrimaryAccount(), 0, 0);
		assertEquals("Fred", contacts.get(0).getFirstName());
		// The map is keyed by account token; the owner's list holds the two contacts created
		// above.
		HashMap downloaded = FlipShareService.downloadContacts(() -> false);
		assertEquals(2, ((ArrayList) downloaded.get(token)).size());
		ContactsAdapter db = new ContactsAdapter(context_);
		db.open();
		// ContactListTask fills the local database asynchronously; the loop polls for aunt for up
		// to about 10 seconds.
		new ContactListTask(context_);
		for (int i = 0; i < 100 && db.getContact(aunt).getCount() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, db.getContact(aunt).getCount());
		db.close();

		run(l -> new ShareToChannelTask(new ChannelInfo(token, "Pals post", "Hello", true, true), vector(assetId), groupId, l, null));
		run(l -> new ShareByEmailTask(token, UUID.randomUUID().toString(), vector(assetId), "For you", "Hi", vector("new@example.com"), l, null, true));
		ArrayList<Share> mine = FlipShareService.readShares(token, 0, 0);
		assertEquals("For you", mine.get(0).title_);
		assertEquals("Pals post", mine.get(1).title_);
		assertEquals(3, FlipShareService.downloadContactsMapping(token).size());
		// The group member sees the share with the asset's updated title and comments on it as
		// himself.
		String friendToken = signIn("friend2@example.com", false);
		Share shared = FlipShareService.readShares(friendToken, 0, 0).get(0);
		assertEquals("Sunset", shared.media_.get(0).title_);
		assertNotNull(FlipShareService.postComment("Nice!", shared));
		Comment comment = FlipShareService.readShareComments(shared).get(0);
		assertEquals("Nice!", comment.text_);
		assertEquals("friend2@example.com", comment.author_.email_);
		// Deleting the only group leaves none.
		FlipShareService.deleteGroup(group);
		assertEquals(0, FlipShareService.readContactGroups(token).size());

		ArrayList<String> ids = new ArrayList<String>(Arrays.asList(assetId));
		// Twitter sharing yields null until credentials are registered and a value afterwards;
		// Facebook is registered before its first share.
		assertNull(FlipShareService.shareToTwitter(token, "Clip", "Look", ids));
		FlipShareService.registerTwitter(token, "tw-token", "tw-key");
		assertNotNull(FlipShareService.shareToTwitter(token, "Clip", "Look", ids));
		FlipShareService.registerFacebook(token, "fb-token", "fb-key");
		assertNotNull(FlipShareService.shareToFacebook(token, "Clip", "Look", ids));
		// The Facebook auth token read from the share-destination URL must carry the registered
		// token.
		assertEquals("access_token=fb-token",
				FlipShareService.getFacebookAuthToken(stub_.getRestUrl() + "/accounts/self/sharedestinations/FACEBOOK?token=" + token));
		FlipShareService.registerYouTube(token, "yt-token");
		String youTube = FlipShareService.shareYouTube(token, "Look", assetId);
		// The stub reports progress 100; after YouTube is registered with an empty token, sharing
		// yields null.
		assertEquals(100, FlipShareService.getYouTubeProgress(token, youTube));
		FlipShareService.registerYouTube(token, "");
		assertNull(FlipShareService.shareYouTube(token, "Look", assetId));
	}

	// ---- helpers

	private interface Start {
		/**
		 * A lambda either starts a task that reports to the listener or makes a direct call that
		 * may throw FlipException.
		 */
		void start(FlipShareTask.ITaskListener listener) throws Exception;
	}

	/** Waits for a task's listener (or takes a plain call's value) and returns its result. */
	private static final class Result implements FlipShareTask.ITaskListener {
		/**
		 * Count 1: whichever callback comes first releases the waiting thread.
		 */
		final CountDownLatch done_ = new CountDownLatch(1);
		Object value_;
		FlipException error_;

		public void onSuccess(Object taskId, Object value) {
			value_ = value;
			done_.countDown();
		}

		public void onFailure(Object taskId, FlipException ex) {
			error_ = ex;
			done_.countDown();
		}
	}

	/**
	 * Rethrows a failure, so tests that expect success get the exception.
	 */
	private static Object run(Start start) throws Exception {
		Result r = outcome(start);
		if (r.error_ != null)
			throw r.error_;
		return r.value_;
	}

	/**
	 * Gives the error, or null if the call succeeded.
	 */
	private static FlipException fails(Start start) throws Exception {
		return outcome(start).error_;
	}

	/**
	 * A FlipException thrown before any callback is passed to onFailure, so synchronous and
	 * asynchronous failures look alike. A Start that neither calls the listener nor throws fails
	 * the 20-second assertion.
	 */
	private static Result outcome(Start start) throws Exception {
		Result r = new Result();
		try {
			start.start(r);
		} catch (FlipException e) {
			r.onFailure(null, e);
		}
		assertTrue("no answer", r.done_.await(20, TimeUnit.SECONDS) || r.done_.getCount() == 0);
		return r;
	}


	/** Follows the confirmation link of the last mail the stand-in sent to that address. */
	private static void followMailedLink(String email) throws IOException {
		// Takes the newest mail; the link is the text after Confirm: (9 characters) up to the next
		// whitespace, and following it must answer with confirmed.
		java.util.List<String> mails = stub_.outbox(email);
		String mail = mails.get(mails.size() - 1);
		String link = mail.substring(mail.indexOf("Confirm: ") + 9).split("\\s")[0];
		assertEquals("confirmed", new String(get(link)));
	}

	/** An account with a confirmed password, logged on; added to the settings like AddAccount does. */
	private String signIn(String email, boolean primary) throws Exception {
		// The order matters: the password counts only after its link is followed, and only then
		// does the password logon succeed.
		FlipShareService.createAccount(email, email);
		FlipShareService.setPassword(email, "secret12");
		followMailedLink(email);
		String token = FlipShareService.logOn(email, email, "secret12", DEVICE);
		addAccount(email, token, primary);
		return token;
	}

	private static void addAccount(String email, String token, boolean primary) throws FlipException {
		// Adds the account to the shared settings singleton; pointSettingsAtStub removes it again
		// before the next test.
		FlipSettings.GetInstance().AddAccount(new AccountInfo(token, email, email, new NotificationFrequency("Immediate"), 0, primary, true));
	}

	private ViewPort fetchViewPort(String token, boolean indented) throws Exception {
		ServerInfo server = FlipSettings.GetInstance().getServerSettings();
		// A one-off WebService subclass sends the GetViewPortTree request directly and returns the
		// raw response stream.
		InputStream in = new WebService(server.getServerURL(), server.getServerNamespace()) {
			InputStream tree() throws FlipException {
				return executeRequestAsIS("GetViewPortTree", "<authorizationToken>" + token + "</authorizationToken><query></query><sort></sort>"
						+ "<depth>0</depth><toplevelStartIndex>0</toplevelStartIndex><toplevelCount>-1</toplevelCount>");
			}
		}.tree();
		if (indented)
			in = new ByteArrayInputStream(new String(in.readAllBytes(), "UTF-8").replace("><", ">\n  <").getBytes("UTF-8"));
		ViewPort vp = ViewPortParser.parse(in, null);
		// Tags the parsed tree with the token it was fetched for.
		vp.setTreeData(token);
		return vp;
	}

	/**
	 * Walks senders, then domains, then frames, and returns the first frame whose name matches; if
	 * none matches, the test fails.
	 */
	private static Frame frame(Vector senders, String name) {
		for (Object s : senders)
			for (Object d : ((Sender) s).domains_)
				for (Object f : ((Domain) d).frames_)
					if (name.equals(((Frame) f).name_))
						return (Frame) f;
		throw new AssertionError("no channel " + name);
	}

	private static MediaInstance localMedia(String type, String title) {
		MediaInstance media = new MediaInstance();
		media.mediaInstanceId_ = UUID.randomUUID().toString();
		media.type_ = type;
		media.title_ = title;
		media.duration_ = 5;
		media.width_ = 320;
		media.height_ = 240;
		media.shared_ = new Date();
		media.localFile_ = true;
		media.localUrl_ = "file:///sdcard/DCIM/" + title + ".3gp";
		return media;
	}

	/** Upload state as the platform's signature would give it: version, start, duration, offset, size, hash, user. */
	private static UploadInfo uploadInfo(String token, byte[] data, String email) throws Exception {
		UploadInfo info = new UploadInfo();
		info.authorizationToken = token;
		info.signature = "1,0,5,0," + data.length + "," + MiscUtils.md5(data, data.length) + "," + email;
		return info;
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		// Seeding with n makes the bytes the same on every run for a given size.
		new Random(n).nextBytes(b);
		return b;
	}

	@SafeVarargs
	private static <T> Vector<T> vector(T... items) {
		return new Vector<T>(Arrays.asList(items));
	}

	private static byte[] get(String url) throws IOException {
		// Reads the whole response body; connection or HTTP errors surface as IOException.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
