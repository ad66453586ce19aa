/*
 * Passes media between activities as a string-list extra of media instance ids and turns them back
 * into MediaInstance objects on the receiving side. Senders build the list from instances or raw
 * ids. getIntentMedia looks each id up in ViewPorts first and then in the ShareData media map.
 * handleExternalIntents reads an extra set by a notification or a share, then opens Details or
 * ShareTargetsList with the single matching media.
 */
package com.prividex.android.utils;

import android.app.Activity;
import android.content.Intent;

import com.prividex.android.timeline.ShareData;
import com.prividex.android.ui.Details;
import com.prividex.android.ui.ShareTargetsList;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.VectorUtils;

import java.util.ArrayList;
import java.util.Vector;

public class IntentUtils {

	/**
	 * Extra key for the id list; the setters and getIntentMedia all use it, so the sending and
	 * receiving sides must agree on it.
	 */
	public static final String PARAM_MEDIA_LIST = "media_id_list";
	public static final String PARAM_MEDIA_POS = "media_start_pos";
	
	//************************************************************************
	// public interface
	//************************************************************************
	
	/**
	 * Sets a list of media in an intent as a put extra
	 * @param intent
	 * @param mediaVector
	 */
	public static void setIntentMedia(Intent intent, Vector<MediaInstance> mediaVector) {
		// The vector's order is kept and duplicates are not removed, so the receiver gets the ids
		// in the same sequence.
		ArrayList<String> ids = new ArrayList<String>();
		for (MediaInstance m : mediaVector) {
			ids.add(m.mediaInstanceId_);
		}
		setIntentMedia(intent, ids);
	}
	
	
	/**
	 * Sets a list of media in an intent as a put extra
	 * @param intent
	 * @param mediaArray
	 */
	public static void setIntentMedia(Intent intent, ArrayList<String> mediaArray) {
		intent.putStringArrayListExtra(PARAM_MEDIA_LIST, mediaArray);
	}
	
	
	/**
	 * Gets a list of media (in a vector) from the extra
	 * @param intent
	 */
	public static Vector<MediaInstance> getIntentMedia(Intent intent) {
		// Null when the intent carries no list, which leads to an empty vector being returned.
		ArrayList<String> ids = intent.getStringArrayListExtra(PARAM_MEDIA_LIST);
		
		Vector<MediaInstance> medias = new Vector<MediaInstance>();

		if (ids != null) {
			for (String id : ids) {
				ViewPorts viewPorts = ViewPorts.getInstance();
				// An id unknown to ViewPorts falls back to the ShareData map, and an id found in
				// neither is dropped. For example, three ids with one unknown give two media.
				MediaInstance m = viewPorts.getMediaById(id);
				if (m==null) {
					m = ShareData.Instance().mediaMap_.get(id);
				}
				
				if (m!=null) {
					medias.add(m);
				}
			}
		}
		
		return medias;
	}
	
	// Create a vector containing the parameter
	public static Vector<MediaInstance> vectorize(MediaInstance m)  {
		Vector<MediaInstance> v = new Vector<MediaInstance>();
		v.add(m);
		
		return v;
	}

	public static void handleExternalIntents(Activity activity) {
		// The notification extra is checked first, so an intent carrying both extras is handled
		// only as a notification.
		if(activity.getIntent().hasExtra("notification.media")) {
			// handle notification
			String mediaInstanceId = activity.getIntent().getStringExtra("notification.media");
			
			MediaInstance m = null;
			// A null or empty id leaves m null, so the error is logged instead of an activity
			// being started.
			if(mediaInstanceId != null && mediaInstanceId.length() > 0) {
				ViewPorts viewports = ViewPorts.getInstance();
				m = viewports.getMediaById(mediaInstanceId);
			}
			
			if(m!=null) {
				Logger.i("Starting details from notification");
				Intent i = new Intent(activity, Details.class);
				IntentUtils.setIntentMedia(i, VectorUtils.vectorize(m));
				activity.startActivity(i);	
			} else {
				Logger.e("Invalid media from Notification");
			}
		} else if(activity.getIntent().hasExtra("send.stream")) {
			// a shared stream starts ShareTargetsList directly
			String streamUrl = activity.getIntent().getStringExtra("send.stream");

			MediaInstance m = null;
			// Shared streams are matched by their local URL rather than by media id.
			if(streamUrl != null && streamUrl.length() > 0) {
				ViewPorts viewports = ViewPorts.getInstance();
				m = viewports.getMediaByLocalUrl(streamUrl);
			}
			if(m!=null) {
				Logger.i("Starting flipshare targets from share");
				Intent i = new Intent(activity, ShareTargetsList.class);
				
				IntentUtils.setIntentMedia(i, VectorUtils.vectorize(m));
				activity.startActivity(i);	
			} else {
				Logger.e("Invalid media from share");
			}			
		}		
	}	
}
