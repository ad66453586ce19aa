/*
 * Builds the share-target list for flip-targets mode once the group-loading task finishes. It adds
 * one row per group held in the shared ShareData instance, and each row opens ChannelReview for
 * that group with the media attached. A final row shares to a new channel. The three parallel
 * lists go to ShareTargetAdapter, and row clicks are routed to the owning activity, which runs
 * that row's ShareTargetAction.
 */
package com.prividex.android.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.AdapterView;

import com.prividex.android.timeline.Group;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.soap.MediaInstance;

import java.util.ArrayList;
import java.util.Vector;

public class ShareTargetsGetGroups extends GetGroupsTask {
	protected ListActivity activity;
	private Vector<MediaInstance> mediaToShare_;

	public ShareTargetsGetGroups(ListActivity activity,
			Vector<MediaInstance> mediaToShare) {
		this.activity = activity;
		this.mediaToShare_ = mediaToShare;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Rows are built only when the task reports true; otherwise the list is left without an
		// adapter.
		if (result) {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<Integer> itemBackgrounds = new ArrayList<Integer>();
			ArrayList<ShareTargetAction> itemActions = new ArrayList<ShareTargetAction>();
			
			for (Group g : ShareData.Instance().groups_) {
				final Group gg = g;
				items.add(gg.name_);
				itemBackgrounds.add(Integer.valueOf(R.drawable.sharing_target_flipshare));
				itemActions.add(new ShareTargetAction() {
					@Override
					public void doAction() {
		               Intent intent = new Intent(activity, ChannelReview.class);
		               IntentUtils.setIntentMedia(intent,mediaToShare_);
		               intent.putExtra(GroupEdit.PARAM_GROUP, gg.id_);
		               intent.putExtra(GroupEdit.PARAM_GROUP_NAME, gg.name_);
		               intent.putExtra(GroupEdit.PARAM_NO_DELETE, true);
		               // The shared request code lets ShareTargetsList.onActivityResult pass a
		               // non-cancelled result up and then finish.
		               activity.startActivityForResult(intent, ShareTargetsList.SHARE_REQUEST_CODE);
					}
				});
			}

			items.add(activity.getResources().getString(
					R.string.share_target_new_channel));
			itemBackgrounds.add(Integer.valueOf(R.drawable.sharing_target_flipshare));
			itemActions.add(new ShareTargetAction() {
				@Override
				public void doAction() {
		               MediaFileUtils.shareToChannel(activity, mediaToShare_, ShareTargetsList.SHARE_REQUEST_CODE);
				}
			});

			activity.getListView().setAdapter(
					new ShareTargetAdapter(activity, items, itemBackgrounds, itemActions));
			// The cast requires the activity to implement OnItemClickListener, as ShareTargetsList
			// does; any other ListActivity would throw ClassCastException here.
			activity.getListView().setOnItemClickListener(
					(AdapterView.OnItemClickListener) activity);
		}
	}
}
