/*
 * Lists the contact lookups the app needs: emails for a picked contact, a photo by email address,
 * the contacts URI and a contact count.
 */
package com.prividex.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Vector;

public interface IContactUtils {
	
	Vector<String> getEmailFromUri(Activity context, Uri contactUri);
	
	Bitmap getPictureFromContacts(Activity context, String email);
	
	Uri getContactsUri();
	
	int getContactCount(Activity context);
}
