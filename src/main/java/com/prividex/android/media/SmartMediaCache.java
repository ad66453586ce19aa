package com.prividex.android.media;

import android.graphics.Bitmap;

import com.prividex.common.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory bitmap cache shared by the image loaders. Ordinary entries are kept in least recently
 * used order up to a number of bitmaps that shrinks when memory runs out; an evicted bitmap is
 * reported to its listener and recycled. Non-removable entries (profile pictures) are never evicted.
 */
public class SmartMediaCache {

	private static final int MAX_CACHE_SIZE = 60;
	private static final int MIN_CACHE_SIZE = 10;

	private static SmartMediaCache instance_ = null;

	private static class Entry {
		Bitmap bitmap_;
		BitmapRemovedListener listener_;

		Entry(Bitmap bitmap, BitmapRemovedListener listener) {
			bitmap_ = bitmap;
			listener_ = listener;
		}
	}

	/**
	 * With access order set to true, each get moves the entry to the end. Iteration therefore
	 * starts at the least recently used entry, which trim evicts first.
	 */
	private LinkedHashMap<String, Entry> cache_ = new LinkedHashMap<String, Entry>(16, 0.75f, true);
	/**
	 * Kept apart from cache_ and not counted against the size limit.
	 */
	private HashMap<String, Bitmap> nonRemoveable_ = new HashMap<String, Bitmap>();
	private int currentMaxCacheSize_ = MAX_CACHE_SIZE;

	private SmartMediaCache() {
	}

	public static synchronized SmartMediaCache getInstance() {
		if (instance_ == null) {
			instance_ = new SmartMediaCache();
		}
		return instance_;
	}

	/**
	 * Returns the cached bitmap for the key, looking in the non-removable entries too, or null.
	 */
	public synchronized Bitmap getCachedBitmap(String key) {
		Entry entry = cache_.get(key);
		if (entry != null) {
			if (!entry.bitmap_.isRecycled()) {
				return entry.bitmap_;
			}
			// A recycled bitmap is dropped, and the lookup falls through to the non-removable
			// entries.
			cache_.remove(key);
		}
		return getNonRemoveableCachedBitmap(key);
	}

	public synchronized void addCachedBitmap(String key, Bitmap bitmap, BitmapRemovedListener listener) {
		if (key == null || bitmap == null) {
			return;
		}
		Entry old = cache_.put(key, new Entry(bitmap, listener));
		// Re-adding the same bitmap under its key does not release it. A different bitmap under
		// that key does get released.
		if (old != null && old.bitmap_ != bitmap) {
			release(key, old);
		}
		trim();
	}

	public synchronized void removeCachedBitmap(String key) {
		Entry entry = cache_.remove(key);
		if (entry != null) {
			release(key, entry);
		}
	}

	public synchronized Bitmap getNonRemoveableCachedBitmap(String key) {
		Bitmap bitmap = nonRemoveable_.get(key);
		if (bitmap != null && bitmap.isRecycled()) {
			nonRemoveable_.remove(key);
			bitmap = null;
		}
		return bitmap;
	}

	public synchronized void addNonRemoveableCachedBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			nonRemoveable_.put(key, bitmap);
		}
	}

	public synchronized int getCurrentCacheSize() {
		return cache_.size();
	}

	public synchronized int getCurrentMaxCacheSize() {
		return currentMaxCacheSize_;
	}

	/**
	 * Halves the number of bitmaps kept (not below a minimum) and evicts down to it.
	 */
	public synchronized void handleOutOfMemoryError() {
		// For example, with a limit of 60 and 30 cached, the limit drops to 15. With only 12
		// cached it becomes 10, the floor. Nothing in this class raises the limit again.
		currentMaxCacheSize_ = Math.max(MIN_CACHE_SIZE, Math.min(currentMaxCacheSize_, cache_.size()) / 2);
		Logger.w("SmartMediaCache: low memory, cache limited to " + currentMaxCacheSize_ + " bitmaps");
		trim();
	}

	private void trim() {
		Iterator<Map.Entry<String, Entry>> itr = cache_.entrySet().iterator();
		// The size is checked on every pass, and removal goes through the iterator so the map
		// stays consistent while it is walked.
		while (cache_.size() > currentMaxCacheSize_ && itr.hasNext()) {
			Map.Entry<String, Entry> eldest = itr.next();
			itr.remove();
			release(eldest.getKey(), eldest.getValue());
		}
	}

	private void release(String key, Entry entry) {
		if (entry.listener_ != null) {
			// The listener is told before the bitmap is recycled.
			entry.listener_.bitmapRemoved(key, entry.bitmap_);
		}
		// A bitmap also held as non-removable is left unrecycled, so profile pictures survive
		// eviction.
		if (!nonRemoveable_.containsValue(entry.bitmap_)) {
			entry.bitmap_.recycle();
		}
	}
}
