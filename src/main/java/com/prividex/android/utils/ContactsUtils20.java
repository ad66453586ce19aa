/*
 * Exposes the contacts API from Android 2.0 onward behind IContactUtils. Construction checks the
 * OS version and creates a ContactsUtils20Impl, and every interface method forwards to it.
 */
package com.prividex.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.Vector;

public class ContactsUtils20 implements IContactUtils {

	private IContactUtils instance_ = null;
	
	/**
	 * Below version 2.0 the constructor throws IllegalStateException, so callers should check
	 * canUse first.
	 */
	public ContactsUtils20() {
		if (canUse()) {
			instance_ = new ContactsUtils20Impl();
		} else {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Determines if the 2.0 contacts utils can be used.
	 * 
	 * @return True if the Android version is 2.0 or higher, otherwise false. 
	 */
	public static boolean canUse() {
		// Compares the running OS version against the 2.0 constant from MiscUtils.
		return MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_0;
	}
	
	@Override
	public Uri getContactsUri() {
		return instance_.getContactsUri();
	}

	@Override
	public int getContactCount(Activity activity) {
		return instance_.getContactCount(activity);
	}

	@Override
	public Vector<String> getEmailFromUri(Activity activity, Uri sourceUri) {
		return instance_.getEmailFromUri(activity, sourceUri);
	}

	@Override
	public Bitmap getPictureFromContacts(Activity activity, String email) {
		return instance_.getPictureFromContacts(activity, email);
	}

}
