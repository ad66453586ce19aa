package com.prividex.android.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

/**
 * Keeps the upload queue in the Uploads table: one row per transfer, marked complete when it
 * finishes.
 */
public class TransferAdapter extends FlipDBAdapter {

	public class UploadItem{
		long id;
		Date startDate;
		String sourceUri;
		boolean isComplete;
		Date endDate;
	}

	public TransferAdapter(Context context) {
		super(context);
	}
	
	// add the transfer uri to the entity datastore
	long addTransfer(String uri)
	{
		ContentValues args = new ContentValues();
		
		// sourceUri is also the nullColumnHack, so the row can still be inserted when args holds
		// no other values.
		args.put("sourceUri", uri);
		Date now = new Date();
		final String myFormatString = dateFormat.format(now);
		args.put("startDate", myFormatString);
		args.put("isComplete", "0");

		return _db.insert(DB_UPLOAD_TABLE, "sourceUri", args);
	}

	/* this method blindly returns the next transfer in the database.  Currently, the next transfer
	 * will be the one with the start date that is earliest, and yet to be complete. If no transfer
	 * is found, then NULL is returned.
	 */
	UploadItem getNextTransfer()
	{
		// The first entry yields two columns, so the indexes are 0 = _id, 1 = sourceUri, 2 =
		// startDate, 3 = isComplete.
		String[] mProjection = {
				DB_MEDIA_KEY + ", sourceUri",
				"startDate",
				"isComplete"
			};
		String mSelectionClause = "isComplete=0";
		   
	    Cursor cursor =_db.query(
	    	DB_UPLOAD_TABLE,
	        mProjection,                                 						
	        mSelectionClause,                   								
	        null,                               								
	        null,                               								
	        null, 
	        "startDate");
	    
	    int count=0;
	    UploadItem result = null;
		// keep cursoring through stuff until we hit the end.  When we hit the end, we will have the earliest
	    // uploadItem to start uploading.
	    while (cursor.moveToNext())
	    {
	    	// A row whose date cannot be parsed is skipped, but it still counts toward count.
	    	try {
				Date p =  dateFormat.parse(cursor.getString(2));
				// Strict before() keeps the first row among equal start dates. With the query
				// already ordered by startDate, that is the first row returned.
				if (result == null || p.before(result.startDate))
				{
					result = new UploadItem();
					result.id = cursor.getLong(0);
					result.startDate = p;
					result.sourceUri = cursor.getString(1);
					result.isComplete = false;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
	    	count++;
	    }
	    cursor.close();
	    Log.d(TAG, "number of rows returned = " + count);
	    
	    return result;
	}
	
	// update the entry so it says that it is complete.
	void transferCompleted(long id)
	{
		Date now = new Date();
		final String nowStr = dateFormat.format(now);
		ContentValues values = new ContentValues();
		values.put("isComplete", 1);
		values.put("endDate", nowStr);
		// The id is a long, so concatenating it into the where clause yields only digits.
		_db.update(DB_UPLOAD_TABLE, values, "_id="+id, null);
		
	}
}
