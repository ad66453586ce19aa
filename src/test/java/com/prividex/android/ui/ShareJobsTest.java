/*
 * Exercises sharing: a photo sent to Main with ACTION_SEND, several media checked in the library,
 * and the e-mail share screen with its recipient checks. Before each test, phone() installs an
 * empty media store from Phone, drops the ViewPorts singleton, accepts the EULA in useStub's
 * settings and adds a fresh account. Tests then add files to the media store and walk from Main
 * through the intents it starts, mostly by way of openLibrary, which opens the library from the
 * main menu and waits until ViewPorts has imported the expected number of media. Main and any
 * service brought up are held in fields so quit() can destroy them after each test.
 */
package com.prividex.android.ui;

import static com.prividex.android.JobSupport.addAccount;
import static com.prividex.android.JobSupport.app;
import static com.prividex.android.JobSupport.nextStarted;
import static com.prividex.android.JobSupport.start;
import static com.prividex.android.JobSupport.stub;
import static com.prividex.android.JobSupport.useStub;
import static com.prividex.android.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.timeline.Share;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.HttpClientTestRunner;

import flipstub.FlipServiceStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Share targets for media of the library or a file sent from another app; sharing by e-mail. */
@RunWith(HttpClientTestRunner.class)
public class ShareJobsTest {
	/**
	 * Set by startMain and cleared by finishMain, so at most one Main is alive at a time.
	 */
	private ActivityController<Main> main_;
	private AccountInfo me_;
	/**
	 * Services brought up by runStartedService, destroyed in quit.
	 */
	private final List<ServiceController<?>> services_ = new ArrayList<ServiceController<?>>();

	@Before
	public void phone() throws Exception {
		Phone.install();
		ViewPorts.removeInstance();
		useStub().setAgreeEula(true, app());
		// nanoTime makes the address differ between tests, so each test's account and its shares
		// and contacts start empty.
		me_ = addAccount("sharer" + System.nanoTime() + "@example.com");
	}

	@After
	public void quit() {
		// Services are destroyed before Main is finished.
		for (ServiceController<?> service : services_)
			service.destroy();
		finishMain();
	}

	private void finishMain() {
		// The null check lets a test finish Main itself, as at 714, without quit tearing it down a
		// second time.
		if (main_ != null) {
			main_.get().finish();
			main_.pause().stop().destroy();
			main_ = null;
		}
	}

	@Test
	public void photoSentFromTheGalleryOpensTheShareTargets() throws Exception {
		Uri photo = Phone.addPhoto("/sdcard/DCIM/Camera/SHARE_0001.png", "Beach", 64, 48, System.currentTimeMillis());
		// The library is opened once and Main finished, so the ACTION_SEND below starts a new Main
		// with the photo already imported.
		openLibrary(1);
		finishMain();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo);
		// The manifest must route an image ACTION_SEND to Main for the gallery to reach the app.
		assertEquals(Main.class.getName(), app().getPackageManager().resolveActivity(send, 0).activityInfo.name);
		Activity first = start(nextStarted(startMain(send)));
		ShareTargetsList targets = start(nextStarted(first));
		assertEquals(photo.toString(), IntentUtils.getIntentMedia(targets.getIntent()).get(0).localUrl_);
		assertEquals("[Channels, E-mail, Facebook, Twitter]", labels(targets).toString());
		// Row 1 is E-mail in the label order above; the ShareByEmail intent must carry the same
		// media URI.
		tap(targets, 1);
		Intent email = nextStarted(targets);
		assertEquals(ShareByEmail.class.getName(), email.getComponent().getClassName());
		assertEquals(photo.toString(), IntentUtils.getIntentMedia(email).get(0).localUrl_);
	}

	@Test
	public void severalMediaCheckedInTheLibraryGoToTheTargetsAndOnlyTheVideoToYouTube() throws Exception {
		long now = System.currentTimeMillis();
		Phone.addPhoto("/sdcard/DCIM/Camera/SHARE_0001.png", "Beach", 64, 48, now);
		Uri video = Phone.addVideo("/sdcard/DCIM/Camera/SHARE_0002.mp4", "Waves", 64, 48, 5000, now);
		Collection library = openLibrary(2);
		library.findViewById(R.id.CloseButton).performClick();
		library.findViewById(R.id.SharingButton).performClick();
		// Only visible thumbnails holding media count, and the test waits until both the photo and
		// the video have one.
		assertTrue(waitFor(() -> thumbnails(library.getListView(), new ArrayList<ThumbnailItem>()).size() == 2));
		for (ThumbnailItem t : thumbnails(library.getListView(), new ArrayList<ThumbnailItem>()))
			t.performClick();
		library.findViewById(R.id.SharingAction).performClick();
		ShareTargetsList targets = start(nextStarted(library));
		// With a video among the checked media a fifth row, YouTube, appears; it is absent for the
		// photo alone at 720.
		assertEquals("[Channels, E-mail, Facebook, Twitter, YouTube]", labels(targets).toString());
		// Tapping YouTube with a photo and a video checked toasts share_youtube_videos_only and
		// passes on just the video: one of the two media.
		tap(targets, 4);
		assertEquals(targets.getString(R.string.share_youtube_videos_only), ShadowToast.getTextOfLatestToast());
		Intent youTube = nextStarted(targets);
		assertEquals(1, IntentUtils.getIntentMedia(youTube).size());
		assertEquals(video.toString(), IntentUtils.getIntentMedia(youTube).get(0).localUrl_);
	}

	@Test
	public void emailShareGoesToTypedAndAutocompletedRecipientsWhoBecomeContacts() throws Exception {
		FlipShareService.createContact(me_.getAuthorizationToken(), "ann@example.com", "Ann Lee");
		Phone.addPhoto("/sdcard/DCIM/Camera/SHARE_0003.png", "Beach", 64, 48, System.currentTimeMillis());
		// Ann is a server contact and the phone contacts provider is installed, so typing "an" can
		// bring up a completion popup.
		Robolectric.setupContentProvider(ChannelJobsTest.PhoneContacts.class, ContactsContract.AUTHORITY);
		ShareByEmail screen = emailScreen();
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) screen.findViewById(R.id.SharingTargetName);
		type(to, "an");
		assertTrue(waitFor(() -> to.isPopupShowing()));
		// Choosing the first suggestion completes Ann; bob is then typed after it at the cursor.
		to.setListSelection(0);
		to.performCompletion();
		type(to, "bob@example.com");
		type((EditText) screen.findViewById(R.id.ShareTitleField), "Beach day");
		((EditText) screen.findViewById(R.id.ShareDescriptionField)).setText("Look at this");
		screen.findViewById(R.id.SharingAction).performClick();
		// The screen returns RESULT_OK and finishes; the service it started must then be run for
		// the e-mails to go out.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		runStartedService();
		FlipServiceStub stub = stub();
		// Each recipient's outbox is awaited to hold exactly one message.
		assertTrue(waitFor(() -> stub.outbox("bob@example.com").size() == 1 && stub.outbox("ann@example.com").size() == 1));
		Share share = FlipShareService.readShares(me_.getAuthorizationToken(), 0, 10).get(0);
		// Title, description and media count are joined to check all three at once: one photo was
		// imported.
		assertEquals("Beach day/Look at this/1", share.title_ + "/" + share.description_ + "/" + share.media_.size());
		// A TreeSet sorts the two recipients, so the check does not depend on their order in the
		// share.
		assertEquals("[ann@example.com, bob@example.com]", new TreeSet<String>(Arrays.asList(share.recipients_.get(0).email_, share.recipients_.get(1).email_)).toString());
		// bob, typed by hand and not a contact before, is expected among the local contacts
		// afterwards.
		assertTrue(waitFor(() -> ContactJobsTest.localContacts().contains("bob@example.com <bob@example.com>")));
	}

	@Test
	public void emailShareRefusesAMissingOrInvalidAddress() throws Exception {
		Phone.addPhoto("/sdcard/DCIM/Camera/SHARE_0004.png", "Beach", 64, 48, System.currentTimeMillis());
		ShareByEmail screen = emailScreen();
		// An empty recipient field gives email_error_no_recipients.
		screen.findViewById(R.id.SharingAction).performClick();
		assertEquals(screen.getString(R.string.email_error_no_recipients), ShadowToast.getTextOfLatestToast());
		// One valid and one malformed address together give email_error_invalid_email, and the
		// screen stays open.
		type((EditText) screen.findViewById(R.id.SharingTargetName), "ann@example.com, bob@example");
		screen.findViewById(R.id.SharingAction).performClick();
		assertEquals(screen.getString(R.string.email_error_invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	/** The e-mail screen for the library's media as the E-mail target opens it, with the app started and its TransferService running. */
	private ShareByEmail emailScreen() throws Exception {
		// The library import fills ViewPorts, whose imported media become the intent's media
		// below; the service started on the way is run first.
		openLibrary(1);
		runStartedService();
		Intent intent = new Intent(app(), ShareByEmail.class);
		IntentUtils.setIntentMedia(intent, ViewPorts.getInstance().getImported());
		return shown(ShareByEmail.class, intent);
	}

	/** Typing at the cursor of a focused field. */
	private static void type(EditText field, String text) {
		field.requestFocus();
		// getSelectionEnd is -1 when the field has no selection, so max(0, …) then inserts at the
		// start.
		field.getText().insert(Math.max(0, field.getSelectionEnd()), text);
	}

	/** Brings up the screen as the phone does: its window shown and focused, which Robolectric leaves hidden. */
	private static <T extends Activity> T shown(Class<T> screen, Intent intent) {
		// Window focus and app visibility are dispatched so widgets that need a shown window, such
		// as the autocomplete popup, behave as on the phone.
		T activity = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		return activity;
	}

	/** Runs the next service the app started, as the system would. */
	@SuppressWarnings("unchecked")
	private void runStartedService() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		// Start id 1, as for a service's first start command.
		services_.add(Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1));
	}

	/** From the start to the main menu's Videos, which scans the media store; the library once it holds that many media. */
	private Collection openLibrary(int media) throws Exception {
		Activity first = start(nextStarted(startMain(null)));
		// The library opens from the main menu of the first screen Main starts.
		shadowOf(first).clickMenuItem(MainMenuController.LIBRARY_ID);
		Collection library = start(nextStarted(first));
		// The wait lets the media store scan finish; media is the count of files the test added.
		assertTrue(waitFor(() -> ViewPorts.getInstance().getImported().size() == media));
		return library;
	}

	private Main startMain(Intent intent) {
		// Dropping the pool lets this Main build a new one from the current settings.
		FlipShareThreadPool.removeInstance();
		main_ = Robolectric.buildActivity(Main.class, intent).setup();
		return main_.get();
	}

	private static List<ThumbnailItem> thumbnails(View view, List<ThumbnailItem> found) {
		// Hidden or empty thumbnails are skipped, so only ones showing media are collected and
		// clicked.
		if (view instanceof ThumbnailItem && view.getVisibility() == View.VISIBLE && ((ThumbnailItem) view).media_ != null)
			found.add((ThumbnailItem) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				thumbnails(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	private static void tap(Activity activity, int row) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The row's child view, its position and its id (here equal to the position) are passed as
		// the list's click would pass them.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	private static List<String> labels(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> labels = new ArrayList<String>();
		// Only laid-out children are read, so the labels are the rows the screen actually shows.
		for (int i = 0; i < list.getChildCount(); i++)
			labels.add(((TextView) list.getChildAt(i).findViewById(R.id.Label)).getText().toString());
		return labels;
	}
}
