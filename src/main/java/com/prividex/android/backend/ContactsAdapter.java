/*
 * Stores and reads contacts in the SQLite database opened by the parent adapter. Each contact
 * becomes one row in the contacts table, and its details become rows in the contact-details table,
 * linked by the contactId text rather than by the row _id. All methods use the inherited _db
 * handle, so open() must be called first. Insert and update build the same column values, deriving
 * a display name from the first and last names when the friendly name is empty. The read methods
 * return cursors that are left open for the caller.
 */
package com.prividex.android.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.prividex.common.schemas.Contact;
import com.prividex.common.schemas.ContactDetail;

import java.util.ArrayList;

public class ContactsAdapter extends FlipDBAdapter 
{	
	/**
	 * Matches DB_MEDIA_KEY, the autoincrement primary key of every table; Android cursor adapters
	 * expect a column with this name.
	 */
	public static final String KEY_ROWID = "_id";
	/**
	 * Links a contacts row to its contactDetails rows; delete, get and update all select by this
	 * value.
	 */
	public static final String KEY_CONTACTID = "contactId";
	public static final String KEY_REVISIONNUMBER = "revisionNumber";
	public static final String KEY_DISPLAYNAME = "display_name";
	public static final String KEY_FAVORITE = "favorite";
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_FIRSTNAME = "firstName";
	public static final String KEY_LASTNAME = "lastName";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SUBTYPE = "subtype";
	public static final String KEY_VALUE = "value";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_CONTACT_DETAIL_ID = "detailId";
	public static final String KEY_PREFERRED = "preferred";
	
	public ContactsAdapter(Context ctx) 
	{
		super(ctx);
	}
	
	// insertContact
	public boolean insertContact(Contact contact, String account)
	{
		// ContentValues is a way of transferring some data. 
		ContentValues coreInitialValues = new ContentValues();
		
		String contactId = contact.getContactId();
		coreInitialValues.put(KEY_CONTACTID, contactId);
		coreInitialValues.put(KEY_REVISIONNUMBER, contact.getRevisionNumber());
		String displayName = contact.getFriendlyName();
		String firstName = contact.getFirstName();
		String lastName = contact.getLastName();
		// Fallback example: friendly name "" with first "Ann" and last "Lee" becomes "Ann Lee";
		// with only the first name "Ann" it becomes "Ann".
		if (displayName==null || displayName.length()==0)
		{
			if (firstName != null && firstName.length()>0)
				displayName = firstName;
			if (lastName != null && lastName.length()>0)
				displayName = displayName + " " + lastName;
		}
		
		coreInitialValues.put(KEY_DISPLAYNAME, displayName);
		coreInitialValues.put(KEY_FAVORITE, contact.isFavorite() ? 1 : 0);
		
		// Empty names are never written, so they stay NULL on insert; on update, leaving a column
		// out keeps its stored value.
		if(firstName != null && firstName.length()>0)
			coreInitialValues.put(KEY_FIRSTNAME, firstName);
		
		if(lastName != null && lastName.length()>0)
			coreInitialValues.put(KEY_LASTNAME, lastName);
		
		// Only insert sets the account; updateContact leaves the stored account unchanged.
		coreInitialValues.put(KEY_ACCOUNT, account);
		    
		// Insert it into the database.
		if (_db.insert(DB_CONTACTS_TABLE, null, coreInitialValues) >= 0)
		{
			ContentValues contactDetailsValues;		
			// The detail list must be non-null, because iterating a null list throws
			// NullPointerException.
			ArrayList<ContactDetail> gd = contact.getContactDetails();
			for (ContactDetail detail : gd)
			{
				contactDetailsValues = new ContentValues();
				contactDetailsValues.put(KEY_CONTACTID, contactId);
				contactDetailsValues.put(KEY_TYPE, detail.getType());
				contactDetailsValues.put(KEY_SUBTYPE, detail.getSubtype());
				contactDetailsValues.put(KEY_VALUE, detail.getValue());
				contactDetailsValues.put(KEY_DESCRIPTION, detail.getDescription());
				contactDetailsValues.put(KEY_CONTACT_DETAIL_ID, detail.getDetailId());
				// Stored as the integer 1 or 0, like the favorite column.
				contactDetailsValues.put(KEY_PREFERRED, detail.getPreferred() ? 1 : 0);
				
				if (_db.insert(DB_CONTACT_DETAILS_TABLE, null, contactDetailsValues) < 0)
					return false;				
			}
			
			return true;
		}
		
		return false;
	}

	
	// delete all contact information associated with a contact
	public boolean deleteContact(String id)
	{ 
	    // Removes matching rows from the contacts table only and returns true when at least one
	    // row was deleted.
	    return _db.delete(DB_CONTACTS_TABLE, KEY_CONTACTID + "=?", new String[] {String.valueOf(id)}) > 0;
	}
	
	// get all contacts
	public Cursor getAllContacts() 
	{ 
	    // Returns every contact row, with no filter, grouping or sort order.
	    return _db.query(DB_CONTACTS_TABLE, new String[] {
	    		KEY_ROWID, 
	    		KEY_CONTACTID,
	    		KEY_REVISIONNUMBER,
	    		KEY_DISPLAYNAME,
	    		KEY_FAVORITE,
	    		KEY_FIRSTNAME,
	    		KEY_LASTNAME,
	    		KEY_ACCOUNT},   
	            null, 								// selection
	            null,
	            null, 
	            null, 
	            null);
	}
	
	// get contact info
	public Cursor getContact(String localContactId) throws SQLException {   
	    // A distinct query for one contactId. The cursor is moved to its first row so callers can
	    // read columns directly; when nothing matches, the cursor is empty and getCount() is 0.
	    Cursor mCursor = _db.query(true, DB_CONTACTS_TABLE, new String[] {         
	    		KEY_ROWID,                               // projection
	    		KEY_CONTACTID,
	    		KEY_REVISIONNUMBER,
	    		KEY_DISPLAYNAME,
	    		KEY_FAVORITE,
	    		KEY_FIRSTNAME,
	    		KEY_LASTNAME,
	    		KEY_ACCOUNT},
	            KEY_CONTACTID + "=?",                    								// selection
	            new String[] {String.valueOf(localContactId)}, null, null, null, null);   
	    if (mCursor != null) 
	    {       
	        mCursor.moveToFirst();   
	    }   
	    return mCursor;
	}
	
	public boolean updateContact(Contact contact)
	{
		// ContentValues is a way of transferring some data. 
		ContentValues coreInitialValues = new ContentValues();
		
		String contactId = contact.getContactId();
		coreInitialValues.put(KEY_CONTACTID, contactId);
		coreInitialValues.put(KEY_REVISIONNUMBER, contact.getRevisionNumber());
		String displayName = contact.getFriendlyName();
		String firstName = contact.getFirstName();
		String lastName = contact.getLastName();
		if (displayName==null || displayName.length()==0)
		{
			if (firstName != null && firstName.length()>0)
				displayName = firstName;
			if (lastName != null && lastName.length()>0)
				displayName = displayName + " " + lastName;
		}
		
		coreInitialValues.put(KEY_DISPLAYNAME, displayName);
		coreInitialValues.put(KEY_FAVORITE, contact.isFavorite() ? 1 : 0);
		
		if(firstName != null && firstName.length()>0)
			coreInitialValues.put(KEY_FIRSTNAME, firstName);
		
		if(lastName != null && lastName.length()>0)
			coreInitialValues.put(KEY_LASTNAME, lastName);
		
		// Update it in the database.
		if (_db.update(DB_CONTACTS_TABLE, coreInitialValues, KEY_CONTACTID + "=?", new String[] {String.valueOf(contactId)}) >= 0)
		{
			// All stored details for the contact are deleted before the current list is
			// re-inserted, so a detail dropped from the Contact also disappears from the table.
			_db.delete(DB_CONTACT_DETAILS_TABLE, KEY_CONTACTID + "=?", new String[] {String.valueOf(contactId)});
			ContentValues contactDetailsValues;		
			ArrayList<ContactDetail> gd = contact.getContactDetails();
			for (ContactDetail detail : gd)
			{
				contactDetailsValues = new ContentValues();
				contactDetailsValues.put(KEY_CONTACTID, contactId);
				contactDetailsValues.put(KEY_TYPE, detail.getType());
				contactDetailsValues.put(KEY_SUBTYPE, detail.getSubtype());
				contactDetailsValues.put(KEY_VALUE, detail.getValue());
				contactDetailsValues.put(KEY_DESCRIPTION, detail.getDescription());
				contactDetailsValues.put(KEY_CONTACT_DETAIL_ID, detail.getDetailId());
				contactDetailsValues.put(KEY_PREFERRED, detail.getPreferred() ? 1 : 0);
				
				// The contact's old detail rows were removed above, so each detail is inserted afresh.
				if (_db.insert(DB_CONTACT_DETAILS_TABLE, null, contactDetailsValues) < 0)
					return false;
			}
			
			return true;
		}
		return false;
	}
	
}
