/*
 * Checks how an account's contacts reach the local FlipShare.db database: through Main's start,
 * through ContactService creating recipients on the server, through the contacts content provider
 * and through ContactsAdapter. It also checks that the recipient field's e-mail autocomplete finds
 * them. account() gives each test a new account whose server side already holds one contact, Ann
 * Lee, and quit() tears down whichever of Main or ContactService the test built. Results are read
 * back either by joining contacts with contactDetails directly (localContacts) or by running the
 * autocomplete adapter's query (suggestions). Both render rows as "name <e-mail>" strings, so
 * assertions compare plain text.
 */
package com.prividex.android.ui;

import static com.prividex.android.JobSupport.addAccount;
import static com.prividex.android.JobSupport.app;
import static com.prividex.android.JobSupport.useStub;
import static com.prividex.android.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.prividex.android.backend.ContactsAdapter;
import com.prividex.android.service.ContactService;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.utils.EmailAddressAdapter20;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.schemas.Contact;
import com.prividex.common.schemas.ContactDetail;
import com.prividex.common.HttpClientTestRunner;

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

/** The account's contacts in FlipShare.db, ContactService, the contacts provider and the e-mail autocomplete. */
@RunWith(HttpClientTestRunner.class)
public class ContactJobsTest {
	/**
	 * Built only by the test that starts Main; null otherwise, which quit() checks.
	 */
	private ActivityController<Main> main_;
	private AccountInfo me_;
	/**
	 * Built only by the ContactService test; null otherwise, which quit() checks.
	 */
	private ServiceController<ContactService> service_;

	@Before
	public void account() throws Exception {
		useStub().setAgreeEula(true, app());
		// The nanosecond suffix gives each test run a distinct account address.
		me_ = addAccount("owner" + System.nanoTime() + "@example.com");
		// Ann exists only on the server here; a local row for her appears only after something
		// copies the account's contacts down.
		FlipShareService.createContact(me_.getAuthorizationToken(), "ann@example.com", "Ann Lee");
	}

	@After
	public void quit() {
		if (service_ != null)
			service_.destroy();
		if (main_ != null) {
			// The activity is finished before the controller drives it through pause, stop and
			// destroy.
			main_.get().finish();
			main_.pause().stop().destroy();
		}
	}

	@Test
	public void startFillsTheContactListFromTheAccount() throws Exception {
		// Clears the shared FlipShareThreadPool instance before Main is built, as
		// MainTest.startMain also does.
		FlipShareThreadPool.removeInstance();
		main_ = Robolectric.buildActivity(Main.class).setup();
		// Main fills the list in the background, so waitFor polls the local database until Ann's
		// server contact shows up.
		assertTrue(waitFor(() -> localContacts().contains("Ann Lee <ann@example.com>")));
	}

	@Test
	public void contactServiceCreatesTheNewRecipientsThenUpdatesTheList() throws Exception {
		// Ann already exists on the server and bob does not; the test expects both to end up in
		// the local list and in the account's server mapping.
		Intent intent = new Intent(app(), ContactService.class).putStringArrayListExtra(ContactService.RECIPIENTS,
				new ArrayList<String>(Arrays.asList("ann@example.com", "bob@example.com")));
		service_ = Robolectric.buildService(ContactService.class, intent).create().startCommand(0, 1);
		// The join yields one row per e-mail detail, so a size of 2 means one address each for Ann
		// and bob.
		assertTrue(waitFor(() -> localContacts().size() == 2));
		// Bob was created with no name, so his address also serves as his display name; the
		// TreeSet puts both in alphabetical order.
		assertEquals("[Ann Lee <ann@example.com>, bob@example.com <bob@example.com>]", localContacts().toString());
		// The mapping's keys are copied into a TreeSet so the comparison does not depend on the
		// map's iteration order.
		assertEquals("[ann@example.com, bob@example.com]",
				new TreeSet<String>(FlipShareService.downloadContactsMapping(me_.getAuthorizationToken()).keySet()).toString());
	}

	@Test
	public void providerKeepsContactsAndFindsThemForTheEmailAutocomplete() {
		// Gives the phone's contacts provider one contact, Carl Ray, whom the autocomplete should
		// list alongside FlipShare's own contacts.
		Robolectric.setupContentProvider(ChannelJobsTest.PhoneContacts.class, ContactsContract.AUTHORITY).add("Carl Ray", "carl@example.com");
		ContentValues ann = new ContentValues();
		ann.put("contactId", "c1");
		ann.put("display_name", "Ann Lee");
		ann.put("account", me_.getAuthorizationToken());
		ann.put("firstName", "Ann");
		ann.put("lastName", "Lee");
		Uri row = app().getContentResolver().insert(FlipShareContacts.Contact.CONTENT_URI, ann);
		// The first row in an empty contacts table gets id 1.
		assertEquals(FlipShareContacts.Contact.CONTENT_URI + "/1", row.toString());
		SQLiteDatabase db = app().openOrCreateDatabase("FlipShare.db", 0, null);
		// The address goes straight into contactDetails under the same contactId, c1, so both the
		// join and the autocomplete can pair it with Ann.
		db.execSQL("insert into contactDetails (contactId, detailId, type, subtype, description, value, preferred) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { "c1", "d1", "EMAIL_ADDRESS", "PERSONAL", "", "ann@example.com", 1 });
		db.close();
		assertEquals("[Ann Lee <ann@example.com>, Carl Ray <carl@example.com>]", suggestions("a"));
		// Each prefix matches only Ann: the start of her address, the start of her first name, and
		// text spanning her first and last name.
		for (String typed : new String[] { "ann@", "An", "n L" })
			assertEquals(typed, "[Ann Lee <ann@example.com>]", suggestions(typed));
		// "le" is in Ann's last name and in the middle of Carl's address
		assertEquals("[Ann Lee <ann@example.com>, Carl Ray <carl@example.com>]", suggestions("Le"));
		// "ee@" occurs in neither a name nor an address on its own, so nothing matches.
		assertEquals("[]", suggestions("ee@"));
	}

	@Test
	public void anUpdatedContactKeepsEachOfItsAddresses() {
		// Ann is stored with one address; a second is then added and written with updateContact,
		// and both rows must remain.
		Contact ann = new Contact();
		ann.setContactId("c1");
		ann.setFriendlyName("Ann Lee");
		ann.addDetail(email("ann@example.com"));
		ContactsAdapter db = new ContactsAdapter(app());
		db.open();
		db.insertContact(ann, me_.getAuthorizationToken());
		ann.addDetail(email("ann@work.example"));
		db.updateContact(ann);
		db.close();
		assertEquals("[Ann Lee <ann@example.com>, Ann Lee <ann@work.example>]", localContacts().toString());
	}

	private static ContactDetail email(String address) {
		ContactDetail detail = new ContactDetail();
		// Using the address as the detail id gives each address its own detail row.
		detail.setDetailId(address);
		detail.setType("EMAIL_ADDRESS");
		detail.setSubtype("PERSONAL");
		detail.setValue(address);
		return detail;
	}

	/** "name <e-mail>" of each suggestion the recipient field's adapter finds for the text typed. */
	private static String suggestions(String typed) {
		// A List keeps the adapter's order, unlike localContacts' sorted set.
		List<String> found = new ArrayList<String>();
		// The query runs directly on the test thread, and the cursor is closed by the try block.
		try (Cursor c = new EmailAddressAdapter20(app()).runQueryOnBackgroundThread(typed)) {
			while (c.moveToNext())
				found.add(c.getString(EmailAddressAdapter20.NAME_INDEX) + " <" + c.getString(EmailAddressAdapter20.DATA_INDEX) + ">");
		}
		return found.toString();
	}

	/** "name <e-mail>" of each contact in FlipShare.db. */
	static TreeSet<String> localContacts() {
		TreeSet<String> found = new TreeSet<String>();
		SQLiteDatabase db = app().openOrCreateDatabase("FlipShare.db", 0, null);
		// A contact with two addresses yields two entries, one per contactDetails row.
		try (Cursor c = db.rawQuery("select display_name, value from contacts join contactDetails using (contactId)", null)) {
			while (c.moveToNext())
				found.add(c.getString(0) + " <" + c.getString(1) + ">");
		} catch (RuntimeException noTablesYet) {
		} finally {
			// The database is closed even when the query fails.
			db.close();
		}
		// If the tables do not exist yet, the set comes back empty, so waitFor keeps polling
		// rather than failing.
		return found;
	}
}
