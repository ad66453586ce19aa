/*
 * Tests the channel screens against the service. signIn gives each test fresh settings, an
 * installed Phone, empty ShareData and ViewPorts, a new account and an in-memory contacts provider
 * registered under the contacts authority. Channels and shares are set up through FlipShareService
 * calls. ChannelList, GroupEdit, ChannelRecipients, ChannelReview, ChannelListSettings and
 * ShareTargetsList are reached one from another by capturing each started intent with nextStarted
 * and starting it; results go back through returnTo or receiveResult. After each step the groups,
 * contacts and shares are read back from the service to check what was saved.
 */
package com.prividex.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prividex.android.JobSupport.addAccount;
import static com.prividex.android.JobSupport.app;
import static com.prividex.android.JobSupport.get;
import static com.prividex.android.JobSupport.nextStarted;
import static com.prividex.android.JobSupport.signUp;
import static com.prividex.android.JobSupport.start;
import static com.prividex.android.JobSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.timeline.Group;
import com.prividex.android.timeline.Share;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.AndroidUploadHelper;
import com.prividex.android.utils.FileAccessProvider;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaScanner;
import com.prividex.android.widgets.SettingsItem;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.HttpClientTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/**
 * The channels received and sent with their recipients (ChannelList), a channel made (GroupEdit,
 * ChannelRecipients, the phone's contacts), edited, renamed and deleted, and a photo shared to one.
 */
@RunWith(HttpClientTestRunner.class)
public class ChannelJobsTest {
	/**
	 * The owner account, with a random address per test; its token is used for every channel the
	 * tests create.
	 */
	private AccountInfo me_;
	private PhoneContacts phone_;
	/**
	 * The intent last started from a list; returnTo needs it so the result can be matched to its
	 * request.
	 */
	private Intent opened_;
	/**
	 * Set only by the first test; shutDown destroys it when present.
	 */
	private ActivityController<ChannelList> list_;

	@Before
	public void signIn() throws Exception {
		Phone.freshSettings();
		Phone.install();
		ShareData.Instance().reset();
		ViewPorts.removeInstance();
		me_ = addAccount("owner-" + UUID.randomUUID() + "@example.com");
		// Registered under ContactsContract.AUTHORITY, so contact queries made through the content
		// resolver reach PhoneContacts.
		phone_ = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void shutDown() {
		if (list_ != null)
			list_.pause().stop().destroy();
		Phone.quitApp();
	}

	@Test
	public void channelsFromTheServiceUnderEachFilterAndEditingOne() throws Exception {
		// pal signs up separately. pal is a recipient of the owner's Family channel and the owner
		// of a Trip channel sent to the owner.
		String token = me_.getAuthorizationToken(), pal = "pal-" + UUID.randomUUID() + "@example.com", palToken = signUp(pal, "secret12");
		Vector<String> photo = new Vector<String>(List.of(uploadedPhoto()));
		// Each channel gets a share, with the same uploaded photo in both.
		FlipShareService.createShare(token, channel(token, "Family", "ann@example.com", pal), "Sea", "", true, photo);
		FlipShareService.createShare(palToken, channel(palToken, "Trip", me_.getEmail()), "Sea", "", true, photo);
		assertNotNull(Phone.startApp());
		list_ = Robolectric.buildActivity(ChannelList.class).setup();
		ChannelList channels = list_.get();
		// The default filter shows only received channels: Trip, sent by pal, is the one row.
		assertEquals(pal, text(row(channels, "Trip").findViewById(R.id.ChannelSenderRecipientText)));
		assertEquals(1, channels.getListView().getAdapter().getCount());

		((ViewGroup) channels.findViewById(R.id.ContentFilter)).getChildAt(1).performClick();
		View family = row(channels, "Family");
		assertTrue(waitFor(() -> "2 recipients".equals(text(family.findViewById(R.id.ChannelRecipientCount)))));
		family.findViewById(R.id.ChannelEdit).performClick();
		opened_ = nextStarted(channels);
		GroupEdit edit = start(opened_);
		TextView address = (TextView) edit.findViewById(R.id.SharingTargetName);
		assertTrue(waitFor(() -> text(address).contains(pal)));
		assertEquals("ann@example.com," + pal + ",", text(address));
		assertEquals("Family", text(edit.findViewById(R.id.GroupName)));
		// Saving with only one address left removes pal from the channel on the service.
		address.setText("ann@example.com");
		edit.findViewById(R.id.BtnSave).performClick();
		assertTrue(waitFor(edit::isFinishing));
		assertEquals(List.of("ann@example.com"), emails(group("Family")));
	}

	@Test
	public void createAChannelWithRecipients() throws Exception {
		// With the photo from the phone, tapping the service's share target starts GroupEdit to
		// create a channel.
		ShareTargetsList list = start(shareIntent(phonePhoto()));
		tap(list.getListView(), list.getString(R.string.share_target_flipshare));
		Intent create = nextStarted(list);
		// The edit screen is also told that its window has focus before its fields are used.
		GroupEdit edit = Robolectric.buildActivity(GroupEdit.class, create).setup().windowFocusChanged(true).get();
		((TextView) edit.findViewById(R.id.GroupName)).setText("Books & Tea");

		edit.findViewById(R.id.SharingTargetIconAdd).performClick();
		Intent pick = nextStarted(edit);
		ChannelRecipients recipients = start(pick);
		((TextView) recipients.findViewById(R.id.RecipientsField)).setText("carol@example.com");
		recipients.findViewById(R.id.ChannelRecipientsDone).performClick();
		shadowOf(edit).receiveResult(pick, shadowOf(recipients).getResultCode(), shadowOf(recipients).getResultIntent());

		// Contacts are added now, so typing "ali" filters them down to Alice alone, which makes 1
		// suggestion.
		phone_.add("Alice", "alice@example.com");
		phone_.add("Bob", "bob@example.com");
		AutoCompleteTextView address = (AutoCompleteTextView) edit.findViewById(R.id.SharingTargetName);
		address.requestFocus();
		address.setSelection(address.length());
		address.append("ali");
		// Robolectric's window reports itself gone, so the drop-down that the filter's results open
		// on a phone is opened here once they are in.
		assertTrue(waitFor(() -> address.getAdapter().getCount() == 1));
		address.showDropDown();
		// Picking suggestion 0 appends alice's address to the field.
		shadowOf(ShadowListPopupWindow.getLatestListPopupWindow().getListView()).performItemClick(0);

		edit.findViewById(R.id.SharingTargetIconAdd).performClick();
		Intent contacts = nextStarted(edit);
		assertEquals(Intent.ACTION_PICK, contacts.getAction());
		// A contact pick returning bob's contact URI appends bob's address.
		shadowOf(edit).receiveResult(contacts, Activity.RESULT_OK, new Intent().setData(phone_.contactOf("bob@example.com")));
		// carol, from the recipients screen, ends with a bare comma; alice and bob, from the
		// contacts, are each followed by ", ".
		assertEquals("carol@example.com,alice@example.com, bob@example.com, ", text(address));

		// Create stores the group on the service and opens ChannelReview, which gets the new
		// group's id in PARAM_GROUP.
		edit.findViewById(R.id.BtnCreate).performClick();
		Intent review = nextStarted(edit);
		assertEquals(ChannelReview.class.getName(), review.getComponent().getClassName());
		ChannelReview screen = start(review);
		assertEquals("Books & Tea", text(screen.findViewById(R.id.SharingTargetName)));

		Group books = group("Books & Tea");
		assertEquals(List.of("carol@example.com", "alice@example.com", "bob@example.com"), emails(books));
		assertEquals(books.getId(), review.getStringExtra(GroupEdit.PARAM_GROUP));
	}

	@Test
	public void aNewChannelNeedsANameValidRecipientsAndANewName() throws Exception {
		// A "Work" channel exists, and ShareData.groups_ is filled directly so that the name check
		// sees it; "work" in lower case is refused too.
		channel(me_.getAuthorizationToken(), "Work", "ann@example.com");
		ShareData.Instance().groups_ = FlipShareService.readContactGroups(me_.getAuthorizationToken());
		GroupEdit edit = start(new Intent(app(), GroupEdit.class));
		TextView name = (TextView) edit.findViewById(R.id.GroupName), address = (TextView) edit.findViewById(R.id.SharingTargetName);
		// Each row gives a name, the addresses and the expected toast: no title, a blank address,
		// a bad address ("bob@" put into the message), or a name that is already taken.
		String[][] refused = { { "", "ann@example.com", edit.getString(R.string.channel_error_no_title) },
				{ "Team", " ", edit.getString(R.string.channel_no_recipient) },
				{ "Team", "ann@example.com, bob@", MessageFormat.format(edit.getString(R.string.group_bad_email), "bob@") },
				{ "work", "ann@example.com", edit.getString(R.string.channel_error_already_exists) } };
		for (String[] r : refused) {
			name.setText(r[0]);
			address.setText(r[1]);
			edit.findViewById(R.id.BtnCreate).performClick();
			assertEquals(r[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the four attempts started a screen or added a group; only "Work" is on the
		// service.
		assertEquals(null, shadowOf(edit).getNextStartedActivity());
		assertEquals(1, FlipShareService.readContactGroups(me_.getAuthorizationToken()).size());

		Intent pick = new Intent(app(), ChannelRecipients.class).putExtra(GroupEdit.PARAM_RECIPIENT_LIST, new ArrayList<String>());
		ChannelRecipients recipients = start(pick);
		TextView field = (TextView) recipients.findViewById(R.id.RecipientsField);
		// Blank input gives email_error_no_recipients and a bad address gives
		// email_error_invalid_email; either way the screen stays open.
		for (String typed : new String[] { "  ", "ann@example.com, bob@" }) {
			field.setText(typed);
			recipients.findViewById(R.id.ChannelRecipientsDone).performClick();
			assertEquals(recipients.getString(typed.trim().isEmpty() ? R.string.email_error_no_recipients : R.string.email_error_invalid_email),
					ShadowToast.getTextOfLatestToast());
		}
		assertFalse(recipients.isFinishing());
	}

	@Test
	public void editRenameAndDeleteAChannelFromTheSettings() throws Exception {
		channel(me_.getAuthorizationToken(), "Friends", "ann@example.com", "ben@example.com");
		Settings hub = start(new Intent(app(), Settings.class));
		// The channels entry on the settings screen shows the count "1" once the groups have
		// loaded.
		SettingsItem entry = (SettingsItem) ((ViewGroup) hub.findViewById(R.id.SettingsChannels)).getChildAt(0);
		assertTrue(waitFor(() -> "1".equals(text(entry.findViewById(R.id.Data)))));
		entry.performClick();
		ChannelListSettings channels = start(nextStarted(hub));

		// Three rounds follow: change the recipients, rename, then delete. Each round's result
		// goes back to the list before the next round opens.
		GroupEdit edit = openFromSettings(channels, "Friends");
		TextView address = (TextView) edit.findViewById(R.id.SharingTargetName);
		assertEquals("ann@example.com,ben@example.com,", text(address));
		address.setText("ann@example.com, cat@example.com");
		edit.findViewById(R.id.BtnSave).performClick();
		assertTrue(waitFor(edit::isFinishing));
		assertEquals(List.of("ann@example.com", "cat@example.com"), emails(group("Friends")));
		returnTo(channels, edit);

		edit = openFromSettings(channels, "Friends");
		((TextView) edit.findViewById(R.id.GroupName)).setText("Old & dear friends");
		edit.findViewById(R.id.BtnSave).performClick();
		assertTrue(waitFor(edit::isFinishing));
		assertEquals(List.of("Old & dear friends"), names(FlipShareService.readContactGroups(me_.getAuthorizationToken())));
		assertEquals(List.of("ann@example.com", "cat@example.com"), emails(group("Old & dear friends")));
		returnTo(channels, edit);

		edit = openFromSettings(channels, "Old & dear friends");
		edit.findViewById(R.id.BtnDelete).performClick();
		// Confirms the delete dialog.
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(edit::isFinishing));
		assertEquals(List.of(), FlipShareService.readContactGroups(me_.getAuthorizationToken()));
		returnTo(channels, edit);
		// The list finishes itself once its last channel is gone.
		assertTrue(waitFor(channels::isFinishing));
	}

	@Test
	public void shareAPhotoToAChannel() throws Exception {
		channel(me_.getAuthorizationToken(), "Family", "ann@example.com", "ben@example.com");
		MediaInstance photo = phonePhoto();
		// Waits until ShareData holds Family before the share targets screen is started.
		assertTrue(waitFor(() -> names(ShareData.Instance().groups_).contains("Family")));
		ShareTargetsList targets = start(shareIntent(photo));
		tap(targets.getListView(), targets.getString(R.string.share_target_flipshare));
		ShareTargetsList channels = start(nextStarted(targets));
		assertTrue(waitFor(() -> channels.getListView().getAdapter() != null));
		tap(channels.getListView(), "Family");
		Intent reviewing = nextStarted(channels);
		ChannelReview review = start(reviewing);
		((TextView) review.findViewById(R.id.ShareTitle)).setText("Sea & sand");
		((TextView) review.findViewById(R.id.ChannelDescription)).setText("Pier & dock <photos>");
		// Clicking ReshareView turns resharing off, as canReshare_ shows below.
		review.findViewById(R.id.ReshareView).performClick();
		review.findViewById(R.id.SharingAction).performClick();

		String token = me_.getAuthorizationToken();
		assertTrue(waitFor(() -> shares(token).size() == 1));
		Share share = shares(token).get(0);
		assertEquals("Sea & sand", share.title_);
		assertEquals("Pier & dock <photos>", share.description_);
		assertFalse(share.canReshare_);
		assertEquals(List.of("ann@example.com", "ben@example.com"), List.of(share.recipients_.get(0).email_, share.recipients_.get(1).email_));
		assertEquals(photo.getAssetId(), share.media_.get(0).mediaInstanceId_);
		// The bytes held by the service match the camera file on the phone.
		assertArrayEquals(Files.readAllBytes(new File(Phone.SDCARD + "/DCIM/Camera/IMG_0100.png").toPath()), get(photo.url_));

		// the channel is deleted meanwhile: the share fails and says so
		FlipShareService.deleteGroup(group("Family"));
		start(reviewing).findViewById(R.id.SharingAction).performClick();
		assertTrue(waitFor(() -> review.getString(R.string.upload_error).equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Turns exceptions into AssertionError so that waitFor lambdas can call it.
	 */
	private static List<Share> shares(String token) {
		try {
			return FlipShareService.readShares(token, 0, 0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the channel's row in ChannelListSettings and brings up the GroupEdit it opens, its recipients loaded. */
	private GroupEdit openFromSettings(ChannelListSettings channels, String name) throws Exception {
		assertTrue(waitFor(() -> names(ShareData.Instance().groups_).contains(name)));
		tap(channels.getListView(), name);
		opened_ = nextStarted(channels);
		GroupEdit edit = start(opened_);
		TextView address = (TextView) edit.findViewById(R.id.SharingTargetName);
		// The recipients fill in after GroupEdit starts, so this waits for a non-empty field.
		assertTrue(waitFor(() -> address.getText().length() > 0));
		return edit;
	}

	/** Hands the result of the activity last opened back to the one that opened it. */
	private void returnTo(Activity parent, Activity child) {
		// Pairs the child's result with opened_, so the child must be the activity started from
		// that intent.
		shadowOf(parent).receiveResult(opened_, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A channel of that account on the service with those recipients, made through the app's REST calls; its id. */
	private static String channel(String token, String name, String... emails) throws Exception {
		// Each address becomes a contact whose name is the address itself; the group's id is
		// returned.
		ArrayList<String> contacts = new ArrayList<String>();
		for (String email : emails)
			contacts.add(FlipShareService.createContact(token, email, email));
		return FlipShareService.createContactGroup(token, name, contacts);
	}

	/** A photo on the phone uploaded as the app uploads media; its asset id on the service. */
	private static String uploadedPhoto() throws Exception {
		MediaInstance media = new MediaInstance();
		media.mediaInstanceId_ = UUID.randomUUID().toString();
		media.type_ = "Image";
		media.width_ = 64;
		media.height_ = 48;
		media.localFile_ = true;
		// The URI returned by Phone.addPhoto is used as the media's local URL.
		media.localUrl_ = Phone.addPhoto(Phone.SDCARD + "/DCIM/Camera/IMG_0200.png", "Sea", 64, 48, System.currentTimeMillis()).toString();
		AndroidUploadHelper helper = new AndroidUploadHelper(app(), new FileAccessProvider());
		// Builds the upload task with a file under the app's files directory and runs it on this
		// thread before the asset id is read.
		helper.createUploadTask(helper, app().getFilesDir() + "/sea.upload", media, null, 0).run();
		return media.getAssetId();
	}

	/** The row of that channel that the list shows. */
	private static View row(ChannelList channels, String title) throws Exception {
		ListView list = channels.getListView();
		// A one-slot array lets the lambda store the row. When several rows match, the last one
		// wins.
		View[] found = new View[1];
		// The result of waitFor is ignored, so the method returns null if the row never appears.
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (title.equals(text(list.getChildAt(i).findViewById(R.id.FlipFilterItemTitle))))
					found[0] = list.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static List<String> emails(Group group) throws Exception {
		// Loads the group's contacts from the service before getContacts() is read.
		FlipShareService.readContactsForGroup(group);
		List<String> emails = new ArrayList<String>();
		for (Group.Contact c : group.getContacts())
			emails.add(c.getEmail());
		return emails;
	}

	private static List<String> names(List<Group> groups) {
		List<String> names = new ArrayList<String>();
		for (Group g : groups)
			names.add(g.getName());
		return names;
	}

	private Group group(String name) throws Exception {
		for (Group g : FlipShareService.readContactGroups(me_.getAuthorizationToken()))
			if (g.getName().equals(name))
				return g;
		// A missing channel fails the test.
		throw new AssertionError("no channel " + name);
	}

	/** Taps the row of the list that shows that label. */
	private static void tap(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (label.equals(text(row.findViewById(R.id.Label)))) {
				// Tries the row's own click first; when that returns false, the list's item click
				// at position i is used.
				if (!row.performClick())
					list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** A photo the camera took, imported by the library's scan once the app (and its TransferService) has started. */
	private MediaInstance phonePhoto() throws Exception {
		Phone.addPhoto(Phone.SDCARD + "/DCIM/Camera/IMG_0100.png", "Beach", 64, 48, System.currentTimeMillis());
		Activity first = Phone.launch();
		// The scan imports the camera photo, and the first imported item is taken as the media.
		new MediaScanner(first).scan();
		return (MediaInstance) ViewPorts.getInstance().getImported().get(0);
	}

	/** The share targets for that media, as the library's share bar opens them. */
	private static Intent shareIntent(MediaInstance media) {
		Intent intent = new Intent(app(), ShareTargetsList.class);
		// The single media item is wrapped in a vector and stored on the intent.
		IntentUtils.setIntentMedia(intent, IntentUtils.vectorize(media));
		return intent;
	}

	/** The phone's contacts as its contacts provider answers them: one data row per e-mail address. */
	public static class PhoneContacts extends ContentProvider {
		private SQLiteDatabase db_;

		@Override
		public boolean onCreate() {
			// Creates an in-memory database (null path) that holds a single data table with the
			// usual contact data column names.
			db_ = SQLiteDatabase.create(null);
			db_.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, display_name TEXT)");
			return true;
		}

		void add(String name, String email) {
			ContentValues v = new ContentValues();
			// Each new row's contact_id is the row count plus one: Alice gets 1 and Bob 2, so each
			// address is its own contact.
			v.put("contact_id", db_.compileStatement("SELECT count(*) + 1 FROM data").simpleQueryForLong());
			v.put("mimetype", Email.CONTENT_ITEM_TYPE);
			v.put("data1", email);
			v.put("display_name", name);
			db_.insert("data", null, v);
		}

		/**
		 * Builds a contact URI from the contact_id of the row holding that address.
		 */
		Uri contactOf(String email) {
			return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
					db_.compileStatement("SELECT contact_id FROM data WHERE data1 = '" + email + "'").simpleQueryForLong());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			if (path.get(0).equals("contacts"))
				return db_.query(true, "data", new String[] { "contact_id AS _id" }, "contact_id = ?", new String[] { path.get(1) }, null, null, null, null);
			if (path.size() > 1)
				selection = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'" + (selection == null ? "" : " AND (" + selection + ")");
			return db_.query("data", projection, selection, args, null, null, sort);
		}

		@Override
		public String getType(Uri uri) {
			// The provider returns no type, inserts nothing, and reports 0 rows deleted or
			// updated.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
