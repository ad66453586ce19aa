/*
 * Looks up contacts through the ContactsContract provider on behalf of an Activity: email
 * addresses for a picked contact, a photo for an email address, the contacts URI and a row count.
 * The email and photo lookups each take two steps. First a contact id is found, either from the
 * picked URI's _ID or by matching an address in the Data table. That id then filters a second Data
 * query or opens the photo stream. Every query goes through managedQuery, so the Activity manages
 * the cursors and none are closed here.
 */
package com.prividex.android.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.prividex.common.log.Logger;

import java.io.InputStream;
import java.util.Vector;

public class ContactsUtils20Impl implements IContactUtils {

	/**
	 * Returns the contact id of the first Data row whose email column equals the given address, or
	 * null when no row matches. If several contacts share the address, only the first row found is
	 * used.
	 */
	private String findPersonIdByEmail(Activity context, String email){
    	String[] projection = new String[] {
    		   ContactsContract.Data.CONTACT_ID
    		};
    	    Cursor people = context.managedQuery(ContactsContract.Data.CONTENT_URI, 
       		      projection, 
       		      ContactsContract.CommonDataKinds.Email.DATA + "=?", 
       		      new String[]{email}, 
       		      null);

    	    String id = null;
    	    if (people.moveToFirst()) {
	    	    int idColumn = people.getColumnIndex(ContactsContract.Data.CONTACT_ID);
	    	    id = people.getString(idColumn);
    	    }
    	    
    	    return id;
    	    
	}
	
	/**
	 * Collects every email value of one contact by filtering Data rows on both the contact id and
	 * the email MIME type. Without the MIME filter, DATA1 would also yield phone numbers and other
	 * kinds of detail. Returns an empty vector when nothing matches.
	 */
	private Vector<String> getEmailFromPersonId(Activity context, String id){
		Vector<String> emails = new Vector<String>();
    	String[] projection = new String[] {
      		   ContactsContract.Data.DATA1 
      		};
    	String selection = ContactsContract.Data.CONTACT_ID + "=?";
    	selection += " AND ";
    	selection += ContactsContract.Data.MIMETYPE + "=?";
    	    Cursor people = context.managedQuery(ContactsContract.Data.CONTENT_URI, 
      		      projection, 
      		      selection, 
      		      new String[]{id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
      		      null);

    	if (people.moveToFirst()) {
	    	do {
		    	int dataColumn = people.getColumnIndex(ContactsContract.Data.DATA1);
		    	String data = people.getString(dataColumn);
		    	emails.add(data);
	    	}while(people.moveToNext());
    	}
		return emails;
	}
	
	//----------------------------------------------------------------------------------
	// IContactUtils
	//----------------------------------------------------------------------------------
	
	/**
	 * Gets the Uri of the Contacts directory
	 * @return Uri
	 */
	@Override
    public Uri getContactsUri(){
	    return ContactsContract.Contacts.CONTENT_URI;
    }
	
	/**
	 * Gets the email addresses from a contact uri
	 * May return multiple emails or an empty vector
	 * @param context
	 * @param uri
	 * @return Vector<String>
	 */
	@Override
    public Vector<String> getEmailFromUri(Activity context, Uri uri) {
		
		Vector<String> emails = new Vector<String>();
		
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Email._ID };
		Cursor cursor = context.managedQuery(uri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			// The picked URI's _ID is the contact id that getEmailFromPersonId filters on; when
			// the URI has no row, the empty vector is returned.
			String id = cursor.getString(0);
			emails = getEmailFromPersonId(context, id);
		}
		
		return emails;
	}
	
	/**
	 * Gets the picture for the contact
	 * @param context
	 * @param email
	 * @return Bitmap
	 */
	@Override
    public Bitmap getPictureFromContacts(Activity context, String email) {
		Bitmap contactBitmap = null;
		
		
		String id = findPersonIdByEmail(context, email);
		if (id == null){
			return null;
		}
		// The Data table gives the id as a string; it is parsed to build the contact URI, e.g.
		// "42" gives the contacts content URI with "/42" appended.
		long personId = Long.parseLong(id);
        Uri pictureUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
		InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), pictureUri);
        // A null stream means the contact has no photo stored.
        if (photoDataStream == null){
        	return null;
        }
        
        try {
			contactBitmap = BitmapFactory.decodeStream(photoDataStream);
		}
		catch (OutOfMemoryError ex) {
			// A photo too large to decode leaves contactBitmap null, so the caller gets no picture
			// instead of an error.
			Logger.e("Error while decoding bitmap from contacts list: insufficient memory.", ex);
		}
		
        
		return contactBitmap;
	}
    
	
	/**
	 * Returns the number of contacts in database
	 * @param context
	 * @return int
	 */
	@Override
    public int getContactCount(Activity context){
    	int contactCount = 0;
    	String[] projection = new String[] {
     		   ContactsContract.Data.CONTACT_ID
     		};
        // This counts Data rows, one per stored detail, so a contact with a name, a phone and an
        // email adds several to the total.
        Cursor cursor = context.managedQuery(ContactsContract.Data.CONTENT_URI, 
        		projection, null, null, null);
        if (cursor != null) {
        	contactCount = cursor.getCount();
        }
        	
        return contactCount;
    }
}
