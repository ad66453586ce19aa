/*
 * Supplies email autocompletion rows by merging two sources: the platform Email data and the
 * FlipShareContacts provider. runQueryOnBackgroundThread queries both with the typed text, joins
 * them on the address, and returns one cursor of id, name and email rows. bindView shows the name
 * and the email of a row. convertToString gives the email that is inserted when a row is picked.
 */
package com.prividex.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.prividex.android.ui.FlipShareContacts;
import com.prividex.android.ui.R;

public class EmailAddressAdapter20
	extends ResourceCursorAdapter
{
    protected ContentResolver mContentResolver;
     
    /**
     * Column order must match ID_INDEX, NAME_INDEX and DATA_INDEX, which bindView and
     * convertToString read by position.
     */
    protected static final String[] PROJECTION = new String[] {
       ContactsContract.CommonDataKinds.Email._ID,
       ContactsContract.Contacts.DISPLAY_NAME,
       ContactsContract.CommonDataKinds.Email.DATA1
    };

    public static final int 				ID_INDEX = 0;
    public static final int 				NAME_INDEX = 1;
    public static final int 				DATA_INDEX = 2;

    protected static final String 			SORT_ORDER = ContactsContract.Contacts.TIMES_CONTACTED + " DESC, " +
    														ContactsContract.Contacts.DISPLAY_NAME;
    
    private static final String DB_CONTACTS_TABLE = "contacts";
    private static final String DB_CONTACT_DETAILS_TABLE = "contactDetails";
    
    /**
     * Same order as PROJECTION (id, name, address), so rows from either cursor can be copied into
     * one MatrixCursor by position.
     */
    protected static final String[] FLIP_PROJECTION = new String[] {
    	DB_CONTACTS_TABLE + "." + ContactsContract.Contacts._ID,
        DB_CONTACTS_TABLE + "." + ContactsContract.Contacts.DISPLAY_NAME,
        DB_CONTACT_DETAILS_TABLE + "." + "value",
    };
    
	/*-------------------------------------------------------------------------------------------*//*!
	 * CONSTRUCTOR
	**//*-------------------------------------------------------------------------------------------*/
	public EmailAddressAdapter20(Context context)
	{
		// Starts with no cursor; rows arrive later from runQueryOnBackgroundThread through the
		// widget's filtering.
		super(context, R.layout.recipient_dropdown_item, null);
		mContentResolver = context.getContentResolver();
	}

	/*-------------------------------------------------------------------------------------------*//*!
	 * convertToString
	 * - Returns a string representing the selected contact's email address
	**//*-------------------------------------------------------------------------------------------*/

	@Override public final String convertToString(Cursor cursor)
	{
		// The address column is what goes into the text field when a suggestion is chosen.
		String auto = cursor.getString(DATA_INDEX);
		return auto;
	}
	
	/*-------------------------------------------------------------------------------------------*//*!
	 * bindView
	 * - Associates the cursor to its view in the Dropdown list
	**//*-------------------------------------------------------------------------------------------*/

	@Override public void bindView(View view, Context context, Cursor cursor) 
	{
		TextView text1 = (TextView) view.findViewById(R.id.text1);
		TextView text2 = (TextView) view.findViewById(R.id.text2);
		
		text1.setText(cursor.getString(NAME_INDEX));
		text2.setText(cursor.getString(DATA_INDEX)); 
		text1.setTextColor(Color.BLACK);
		text2.setTextColor(Color.BLACK);
	}
	
	
	/*-------------------------------------------------------------------------------------------*//*!
	 * runQueryOnBackgroundThread
	 * - Runs main query to bring back relevant results to dropdown list
	**//*-------------------------------------------------------------------------------------------*/

    @Override public Cursor runQueryOnBackgroundThread(CharSequence constraint)
    {
		String filter = "";
		Cursor mainCursor = null;
		Cursor flipCursor = null;
		
		// The merged MatrixCursor is created with these column names, so the result exposes the
		// same layout as a platform query.
		String[] PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA1
		     };
		    
		// A null constraint becomes "", which with the %...% pattern matches every row.
		if ( constraint == null )
			filter = "";
		else 
			filter = constraint.toString();
		
		mainCursor = mContentResolver
		.query
		(	ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, 
  			ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?" + " OR " +
			ContactsContract.CommonDataKinds.Email.DATA1 + " LIKE ?",
  			new String[] { "%" + filter + "%", "%" + filter + "%" },
  			ContactsContract.CommonDataKinds.Email.DATA1 + " ASC"
		);
		
		// The text is encoded before being appended as a path segment, so characters such as '/'
		// or '?' stay inside that segment.
		Uri myUri = Uri.withAppendedPath(FlipShareContacts.Contact.CONTENT_FILTER_URI,
				Uri.encode(filter));
		
		// The selection joins the provider's two tables on contactId, and sorting by value
		// ascending matches the platform cursor's order for the join.
		flipCursor = mContentResolver.query
		(
				myUri,
				FLIP_PROJECTION, 
				DB_CONTACTS_TABLE + "." + "contactId" + " = " +
	  			     DB_CONTACT_DETAILS_TABLE + "." + "contactId",
	  			null, 
	  			DB_CONTACT_DETAILS_TABLE + "." + "value" + " ASC"
		);

		Cursor toDisplayCursor;
		if( mainCursor!=null && flipCursor!=null ) {
			
			// CursorJoiner requires both cursors sorted ascending on the join column; both
			// queries above sort on it.
			CursorJoiner joiner =
		        new CursorJoiner(mainCursor, new String[] { ContactsContract.CommonDataKinds.Email.DATA1 },
		        		flipCursor, new String[] { "value" });
			
			MatrixCursor matrixDisplayCursor = new MatrixCursor(PROJECTION);
			
			// CursorJoiner moves both cursors as it iterates, so the cursor that a result names is
			// positioned on the row to copy.
			for (CursorJoiner.Result joinerResult : joiner) {
		        switch (joinerResult) {
		            // The address exists only in the platform contacts.
		            case LEFT:
		                // handle case where a row in cursorA is unique
		            	
		            	String id = mainCursor.getString(0);
		            	String name = mainCursor.getString(1);
		            	String dataAdd = mainCursor.getString(2);
		            	

				        matrixDisplayCursor.addRow( new String[] {id, name, dataAdd}); 
		            	
		                break;
		            // The address exists only in the FlipShare provider.
		            case RIGHT:
		                // handle case where a row in cursorB is unique
		            	
		            	String id2 = flipCursor.getString(0);
		            	String name2 = flipCursor.getString(1);
		            	String dataAdd2 = flipCursor.getString(2);
		            	
				        matrixDisplayCursor.addRow( new String[] {id2, name2, dataAdd2}); 
		            	
		                break;
		            // The same address is in both sources; only the platform row is added, so it
		            // appears once in the dropdown.
		            case BOTH:
		                // handle case where a row with the same key is in both cursors
		            	
		            	String id3 = mainCursor.getString(0);
		            	String name3 = mainCursor.getString(1);
		            	String dataAdd3 = mainCursor.getString(2);
		            	
				        matrixDisplayCursor.addRow( new String[] {id3, name3, dataAdd3}); 
		            	
		            	
		                break;
		        }
		     }
			toDisplayCursor = matrixDisplayCursor;
			// The source cursors can be closed because their values now live in the in-memory
			// MatrixCursor.
			mainCursor.close();
			flipCursor.close();
			
		}
		else if (mainCursor!=null){
			toDisplayCursor = mainCursor;
		}
		else {
			toDisplayCursor = flipCursor;
		}
		
		if(toDisplayCursor != null) {
			// Loads the rows while still on the background thread
			toDisplayCursor.getCount();
		}
		return toDisplayCursor;

    }
}
