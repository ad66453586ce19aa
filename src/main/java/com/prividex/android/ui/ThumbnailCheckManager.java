package com.prividex.android.ui;

import com.prividex.common.soap.MediaInstance;

import java.util.Vector;

/**
 * Keeps the check mode of a thumbnail list and the media checked in it, in the order they were
 * checked. Only checkable thumbnails can be toggled.
 */
public class ThumbnailCheckManager {

	public interface OnCheckChangeListener {
		void onCheckChanged(ThumbnailCheckManager manager);
	}

	private boolean checkMode_ = false;
	private Vector<MediaInstance> checked_ = new Vector<MediaInstance>();
	private OnCheckChangeListener listener_;

	public ThumbnailCheckManager(OnCheckChangeListener listener) {
		listener_ = listener;
	}

	public boolean inCheckMode() {
		return checkMode_;
	}

	/**
	 * Leaving check mode drops every check.
	 */
	public void setCheckMode(boolean checkMode) {
		checkMode_ = checkMode;
		if (!checkMode) {
			checked_.clear();
		}
		// The listener is told on every call, even when the mode is unchanged.
		listener_.onCheckChanged(this);
	}

	public boolean isChecked(MediaInstance media) {
		// Outside check mode nothing reports as checked.
		return checkMode_ && checked_.contains(media);
	}

	public void toggleItem(ThumbnailItem item) {
		if (checkMode_ && item.isCheckable() && item.media_ != null) {
			// remove returns true when the media was checked, so this unchecks it. Otherwise it is
			// appended at the end, keeping check order.
			boolean checked = !checked_.remove(item.media_);
			if (checked) {
				checked_.add(item.media_);
			}
			item.setChecked(checked);
			listener_.onCheckChanged(this);
		}
	}

	public Vector<MediaInstance> getCheckedMedia() {
		// A copy, so callers cannot change the checked list.
		return new Vector<MediaInstance>(checked_);
	}

	public int getCheckedCount() {
		return checked_.size();
	}
}
