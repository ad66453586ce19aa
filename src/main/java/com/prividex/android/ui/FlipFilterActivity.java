package com.prividex.android.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.android.widgets.ContentFilter;

import java.text.MessageFormat;

/**
 * Base of the filtered thumbnail lists (Collection, ChannelList): a ContentFilter over a list of
 * FlipFilterItems, and a sharing bar whose share button turns on check mode, in which tapped
 * thumbnails are checked and Next shares them.
 */
public abstract class FlipFilterActivity extends FlipListActivity implements ThumbnailCheckManager.OnCheckChangeListener {

	private ThumbnailCheckManager thumbCheckManager_ = new ThumbnailCheckManager(this);
	private Intent intent_;

	private View.OnClickListener thumbnailClickListener_ = new View.OnClickListener() {
		public void onClick(View v) {
			onItemClick((ThumbnailItem) v);
		}
	};

	protected abstract String getCurrentTitle();

	protected abstract int getCurrentFilter();

	protected abstract void storeCurrentFilter(int filter);

	protected abstract FlipFilterAdapter<?> createAdapter();

	/**
	 * Sets the content view and wires the sharing bar and the filter. The intent's sharing flags
	 * are read when the checked media are shared.
	 */
	protected void initializeLayout(int layoutId, Intent intent) {
		intent_ = intent;
		setContentView(layoutId);
		setTitle(getCurrentTitle());

		// The icon variant of the share button is hidden, and only the text button is used.
		findViewById(R.id.SharingIconButton).setVisibility(View.GONE);
		TextView share = (TextView) findViewById(R.id.SharingButton);
		share.setText(R.string.sharing_bar_share);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				thumbCheckManager_.setCheckMode(true);
			}
		});
		findViewById(R.id.SharingCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				thumbCheckManager_.setCheckMode(false);
			}
		});
		findViewById(R.id.SharingAction).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareCheckedMedia();
			}
		});
		// The sharing bar starts in the state that matches the current check mode.
		updateSharingBar();
		setupFilter();
	}

	/**
	 * Shows the stored filter; a choice of another filter is stored and the list rebuilt.
	 */
	protected void setupFilter() {
		ContentFilter filter = (ContentFilter) findViewById(R.id.ContentFilter);
		filter.setPosition(getCurrentFilter());
		filter.setOnFilterListener(new ContentFilter.OnFilterListener() {
			public void onFilter(ViewGroup parent, int position) {
				// Picking the current filter or an invalid position changes nothing, so the list
				// is not rebuilt.
				if (position != ContentFilter.INVALID_POSITION && position != getCurrentFilter()) {
					storeCurrentFilter(position);
					refresh();
				}
			}
		});
	}

	public ThumbnailCheckManager getThumbCheckManager() {
		return thumbCheckManager_;
	}

	View.OnClickListener getThumbnailClickListener() {
		return thumbnailClickListener_;
	}

	/**
	 * Builds a new adapter for the current filter.
	 */
	@Override
	public void refresh() {
		// A new adapter rather than a change notice, since the filter decides which items exist.
		getListView().setAdapter(createAdapter());
	}

	/**
	 * Rebinds the rows on screen to their data, e.g. after a change of checks or favorites.
	 */
	@Override
	public void refreshItems() {
		ListAdapter adapter = getListView().getAdapter();
		// Only a BaseAdapter can be told to rebind; other adapters are left as they are.
		if (adapter instanceof BaseAdapter) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * In check mode a tap checks or unchecks the thumbnail; otherwise its group is played from it.
	 */
	protected void onItemClick(ThumbnailItem currentItem) {
		// Taps are ignored while a context menu is open.
		if (contextMenu_ == null) {
			if (thumbCheckManager_.inCheckMode()) {
				thumbCheckManager_.toggleItem(currentItem);
			}
			else if (currentItem.media_ != null) {
				// The id minus one is the item's position in its media group; ids below 1 are not
				// played.
				int position = currentItem.getId() - 1;
				if (position >= 0) {
					MediaFileUtils.playMedia(this, currentItem.getMediaGroup(), false, position, Player.DISPLAY_SINGLE, 0);
				}
			}
		}
	}

	public void onCheckChanged(ThumbnailCheckManager manager) {
		updateSharingBar();
		// Leaving check mode clears the check marks on the rows shown.
		if (!manager.inCheckMode()) {
			refreshItems();
		}
	}

	private void updateSharingBar() {
		boolean checkMode = thumbCheckManager_.inCheckMode();
		int count = thumbCheckManager_.getCheckedCount();
		TextView title = (TextView) findViewById(R.id.ShareBarTitle);
		title.setText(checkMode ? getString(R.string.sharing_bar_select_media) : getCurrentTitle());
		findViewById(R.id.SharingButton).setVisibility(checkMode ? View.GONE : View.VISIBLE);
		TextView cancel = (TextView) findViewById(R.id.SharingCancel);
		cancel.setText(R.string.sharing_bar_cancel);
		cancel.setVisibility(checkMode ? View.VISIBLE : View.GONE);
		TextView next = (TextView) findViewById(R.id.SharingAction);
		next.setText(R.string.sharing_bar_next);
		next.setVisibility(checkMode ? View.VISIBLE : View.GONE);
		// Next is enabled only with at least one checked item.
		next.setEnabled(count > 0);
		findViewById(R.id.videoSelectionSection).setVisibility(checkMode ? View.VISIBLE : View.GONE);
		TextView selected = (TextView) findViewById(R.id.videoSelectedText);
		// The checked count fills the format, e.g. three checked items give the text with 3.
		selected.setText(MessageFormat.format(getString(R.string.videos_selected_text), count));
	}

	/**
	 * Sends the checked media to the share targets with the same request codes as the thumbnail
	 * menus' share entry, and leaves check mode.
	 */
	private void shareCheckedMedia() {
		// Check mode stays on when nothing is checked or checkForSharing returns false.
		if (thumbCheckManager_.getCheckedCount() > 0 && ShareUtils.checkForSharing(this, 3, 4)) {
			Intent intent = new Intent(this, ShareTargetsList.class);
			IntentUtils.setIntentMedia(intent, thumbCheckManager_.getCheckedMedia());
			// The flags come from the intent given to initializeLayout, not from the current one.
			ShareUtils.setSharingFlags(intent, ShareUtils.getSharingFlags(intent_));
			startActivityForResult(intent, 1);
			// Check mode ends only after the checked media are on the intent.
			thumbCheckManager_.setCheckMode(false);
		}
	}
}
