/*
 * Serves suggestions for a recipient field: runQueryOnBackgroundThread matches the typed text
 * against two contact sources and merges them into one MatrixCursor with PROJECTION's columns,
 * bindView shows each row's name and address, and convertToString puts only the address into the
 * field.
 */
package com.prividex.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Contacts.ContactMethods;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.prividex.android.ui.FlipShareContacts;
import com.prividex.android.ui.R;

import java.util.HashSet;

/**
 * Autocomplete adapter for platforms before 2.0: the e-mail entries of the old contacts provider,
 * then the FlipShare contacts that are not among them.
 */
public class EmailAddressAdapter
	extends ResourceCursorAdapter
{
	protected ContentResolver mContentResolver;

	protected static final String[] PROJECTION = new String[] {
		ContactMethods._ID,
		ContactMethods.NAME,
		ContactMethods.DATA
	};

	/**
	 * These indexes follow PROJECTION and also FLIP_PROJECTION, whose columns are in the same
	 * order, so the merge loop reads both cursors with them.
	 */
	public static final int ID_INDEX = 0;
	public static final int NAME_INDEX = 1;
	public static final int DATA_INDEX = 2;

	/**
	 * Most contacted first, ties by name; only the main query uses it.
	 */
	protected static final String SORT_ORDER = ContactMethods.TIMES_CONTACTED + " DESC, " + ContactMethods.NAME;

	protected static final String[] FLIP_PROJECTION = new String[] {
		"contacts._id",
		"contacts.display_name",
		"contactDetails.value",
	};

	public EmailAddressAdapter(Context context)
	{
		// No cursor yet; rows arrive with the first filter query.
		super(context, R.layout.recipient_dropdown_item, null);
		mContentResolver = context.getContentResolver();
	}

	@Override public final String convertToString(Cursor cursor)
	{
		return cursor.getString(DATA_INDEX);
	}

	@Override public void bindView(View view, Context context, Cursor cursor)
	{
		TextView text1 = (TextView) view.findViewById(R.id.text1);
		TextView text2 = (TextView) view.findViewById(R.id.text2);

		text1.setText(cursor.getString(NAME_INDEX));
		text2.setText(cursor.getString(DATA_INDEX));
		text1.setTextColor(Color.BLACK);
		text2.setTextColor(Color.BLACK);
	}

	@Override public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		// A null constraint becomes "", so both LIKE patterns are "%%" and match every non-null
		// name or address.
		String filter = (constraint == null) ? "" : constraint.toString();

		Cursor mainCursor = mContentResolver.query(ContactMethods.CONTENT_EMAIL_URI, PROJECTION,
				"(" + ContactMethods.NAME + " LIKE ?) OR (" + ContactMethods.DATA + " LIKE ?)",
				new String[] { "%" + filter + "%", "%" + filter + "%" }, SORT_ORDER);

		// Uri.encode escapes the filter for use as a path segment, e.g. "a b" becomes "a%20b".
		Uri flipUri = Uri.withAppendedPath(FlipShareContacts.Contact.CONTENT_FILTER_URI, Uri.encode(filter));
		// The selection joins each contact with its detail rows, so one contact can give several
		// address rows.
		Cursor flipCursor = mContentResolver.query(flipUri, FLIP_PROJECTION,
				"contacts.contactId = contactDetails.contactId", null, null);

		MatrixCursor result = new MatrixCursor(PROJECTION);
		// Holds addresses already added; the main cursor is read first, so an address found in
		// both sources keeps the main provider's id and name, and repeats within one source are
		// dropped too.
		HashSet<String> seen = new HashSet<String>();
		for (Cursor cursor : new Cursor[] { mainCursor, flipCursor }) {
			// A query may return null; that source is then skipped.
			if (cursor == null) {
				continue;
			}
			while (cursor.moveToNext()) {
				String address = cursor.getString(DATA_INDEX);
				if (seen.add(address)) {
					result.addRow(new String[] { cursor.getString(ID_INDEX), cursor.getString(NAME_INDEX), address });
				}
			}
			// Closed once copied; the result cursor keeps its own rows.
			cursor.close();
		}
		return result;
	}
}
