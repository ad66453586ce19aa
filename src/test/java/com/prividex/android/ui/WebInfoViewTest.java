package com.prividex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import com.prividex.common.HttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The packaged resources and manifest under Robolectric: a screen from its intent, the contacts provider. */
@RunWith(HttpClientTestRunner.class)
public class WebInfoViewTest {

	@Test
	public void showsTheGivenPageWithItsTitle() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebInfoView.class)
				.putExtra("header", "Help").putExtra("url", "http://127.0.0.1/help.html");
		WebInfoView view = Robolectric.buildActivity(WebInfoView.class, intent).setup().get();
		assertEquals("Help", view.getTitle().toString());
		WebView web = (WebView) view.findViewById(R.id.ContentWebView);
		assertEquals("http://127.0.0.1/help.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void providerFiltersContactsByEmailAndName() {
		Robolectric.setupContentProvider(FlipShareContactsContentProvider.class, FlipShareContacts.AUTHORITY);
		ContentValues contact = new ContentValues();
		contact.put("contactId", "c1");
		contact.put("display_name", "Ann Lee");
		contact.put("account", "me@example.com");
		contact.put("firstName", "Ann");
		contact.put("lastName", "Lee");
		Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(FlipShareContacts.Contact.CONTENT_URI, contact);
		assertTrue(row.toString().startsWith(FlipShareContacts.Contact.CONTENT_URI.toString()));
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("FlipShare.db", 0, null);
		db.execSQL("insert into contactDetails (contactId, detailId, type, subtype, description, value, preferred) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { "c1", "d1", "email", "", "", "ann@example.com", 1 });
		assertEquals("ann@example.com", firstEmail("ann"));
		assertEquals("ann@example.com", firstEmail("Lee"));
		assertEquals(null, firstEmail("bob"));
	}

	private static String firstEmail(String term) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(FlipShareContacts.Contact.CONTENT_FILTER_URI, term), null, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(FlipShareContacts.Contact.KEY_EMAIL_VALUE)) : null;
		} finally {
			c.close();
		}
	}
}
