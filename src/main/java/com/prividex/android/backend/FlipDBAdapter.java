/*
 * Owns the SQLite connection shared by the table-specific adapters that extend it. The constructor
 * only creates the open helper. open() gets a writable database, which creates all four tables
 * from DB_CREATE on first use; close() releases it and nulls _db so that a later open() can reopen
 * it. An upgrade drops every table and recreates it, discarding the stored data. Subclasses use
 * _db and dateFormat directly, so their calls belong between open() and close().
 */
package com.prividex.android.backend;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FlipDBAdapter 
{
	/*** Constants for the database ***/
	static final String TAG = "FlipDB";
	static final String DB_NAME = "FlipShare.db";
	/**
	 * Raising this value makes the next open() run onUpgrade, which wipes every table.
	 */
	static final int DB_VERSION = 1;
	static final String DB_MEDIA_TABLE = "MediaInstance";
	/**
	 * Used as the primary-key column name in every table, not only the media table.
	 */
	static final String DB_MEDIA_KEY = "_id"; 
	static final String DB_UPLOAD_TABLE = "Uploads";
	static final String DB_CONTACTS_TABLE = "contacts";
	static final String DB_CONTACT_DETAILS_TABLE = "contactDetails";
	
	// this connection record
	SQLiteDatabase _db;
	/**
	 * Shared format for the datetime text columns; the fixed-width fields make text order match
	 * time order.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public FlipDBAdapter(Context ctx) 
	{
		_helper = new FlipDBHelper(ctx, DB_NAME, null, DB_VERSION);
	}

	public FlipDBAdapter open() throws SQLException 
	{
		Log.d(TAG, "open database");
		// This call runs onCreate or onUpgrade when needed and throws if the database cannot be
		// opened.
		_db = _helper.getWritableDatabase();
		return this;
	}
	
    public void close() 
    {
        // The null check makes repeated close() calls harmless.
        if (_db != null) 
        {
            _db.close();
            _db = null;
        }
    }
	
	// Database creation SQL statements
	private static final String[] DB_CREATE = 
    {
		"create table " + DB_MEDIA_TABLE + " ( " + DB_MEDIA_KEY
        + " integer primary key autoincrement, title text not null, width integer, " +
        		"height integer, duration bigint, isEnabled boolean, isFavorite boolean, isNew boolean, uri " +
        		"varchar(255));",
		"create table " + DB_UPLOAD_TABLE + " ( " + DB_MEDIA_KEY
        + " integer primary key autoincrement, startDate datetime, " +
        		"isComplete boolean, endDate datetime, sourceUri varchar(255))",
        "create table " + DB_CONTACTS_TABLE + " ("
        + DB_MEDIA_KEY + " integer primary key autoincrement, "
        + "contactId text not null, "
        + "revisionNumber integer, "
        + "display_name text, "
        + "favorite integer,"
        + "account text, "
        + "firstName text,"
        + "lastName text);",
        "create table " + DB_CONTACT_DETAILS_TABLE + " ("
        + DB_MEDIA_KEY + " integer primary key autoincrement, "
        + "contactId text not null, "
        + "detailId text not null, "
        + "type text not null, "
        + "subtype text not null,"
        + "description text, "
        + "value text,"
        + "preferred integer);",
    };

	// Tables dropped on upgrade
	private static String[] DB_TABLES = {DB_MEDIA_TABLE, DB_UPLOAD_TABLE, DB_CONTACTS_TABLE, DB_CONTACT_DETAILS_TABLE};
	
    /**
     * Connects SQLiteOpenHelper's lifecycle callbacks to DB_CREATE and DB_TABLES, so a new table
     * must be added to both arrays.
     */
    private class FlipDBHelper extends SQLiteOpenHelper 
    {
        public FlipDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	Log.d(TAG, "initialize db");

            // Runs each create statement in array order.
            for (String create : DB_CREATE)
            	db.execSQL(create);
        }
        
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
	        // "if exists" lets the drop succeed for tables that were never created; the version
	        // numbers are ignored, so every upgrade is a full reset.
	        for (String table : DB_TABLES)
	        	db.execSQL("drop table if exists " + table);
	        onCreate(db);
		}
    }
    /**
     * Assigned once, in the constructor.
     */
    private FlipDBHelper _helper;
	
}
