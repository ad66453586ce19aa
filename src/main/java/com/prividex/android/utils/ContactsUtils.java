package com.prividex.android.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

import com.prividex.common.log.Logger;

import java.io.InputStream;
import java.util.Vector;

/**
 * Contact lookups through the old android.provider.Contacts API, used where the 2.0 implementation
 * cannot be.
 */
public class ContactsUtils implements IContactUtils {

		
	@Override
	public Vector<String> getEmailFromUri(Activity activity, Uri uri) {
		Vector<String> emails = new Vector<String>();
		
		// Ask for the person id of the selected contact.
		String[] projection = new String[] { Contacts.People._ID };
		Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
		// With no matching row the empty vector is returned, never null.
		if (cursor.moveToFirst()) {
			String pid = cursor.getString(0);
			emails = getEmailFromPersonId(activity, pid);
		}
		
		return emails;
	}

	@Override
	public Bitmap getPictureFromContacts(Activity activity, String emailAddress) {
		Bitmap image = null;
		
		// Lookup the given e-mail address to find the contact photo.
		String pid = findPersonIdByEmail(activity, emailAddress);
		if (pid != null) {
			// parseLong throws NumberFormatException if the stored person id is not numeric.
			long id = Long.parseLong(pid);
			Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
			InputStream is = Contacts.People.openContactPhotoInputStream(activity.getContentResolver(), uri);
			if (is != null) {
				try {
				image = BitmapFactory.decodeStream(is);
				} catch (OutOfMemoryError e) {
					Logger.e("Error while decoding bitmap from contacts list: insufficient memory.", e);
				}				
			}
		}
		
		return image;
	}

	/**
	 * Looks up the person ID associated with the given e-mail address.
	 * 
	 * @return A String containing the person id, and null if no person id could be found for the given e-mail address.
	 */
	private String findPersonIdByEmail(Activity activity, String email) {

		String personId = null;
		
		String[] projection = new String[] { Contacts.ContactMethods.PERSON_ID };
		// Matches the address exactly, and only the first matching person is used.
		Cursor c = activity.managedQuery(Contacts.ContactMethods.CONTENT_URI, projection, Contacts.ContactMethods.DATA + "=?", new String[]{email}, null);
		if (c.moveToFirst()) {
			personId = c.getString(0);
		}
		return personId;
	}
	
	private Vector<String> getEmailFromPersonId(Activity activity, String id) {
		// Create the vector which will hold all the e-mail addresses.
		Vector<String> emails = new Vector<String>();
			
		String[] projection = new String[] { Contacts.ContactMethods.KIND, Contacts.ContactMethods.DATA };
		Cursor cursor = activity.managedQuery(Contacts.ContactMethods.CONTENT_URI, projection, Contacts.ContactMethods.PERSON_ID + "=?", new String[]{id}, null);
		
		// Retrieve the e-mail adresses.
		if (cursor.moveToFirst()) {
			do {
				int kind = cursor.getInt(0);
				String value = cursor.getString(1);
				
				// If it is an e-mail address, add it to the list of emails.
				if (kind == Contacts.KIND_EMAIL) {
					emails.add(value);
				}
			} while (cursor.moveToNext());
		}
		return emails;
	}

	@Override
	public Uri getContactsUri() {
		return Contacts.People.CONTENT_URI;
	}

	@Override
	public int getContactCount(Activity activity) {
		String[] projection = new String[] {Contacts.ContactMethods.PERSON_ID};
		
		Cursor cursor = activity.managedQuery(Contacts.ContactMethods.CONTENT_URI, projection, null, null, null);
		// A null cursor counts as zero contacts.
		return cursor != null ? cursor.getCount() : 0;
	}
}
