/*
 * Constants for addressing the contacts content provider: its authority, its base and filter URIs,
 * and the column names of its contacts and contactDetails tables.
 */
package com.prividex.android.ui;

import android.net.Uri;
import android.provider.BaseColumns;

public class FlipShareContacts {
	public static final String AUTHORITY = "com.prividex.android.ui.FlipShareContactsContentProvider";
	
	public static final class Contact implements BaseColumns {
		
		public Contact(){}
		
		public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);
		public static final Uri CONTENT_FILTER_URI = Uri.parse("content://"+AUTHORITY+"/filter/");
		
		// Table columns
		public static final String KEY_ROWID = "_id";
		public static final String KEY_CONTACTID = "contactId";
		public static final String KEY_REVISIONNUMBER ="revisionNumber";
		public static final String KEY_DISPLAYNAME="display_name";
		public static final String KEY_FAVORITE ="favorite";
		  
		// Contact details
		public static final String KEY_EMAIL_VALUE="value";
		
	}

	
}
