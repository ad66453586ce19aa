/*
 * Content provider over a local SQLite database that DatabaseHelper creates with four tables; only
 * the contacts and contact details tables are used here. insert always adds a row to contacts and
 * returns its row URI. query either runs a name and e-mail search for filter/<text> URIs or a
 * general query over contacts and contactDetails together. delete and update change nothing and
 * return 0, and getType returns null.
 */
package com.prividex.android.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class FlipShareContactsContentProvider extends ContentProvider {

	public static final String PROVIDER_NAME = "com.prividex.android.ui.FlipShareContactsContentProvider";
	
	private static final String DB_NAME = "FlipShare.db";
	private static final String DB_CONTACTS_TABLE = "contacts";
	private static final String DB_MEDIA_TABLE = "MediaInstance";
	private static final String DB_CONTACT_DETAILS_TABLE = "contactDetails";
	private static final String DB_UPLOAD_TABLE = "Uploads";

	/**
	 * Raising this makes onUpgrade drop all four tables and recreate them empty.
	 */
	private static final int DATABASE_VERSION=1;

	// Contact Data
	private static final int CONTACTS_FILTER=1;

	// Uri matcher
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Uri to filter contacts
		uriMatcher.addURI(PROVIDER_NAME, "filter/*", CONTACTS_FILTER);
	}

	private static final String[] DB_CREATE = { 
		"create table "+DB_MEDIA_TABLE+" ( _id integer primary key autoincrement, title text not null, width integer, height integer, duration bigint, isEnabled boolean, isFavorite boolean, isNew boolean, uri varchar(255));",
		"create table "+DB_UPLOAD_TABLE+" ( _id integer primary key autoincrement, startDate datetime, isComplete boolean, endDate datetime, sourceUri varchar(255))",
		"create table "+DB_CONTACTS_TABLE+" (_id integer primary key autoincrement, contactId text not null, revisionNumber integer, display_name text not null, favorite integer," +
		"account text not null, firstName text not null,lastName text not null);",
		"create table "+DB_CONTACT_DETAILS_TABLE+" (_id integer primary key autoincrement, contactId text not null, detailId text not null, type text not null, subtype text not null," +
		"description text not null, value text not null,preferred integer);"
	};


	/**
	 * Must list every table that DB_CREATE creates, so onUpgrade drops each one before recreating
	 * them.
	 */
	private static String[] DB_TABLES = {
		DB_MEDIA_TABLE,
		DB_UPLOAD_TABLE,
		DB_CONTACTS_TABLE,
		DB_CONTACT_DETAILS_TABLE
	};


	private static class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context){
			super(context, DB_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			
			for(String dbCreate: DB_CREATE){
				db.execSQL(dbCreate);
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			for(String tableName: DB_TABLES)
				db.execSQL("drop table if exists "+tableName);
			onCreate(db);

		}

	}

	private DatabaseHelper dbHelper; 
	private SQLiteDatabase sqlDB;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The uri argument does not choose the table; every insert goes to contacts, with an empty
		// string passed as the null column hack.
		sqlDB = dbHelper.getWritableDatabase();

		long rowID = sqlDB.insert(DB_CONTACTS_TABLE, "", values);

		if (rowID > 0)
		{
			Uri _uri = ContentUris.appendId(FlipShareContacts.Contact.CONTENT_URI.buildUpon(), rowID).build();
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}

		throw new SQLException("Failed to insert row into " + uri);

	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// The helper does not open the database here; it opens on the first getReadableDatabase or
		// getWritableDatabase call, and this returns true.
		return dbHelper==null?false:true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Listing two tables makes the default query a join of contacts and contactDetails with no
		// join condition of its own; the caller's selection supplies any.
		qb.setTables(DB_CONTACTS_TABLE+", "+DB_CONTACT_DETAILS_TABLE);
		
		Cursor c = null;

		// Matches uri and the table
		switch(uriMatcher.match(uri)){

		// In this case projection, selection and selectionArgs are ignored; only sortOrder is
		// used, appended as an ORDER BY clause.
		case CONTACTS_FILTER:
			String searchString ="";
			if(uri.getPathSegments().size() > 1){
				searchString = uri.getLastPathSegment();
			}

            // prefix match on e-mail, first and last name, substring match on display name
            c = db.rawQuery("SELECT "+DB_CONTACTS_TABLE+"._id, "+DB_CONTACTS_TABLE+".display_name, "+ DB_CONTACT_DETAILS_TABLE+".value "+
            			    "FROM "+DB_CONTACTS_TABLE+", "+DB_CONTACT_DETAILS_TABLE+
            			    " WHERE "+ DB_CONTACTS_TABLE+".contactId = "+ DB_CONTACT_DETAILS_TABLE + ".contactId "+
            			    "AND (" +DB_CONTACT_DETAILS_TABLE+".value LIKE ? OR "+ DB_CONTACTS_TABLE+".firstName LIKE ? OR "+ 
            			    DB_CONTACTS_TABLE + ".lastName LIKE ? OR "+ DB_CONTACTS_TABLE + ".display_name LIKE ?)"+
            			    (sortOrder == null ? "" : " ORDER BY " + sortOrder),
            			    new String[] {searchString+"%",searchString+"%",searchString+"%","%"+searchString+"%"});
            break;


		default:
			c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		}
		
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
