package com.prividex.android.settings;

import android.content.SharedPreferences;

import com.prividex.common.log.Logger;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Pictures associated with Flip usernames. 
 */
public class UserPictures extends FlipSetting {
	// preferences keys
	private final static String KEY_COUNT = "flip.settings.picture_count";
	private final static String KEY_USER = "flip.settings.picture.{0}.user";
	private final static String KEY_PICTURE = "flip.settings.picture.{0}.picture";
	//
	private final static int DEFAULT_COUNT = 0;
	private final static String DEFAULT_USER = "";
	private final static String DEFAULT_PICTURE = "";
	//
	private Hashtable<String, String> pictures_;

	/* 
	 * Constructor
	 */
	public UserPictures() {
		super();
		pictures_ = new Hashtable<String, String>();
	}

	/**
	 * Check if it has a picture for given user.
	 * 
	 * @param user user
	 * @return true if user has a picture
	 */
	public boolean hasPicture(String user) {
		// Names are lowercased on every access, so lookups ignore case. A null user throws
		// NullPointerException.
		return pictures_.containsKey(user.toLowerCase());
	}

	/**
	 * Get picture for given user.
	 * 
	 * @param user user
	 * @return picture
	 */
	public String getPicture(String user) {
		return pictures_.get(user.toLowerCase());
	}

	/**
	 * Set picture for given user.
	 * 
	 * @param user user
	 * @param picture picture
	 */
	public void setPicture(String user, String picture) {
		if (this.hasPicture(user)) {
			this.removePicture(user);
		}
		// Hashtable rejects null, so a null picture throws NullPointerException.
		pictures_.put(user.toLowerCase(), picture);
		setDirty(true);
	}

	/**
	 * Remove picture for given user.
	 * 
	 * @param user user
	 */
	public void removePicture(String user) {
		pictures_.remove(user.toLowerCase());
		setDirty(true);
	}

	/**
	 * Load user pictures.
	 * 
	 * @param prefs shared preferences storing user pictures
	 * @return user pictures object
	 * @throws IllegalStateException thrown if preferences are not set
	 */
	public static UserPictures load(SharedPreferences prefs) {
		if (prefs == null) {
			String msg = "Preferences have not been set.";
			Logger.e(msg);
			throw new IllegalStateException(msg);
		}
		UserPictures pictures = new UserPictures();
		//
		int n = prefs.getInt(UserPictures.KEY_COUNT, UserPictures.DEFAULT_COUNT);
		if (n < 0) {
			Logger.w("Invalid number of pictures: " + n);
		}
		for (int i = 0; i < n; i++) {
			String key_user = MessageFormat.format(UserPictures.KEY_USER, new Object[] { i });
			String key_picture = MessageFormat.format(UserPictures.KEY_PICTURE, new Object[] { i });
			//
			String user = prefs.getString(key_user, UserPictures.DEFAULT_USER);
			String picture = prefs.getString(key_picture, UserPictures.DEFAULT_PICTURE);
			// setPicture marks the object dirty, and that is reset after the loop.
			pictures.setPicture(user, picture);
		}
		pictures.setDirty(false);
		return pictures;
	}

	/**
	 * Save user pictures to shared preferences.
	 * 
	 * @param editor shared preferences editor
	 * @param pictures user pictures
	 * @throws RuntimeException thrown in case of error
	 */
	public static void save(SharedPreferences.Editor editor, UserPictures pictures) throws RuntimeException {
		if (editor == null) {
			String msg = "Preference editor has not been set.";
			Logger.e(msg);
			throw new IllegalStateException(msg);
		}
		Enumeration<String> users = pictures.pictures_.keys();
		// Indexes run from 0 without gaps, in Hashtable enumeration order, which is unspecified.
		// The count written below therefore matches the indexes used.
		for (int i = 0; users.hasMoreElements(); i++) {
			String user = users.nextElement();
			String picture = pictures.pictures_.get(user);
			String key_user = MessageFormat.format(UserPictures.KEY_USER, new Object[] { i });
			String key_picture = MessageFormat.format(UserPictures.KEY_PICTURE, new Object[] { i });
			editor.putString(key_user, user);
			editor.putString(key_picture, picture);
		}
		pictures.setDirty(false);
		// Its order relative to setDirty does not affect storage, because editor changes apply
		// only when the caller commits.
		editor.putInt(UserPictures.KEY_COUNT, pictures.pictures_.size());
	}
}
