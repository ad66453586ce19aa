package com.prividex.android.settings;

import android.content.SharedPreferences;

import com.prividex.common.log.Logger;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * List of sharing history entries associated with media.
 * 
 */
public class SharingHistory extends FlipSetting {
	// preferences keys
	private final static String KEY_COUNT = "flip.settings.share_history.count";
	/**
	 * {0} is filled with an item's flat position, not with the media id. MessageFormat groups
	 * digits, so index 1000 becomes "1,000". Load and save build keys the same way, so they stay
	 * matched.
	 */
	private final static String KEY_MEDIA = "flip.settings.share_history.{0}.media";
	private final static String KEY_TYPE = "flip.settings.share_history.{0}.type";
	private final static String KEY_TO = "flip.settings.share_history.{0}.to";
	private final static String KEY_DATE = "flip.settings.share_history.{0}.date";
	//
	private final static int DEFAULT_COUNT = 0;

	/**
	 * Constants for sharing type
	 */
	public final static int TYPE_FACEBOOK = 0;
	public final static int TYPE_EMAIL = 1;
	public final static int TYPE_TWITTER = 2;
	public final static int TYPE_YOUTUBE = 3;
	public final static int TYPE_CHANNEL = 4;
	//
	private HashMap<String, Vector<Item>> map_;
	private OnHistoryChangedListener historyListener_;

	/**
	 * Sharing history item. 
	 *
	 */
	public class Item {
		public int type_;
		public String to;
		public long date;
	}

	/**
	 * History changed listener. 
	 *
	 */
	public interface OnHistoryChangedListener {
		/**
		 * Invoked when history changes 
		 * 
		 */
		public void onHistoryChanged();
	}

	/* 
	 * Constructor
	 */
	public SharingHistory() {
		super();
		map_ = new HashMap<String, Vector<Item>>();
		historyListener_ = null;
	}

	/** 
	 * Set history listener 
	 * 
	 * @param listener listener
	 */
	public void setOnHistoryChangedListener(OnHistoryChangedListener listener) {
		historyListener_ = listener;
	}

	/** 
	 * Add sharing action to history, dated now 
	 * 
	 * @param id media id
	 * @param type sharing type
	 * @param to destination
	 */
	public void add(String id, int type, String to) {
		this.add(id, type, to, new Date().getTime());
	}

	/** 
	 * Add sharing action to history 
	 * 
	 * @param id media id
	 * @param type sharing type
	 * @param to destination
	 * @param date sharing date
	 */
	private void add(String id, int type, String to, long date) {
		Vector<Item> items = map_.get(id);
		if (items == null) {
			items = new Vector<Item>();
			map_.put(id, items);
		}
		Item item = new Item();
		item.type_ = type;
		item.to = to;
		item.date = date;
		items.add(item);
		this.setDirty(true);
		// The listener is called synchronously, after the item is stored. Objects built by load
		// have no listener yet, so loading fires no callback.
		if (historyListener_ != null) historyListener_.onHistoryChanged();
	}

	/** 
	 * Get sharing history for given media, newest first 
	 * 
	 * @param id media id
	 * @return sharing items
	 */
	public Vector<Item> getHistory(String id) {
		Vector<Item> result = new Vector<Item>();
		Vector<Item> items = map_.get(id);
		if (items != null) {
			// Sorting a copy keeps the stored insertion order. The Item objects themselves are
			// shared with the caller.
			result = new Vector<Item>(items);
			Collections.sort(result, new Comparator<Item>() {
				public int compare(Item object1, Item object2) {
					// Dates are compared rather than subtracted, so distant dates cannot overflow
					// an int. Equal dates keep insertion order because Collections.sort is stable.
					return (object1.date > object2.date) ? -1 : (object1.date < object2.date) ? 1 : 0;
				}
			});
		}
		return result;
	}

	/**
	 * Load sharing history entries.
	 * 
	 * @param prefs shared preferences storing history
	 * @return sharing history entries
	 * @throws IllegalStateException thrown if preferences are not set
	 */
	public static SharingHistory load(SharedPreferences prefs) {
		if (prefs == null) {
			String msg = "Preferences have not been set.";
			Logger.e(msg);
			throw new IllegalStateException(msg);
		}
		SharingHistory history = new SharingHistory();
		//
		int n = prefs.getInt(SharingHistory.KEY_COUNT, SharingHistory.DEFAULT_COUNT);
		// A negative count is only logged, and the loop below then reads nothing.
		if (n < 0) {
			Logger.w("Invalid number of sharing history items: " + n);
		}
		for (int i = 0; i < n; i++) {
			String key_media = MessageFormat.format(SharingHistory.KEY_MEDIA, new Object[] { i });
			String key_type = MessageFormat.format(SharingHistory.KEY_TYPE, new Object[] { i });
			String key_to = MessageFormat.format(SharingHistory.KEY_TO, new Object[] { i });
			String key_date = MessageFormat.format(SharingHistory.KEY_DATE, new Object[] { i });
			//
			String id = prefs.getString(key_media, null);
			int type = prefs.getInt(key_type, -1);
			String to = prefs.getString(key_to, null);
			long date = prefs.getLong(key_date, -1);
			//
			if ((id == null) || (type == -1) || (to == null) || (date == -1)) {
				Logger.w("Could not load sharing history item #" + i);
			} else {
				history.add(id, type, to, date);
			}
		}
		// add marked the history dirty, but freshly loaded data matches storage.
		history.setDirty(false);
		return history;
	}

	/**
	 * Save sharing entries to shared preferences.
	 * 
	 * @param editor shared preferences editor
	 * @param history set of sharing entries
	 * @throws RuntimeException thrown in case of error
	 */
	public static void save(SharedPreferences.Editor editor, SharingHistory history) throws RuntimeException {
		if (editor == null) {
			String msg = "Preference editor has not been set.";
			Logger.e(msg);
			throw new IllegalStateException(msg);
		}
		// Items are numbered 0..count-1 across all media, so the count written below is the total.
		// Keys left above that index by a longer earlier save stay, but load never reads past the
		// count.
		int i = 0;
		// HashMap order is unspecified, so indexes may change between saves. Load regroups by
		// media id.
		Set<String> keys = history.map_.keySet();
		for (Iterator<String> itr = keys.iterator(); itr.hasNext();) {
			String key = itr.next();
			Vector<Item> items = history.map_.get(key);
			for (int j = 0; j < items.size(); j++) {
				Item item = items.elementAt(j);
				String key_media = MessageFormat.format(SharingHistory.KEY_MEDIA, new Object[] { i });
				String key_type = MessageFormat.format(SharingHistory.KEY_TYPE, new Object[] { i });
				String key_to = MessageFormat.format(SharingHistory.KEY_TO, new Object[] { i });
				String key_date = MessageFormat.format(SharingHistory.KEY_DATE, new Object[] { i });
				//
				editor.putString(key_media, key);
				editor.putInt(key_type, item.type_);
				editor.putString(key_to, item.to);
				editor.putLong(key_date, item.date);
				i++;
			}
		}
		editor.putInt(SharingHistory.KEY_COUNT, i);
		// The flag is cleared here, before the caller commits the editor.
		history.setDirty(false);
	}
}
