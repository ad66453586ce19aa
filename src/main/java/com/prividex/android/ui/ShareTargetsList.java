/*
 * Presents the ways to share the media passed in the launching intent: either a fixed list
 * (Flipshare, email, Facebook, Twitter and, for some media, YouTube) or, when started with the
 * flip-targets flag, the user's groups loaded by ShareTargetsGetGroups. Each row carries a
 * ShareTargetAction that a click runs. onCreate must load the media before building the list.
 * Instances can stack, and a non-cancelled result from a child is passed up and finishes this one,
 * so the whole stack closes together.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.soap.MediaInstance;

import java.util.ArrayList;
import java.util.Vector;

public class ShareTargetsList extends FlipListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Used for every share launched from this screen and from ShareTargetsGetGroups;
	 * onActivityResult reacts only to this code.
	 */
	public static final int SHARE_REQUEST_CODE = 11;
	private static final String PARAM_SHOW_FLIP_TARGETS = "show_flip_targets";
	private Vector<MediaInstance> mediaToShare_, videosToShare_, photosToShare_;
	/**
	 * Set when any media item is not a local file; such a set never gets the YouTube row.
	 */
	private boolean resharing_ = false;
	private static final int MARKET_BUBBLE_SHIFT_DP = 133;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_targets_list);
		initializeSharingBar();
		checkToShowBubble();
		// Must come before initializeTargetsList, which reads the split vectors and resharing_.
		// checkToShowBubble can run earlier because its button reads mediaToShare_ only when
		// clicked.
		retrieveMediaToShare();
		initializeTargetsList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast requires each row view's tag to be a ShareTargetAction; a row with another tag,
		// or none, would throw.
		final ShareTargetAction action = (ShareTargetAction) view.getTag();
		action.doAction();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finished without setting a result keeps this list open so another target
		// can be picked. Any other result, including RESULT_SHARING_CANCELLED, is forwarded and
		// closes this screen.
		if (requestCode == SHARE_REQUEST_CODE && resultCode != Activity.RESULT_CANCELED) {
			setResult(resultCode);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initializeSharingBar() {
		Button cancelButton = (Button) findViewById(R.id.SharingCancel);
		cancelButton.setText(R.string.sharing_bar_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_SHARING_CANCELLED is not RESULT_CANCELED, so a parent ShareTargetsList
				// receiving it also finishes.
				setResult(ShareUtils.RESULT_SHARING_CANCELLED);
				finish();
			}
		});

		TextView shareBarTitle = (TextView) findViewById(R.id.ShareBarTitle);
		shareBarTitle.setText(R.string.share_targets_title);

		View searchButton = findViewById(R.id.SharingButton);
		searchButton.setVisibility(View.INVISIBLE);

		View shareButton = findViewById(R.id.SharingAction);
		shareButton.setVisibility(View.GONE);

		View shareIconButton = findViewById(R.id.SharingIconButton);
		shareIconButton.setVisibility(View.GONE);
	}

	private void checkToShowBubble() {
		View bubbleWrapper = findViewById(R.id.MarketingBubbleWrapper);
		if (FlipSettings.GetInstance().seenMarketingBubble()) {
			bubbleWrapper.setVisibility(View.GONE);
		} else {
			// For example, at density 1.5 the 133 dp shift is 199.5 px, which Math.round makes
			// 200.
			float scale = getResources().getDisplayMetrics().density;
			float pixelShift = (MARKET_BUBBLE_SHIFT_DP * scale);
			bubbleWrapper.setPadding(0, Math.round(pixelShift), 0, 0);
			Button actionButton = (Button) findViewById(R.id.ActionButton);
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MediaFileUtils.shareToChannel(ShareTargetsList.this, mediaToShare_, SHARE_REQUEST_CODE);
				}
			});
			Button closeButton = (Button) findViewById(R.id.CloseButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.MarketingBubbleWrapper).setVisibility(View.GONE);
				}
			});
			// The flag is saved as soon as the bubble is shown, so it appears on only one visit
			// even if close is never tapped.
			FlipSettings.GetInstance().setSeenMarketingBubble(true);
			FlipSettings.GetInstance().saveSettings();
		}
	}

	private void retrieveMediaToShare() {
		mediaToShare_ = IntentUtils.getIntentMedia(getIntent());
		photosToShare_ = new Vector<MediaInstance>();
		videosToShare_ = new Vector<MediaInstance>();
		for (MediaInstance media : mediaToShare_) {
			// One non-local item is enough to mark the whole share as a reshare.
			if (!media.localFile_) {
				resharing_ = true;
			}
			if (media.isVideo()) {
				videosToShare_.add(media);
			} else {
				photosToShare_.add(media);
			}
		}
	}

	private void initializeTargetsList() {
		boolean showFlipTargets = getIntent().getBooleanExtra(PARAM_SHOW_FLIP_TARGETS, false);
		// In this mode the list stays empty until the asynchronous task's onPostExecute fills it.
		if (showFlipTargets) {
			GetGroupsTask task = new ShareTargetsGetGroups(this, mediaToShare_);
			task.execute();
		} else {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<Integer> itemBackgrounds = new ArrayList<Integer>();
			ArrayList<ShareTargetAction> itemActions = new ArrayList<ShareTargetAction>();
			createMainTargetItems(items, itemBackgrounds, itemActions);
			getListView().setAdapter(new ShareTargetAdapter(this, items, itemBackgrounds, itemActions));
			getListView().setOnItemClickListener(this);
		}
	}

	private void createMainTargetItems(ArrayList<String> items, ArrayList<Integer> itemBackgrounds,
										ArrayList<ShareTargetAction> itemActions){
		// The three lists stay in step: index i of each describes row i, so every target adds one
		// entry to all three.
		items.add(getResources().getString(R.string.share_target_flipshare));
		itemBackgrounds.add(Integer.valueOf(R.drawable.sharing_target_flipshare));
		itemActions.add(new ShareTargetAction() {
			@Override
			public void doAction() {
				// Checks the network first. With no groups there is nothing to pick from, so it
				// goes straight to creating a channel; otherwise it opens another instance of this
				// screen in flip-targets mode, listing the groups.
				if (!MiscUtils.hasActiveNetwork(ShareTargetsList.this)) {
					MiscUtils.showNoNetworkDialog(ShareTargetsList.this);
				} else if (ShareData.Instance().groups_.size() == 0) {
					MediaFileUtils.shareToChannel(ShareTargetsList.this, mediaToShare_, SHARE_REQUEST_CODE);
				} else {
					Intent intent = new Intent(ShareTargetsList.this, ShareTargetsList.class);
					intent.putExtra(PARAM_SHOW_FLIP_TARGETS, true);
					IntentUtils.setIntentMedia(intent, mediaToShare_);
					ShareUtils.setSharingFlags(intent, ShareTargetsList.this);
					startActivityForResult(intent, SHARE_REQUEST_CODE);
				}
			}
		});

		items.add(getResources().getString(R.string.share_target_email));
		itemBackgrounds.add(Integer.valueOf(R.drawable.sharing_target_email));
		itemActions.add(new ShareTargetAction() {
			@Override
			public void doAction() {
				MediaFileUtils.shareByEmail(ShareTargetsList.this, mediaToShare_, SHARE_REQUEST_CODE);
			}
		});

		items.add(getResources().getString(R.string.share_target_facebook));
		itemBackgrounds.add(Integer.valueOf(R.drawable.sharing_target_facebook));
		itemActions.add(new ShareTargetAction() {
			@Override
			public void doAction() {
				MediaFileUtils.shareByFacebook(ShareTargetsList.this, mediaToShare_, SHARE_REQUEST_CODE);
			}
		});

		items.add(getResources().getString(R.string.share_target_twitter));
		itemBackgrounds.add(Integer.valueOf(R.drawable.sharing_target_twitter));
		itemActions.add(new ShareTargetAction() {
			@Override
			public void doAction() {
				MediaFileUtils.shareByTwitter(ShareTargetsList.this, mediaToShare_, SHARE_REQUEST_CODE);
			}
		});

		// YouTube is offered only when at least one video is present and every item is a local
		// file.
		if (!videosToShare_.isEmpty() && !resharing_) {
			items.add(getResources().getString(R.string.share_target_youtube));
			itemBackgrounds.add(Integer.valueOf(R.drawable.sharing_target_youtube));
			itemActions.add(new ShareTargetAction() {
				@Override
				public void doAction() {
					// Mixed selections still go ahead; the toast warns that only the videos,
					// passed alone below, are sent.
					if (photosToShare_.size() > 0) {
						Toast.makeText(ShareTargetsList.this, R.string.share_youtube_videos_only, Toast.LENGTH_LONG).show();
					}
					MediaFileUtils.shareByYouTube(ShareTargetsList.this, videosToShare_, SHARE_REQUEST_CODE);
				}
			});
		}
    }
}
