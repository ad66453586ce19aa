package com.prividex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prividex.common.soap.MediaInstance;

import java.util.Vector;

/**
 * Adapter of a FlipFilterActivity's list: one FlipFilterItem per group of media (a date, a
 * channel), inflated from getItemLayoutID(). All rows can be disabled at once.
 */
public abstract class FlipFilterAdapter<T extends FlipFilterAdapter.FlipFilterItem.ItemData> extends BaseAdapter {

	protected FlipFilterActivity activity_;
	protected Vector<T> items_;
	private boolean allItemsEnabled_ = true;

	public FlipFilterAdapter(FlipFilterActivity activity, Vector<T> items) {
		activity_ = activity;
		items_ = items;
	}

	/**
	 * Layout of one row; its root must be a FlipFilterItem.
	 */
	protected abstract int getItemLayoutID();

	public void updateItems(Vector<T> items) {
		items_ = items;
		notifyDataSetChanged();
	}

	public void setAllItemsEnabled(boolean enabled) {
		allItemsEnabled_ = enabled;
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return allItemsEnabled_;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every position follows the one flag, so rows are enabled or disabled together.
		return allItemsEnabled_;
	}

	public int getCount() {
		return items_.size();
	}

	public Object getItem(int position) {
		return items_.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		FlipFilterItem<T> item;
		// Only a FlipFilterItem is reused; any other recycled view is ignored and a fresh row is
		// inflated.
		if (convertView instanceof FlipFilterItem) {
			item = (FlipFilterItem<T>) convertView;
		}
		else {
			item = (FlipFilterItem<T>) activity_.getLayoutInflater().inflate(getItemLayoutID(), parent, false);
		}
		// Data must be set before initContent, which reads the title and media from it.
		item.setData(items_.get(position));
		item.initContent(activity_.getThumbCheckManager(), activity_.getThumbnailClickListener());
		return item;
	}

	/**
	 * One row: a title and the group's thumbnails, laid out in rows inflated from
	 * getItemRowLayoutID(); each row holds as many thumbnails as that layout has ThumbnailItems.
	 * A thumbnail's id is its one-based position in the group, whose media it carries as its
	 * media group.
	 */
	public static abstract class FlipFilterItem<T extends FlipFilterItem.ItemData> extends LinearLayout {

		public interface ItemData {
			String getTitle();
			Vector<MediaInstance> getMedia();
		}

		private T data_;

		public FlipFilterItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public T getData() {
			return data_;
		}

		public void setData(T data) {
			data_ = data;
		}

		protected abstract int getItemRowLayoutID();

		protected abstract void initializeItem(ThumbnailItem item, MediaInstance media);

		/**
		 * Rows from an earlier use of this view are reused; surplus rows are removed and slots
		 * past the last media are hidden.
		 */
		protected void initContent(ThumbnailCheckManager thumbCheckManager, View.OnClickListener clickListener) {
			((TextView) findViewById(R.id.FlipFilterItemTitle)).setText(data_.getTitle());

			ViewGroup content = (ViewGroup) findViewById(R.id.FlipFilterItemContent);
			Vector<MediaInstance> media = data_.getMedia();
			Activity activity = (Activity) getContext();
			int index = 0;
			int rows = 0;
			while (index < media.size()) {
				View row;
				// Rows left from an earlier group shown in this view are reused in order before
				// new ones are inflated.
				if (rows < content.getChildCount()) {
					row = content.getChildAt(rows);
				}
				else {
					row = LayoutInflater.from(getContext()).inflate(getItemRowLayoutID(), content, false);
					content.addView(row);
				}
				rows++;
				Vector<ThumbnailItem> thumbs = new Vector<ThumbnailItem>();
				findThumbnails(row, thumbs);
				// A row layout with no ThumbnailItem would never advance index; without this break
				// the loop would not end.
				if (thumbs.isEmpty()) {
					break;
				}
				for (ThumbnailItem thumb : thumbs) {
					if (index < media.size()) {
						MediaInstance mi = media.get(index);
						thumb.setVisibility(View.VISIBLE);
						thumb.setId(index + 1);
						thumb.setMediaGroup(media);
						initializeItem(thumb, mi);
						thumb.setChecked(thumbCheckManager.isChecked(mi));
						thumb.setOnClickListener(clickListener);
						activity.registerForContextMenu(thumb);
					}
					else {
						// INVISIBLE rather than GONE keeps the empty slots' space, so the last
						// row's thumbnails line up with the rows above.
						thumb.setVisibility(View.INVISIBLE);
					}
					// Hidden slots advance index too; the loop stops once index passes the media
					// count.
					index++;
				}
			}
			// Drops rows beyond those used, e.g. 3 rows from a larger group when this one fills 1.
			// With no media, every row is removed.
			if (rows < content.getChildCount()) {
				content.removeViews(rows, content.getChildCount() - rows);
			}
		}

		/**
		 * Depth-first, so thumbnails are filled in layout order.
		 */
		private static void findThumbnails(View view, Vector<ThumbnailItem> thumbs) {
			if (view instanceof ThumbnailItem) {
				thumbs.add((ThumbnailItem) view);
			}
			else if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					findThumbnails(vg.getChildAt(i), thumbs);
				}
			}
		}
	}
}
