/*
 * Shows one media item at a time from a list passed in the launching intent: its thumbnail,
 * duration, editable title and description, favorite toggle, download action, sharing-history
 * icons and position counter. The Next and Last buttons and horizontal flings all go through
 * setThumbnailSection. That method first saves any edits to the item being left, through
 * checkForUpdatedFields, and then rebinds every view to the new position. The fields media_,
 * mediaPos_ and source_ are set there and read by the click listeners, the save logic and the
 * gesture handler. Edits are also saved in onPause, and the dialog callbacks start account screens
 * whose results come back through onActivityResult.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.SharingHistory;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.AssetUpdateTask;
import com.prividex.android.utils.IMediaShareDialog;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaActionDownload;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.android.utils.ThumbnailConsumer;
import com.prividex.android.utils.UpdateLocalMediaTask;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import java.text.MessageFormat;
import java.util.Vector;

public class Details extends Activity implements IMediaShareDialog{
	private MediaInstance media_ = null;
	/**
	 * REQUEST_PLAYER goes to playMedia, and REQUEST_RESEND_ACCOUNT to the resend flow;
	 * onActivityResult acts only on REQUEST_ADD_ACCOUNT.
	 */
	private static final int REQUEST_PLAYER = 0;
	private static final int REQUEST_ADD_ACCOUNT = 3;
	private static final int REQUEST_RESEND_ACCOUNT = 4;
	public static final int REQUEST_FACEBOOK = 1001;
	public static final int REQUEST_EMAIL = 1002;
	private GestureDetector gestureDetector_;

	/**
	 * Thresholds apply to distance = start x minus end x in onFling. A fling that ends more than
	 * 64 px right of its start gives a distance below SWIPE_LEFT, and one that ends more than 64
	 * px left of it gives a distance above SWIPE_RIGHT.
	 */
	private static final int SWIPE_LEFT = -64;
	private static final int SWIPE_RIGHT = 64;
	private static final int SWIPE_VELOCITY = 200;

	private Vector<MediaInstance> mediaList_;
	/**
	 * Index into mediaList_ of the item on screen; it changes only inside setThumbnailSection
	 * after a bounds check.
	 */
	private int mediaPos_;
	private EditText title_;
	private EditText description_;

	/**
	 * Set per item in setThumbnailSection; decides whether the fields are editable and which
	 * update task checkForUpdatedFields starts.
	 */
	private int source_;
	private static final int MEDIA_SOURCE_LOCAL = 0;
	private static final int MEDIA_SOURCE_SENT = 1;
	private static final int MEDIA_SOURCE_RECEIVED = 2;

	private Button btnShare_;
	/**
	 * Holds the download helper for the current item only; it is cleaned up before being replaced
	 * and in onDestroy.
	 */
	private MediaActionDownload download_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before any content view is set, as Window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_page);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// mediaList_ must be filled before the first setThumbnailSection call below, which reads
		// its size.
		mediaList_ = IntentUtils.getIntentMedia(getIntent());

		gestureDetector_ = new GestureDetector(this, new GestureListener());

		btnShare_ = (Button) findViewById( R.id.SharingIconButton);
		btnShare_.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v) {
				// The target list opens only when checkForSharing returns true. Its request code 1
				// falls to the default branch of onActivityResult.
				if ( ShareUtils.checkForSharing( Details.this, REQUEST_ADD_ACCOUNT, REQUEST_RESEND_ACCOUNT)) {
					Intent intent = new Intent( Details.this, ShareTargetsList.class);
					// Only the item on screen is wrapped into a one-element vector for the target
					// list.
					IntentUtils.setIntentMedia( intent, IntentUtils.vectorize( media_));
					startActivityForResult( intent, 1);
				}
			}
		});

		final Button btnNext = (Button) findViewById(R.id.DetailsNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setThumbnailSection(mediaPos_ + 1);
			}
		});

		final Button btnLast = (Button) findViewById(R.id.DetailsLast);
		btnLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setThumbnailSection(mediaPos_ - 1);
			}
		});

		title_ = (EditText) findViewById(R.id.MovieTitle);
		description_ = (EditText) findViewById(R.id.MovieDescription);
		
		// The start index comes from the "media_start_pos" extra, default 0. An index outside the
		// list is ignored by setThumbnailSection, so media_ stays null and the views keep their
		// layout state.
		setThumbnailSection(getIntent().getIntExtra("media_start_pos", 0));
	}

	/**
	 * Positions outside 0..size-1 are silently ignored, so callers can pass mediaPos_ ± 1 without
	 * checking. Edits must be saved before mediaPos_ and media_ move. Otherwise the old text still
	 * in the fields would be compared with, and written into, the newly selected item.
	 */
	private void setThumbnailSection(int mediaPos) {
		if ((mediaPos >= 0) && (mediaPos < mediaList_.size())) {
			// if the field were modified, send a command to update the fields
			checkForUpdatedFields();

			// update the new media
			mediaPos_ = mediaPos;
			media_ = mediaList_.get(mediaPos_);

			// determine the source of the video 
			source_ = MEDIA_SOURCE_LOCAL;
			// An empty frameId_ leaves the item local. A known frame with sent_ set marks it sent,
			// and anything else, including an id with no matching frame, marks it received.
			if ( media_.frameId_.length() > 0) {
				Frame f = ViewPorts.getInstance().getFrameById( media_.frameId_);
				if ( f != null && f.sent_) {
					// asset is from local user sent from the Flip
					source_ = MEDIA_SOURCE_SENT;
				}
				else {
					// received from a remote user or fetched from the cloud
					source_ = MEDIA_SOURCE_RECEIVED;
				}
			}

			final ImageView thumbnail = (ImageView) findViewById(R.id.MovieThumbnail);
			thumbnail.setImageResource(R.drawable.defaultthumbnail);
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onThumbnailClick();
				}
			});

			// The snapshot frame overlay is applied to images only; for other media frameResId
			// stays null.
			Integer frameResId = null;
			if (media_.isImage())
				frameResId = R.drawable.snapshot_frame;

			ThumbnailConsumer tc = new ThumbnailConsumer(new Handler(), thumbnail, false, frameResId, false);
			tc.allowBackgroundChange(false);
			// The bitmap is fetched by a direct call at 192x192 and handed straight to the
			// consumer rather than delivered later.
			Bitmap bmp = MediaImageLoader.getNoCachedImage(media_.thumbnailUrl_, 192, 192);
			tc.onThumbnailReady(bmp);

			final View movieIcon = findViewById(R.id.MovieIcon);
			final TextView length = (TextView) findViewById(R.id.MovieLength);
			if (media_.isVideo()) {
				final String duration = MediaFileUtils.FormatMediaItemDuration(media_.duration_);

				length.setText(duration);
				length.setVisibility(View.VISIBLE);
				movieIcon.setVisibility(View.VISIBLE);
			} else {
				movieIcon.setVisibility(View.GONE);
				length.setVisibility(View.GONE);
			}

			title_.setText(media_.title_);
			description_.setText(media_.description_);

			// Received items are read-only and cannot be shared. Sent and local items get all
			// controls re-enabled, since the same views are reused across items.
			if ( source_ == MEDIA_SOURCE_RECEIVED) {
				title_.setEnabled( false);
				title_.setFocusable( false);
				description_.setEnabled( false);
				description_.setFocusable( false);
				
				btnShare_.setEnabled( false);
			}
			else {
				title_.setEnabled( true);
				title_.setFocusable( true);
				description_.setEnabled( true);
				description_.setFocusable( true);
				
				btnShare_.setEnabled( true);
			}

			// determine if this media is marked as a favorite
			ImageView favoriteIndicator = (ImageView) findViewById(R.id.IndicatorFavorite);
			if (media_.favorite_) {
				favoriteIndicator.setImageResource(R.drawable.g935_114_p_details_favorite);
			} else {
				favoriteIndicator.setImageResource(R.drawable.g935_114_n_details_favorite);
			}
			// The listener reads the field media_ when clicked, which always holds the item on
			// screen. The icon is then redrawn from media_.favorite_, so it shows whatever state
			// toggleFavorite leaves there.
			favoriteIndicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MediaFileUtils.toggleFavorite(v.getContext(), media_);

					ImageView favoriteIndicator = (ImageView) v;
					if ( media_.favorite_) {
						favoriteIndicator.setImageResource(R.drawable.g935_114_p_details_favorite);
					} else {
						favoriteIndicator.setImageResource(R.drawable.g935_114_n_details_favorite);
					}					
				}
			});

			// The previous item's download helper is cleaned up before a new one is bound to this
			// item's views.
			if ( download_ != null) {
				download_.cleanup();
			}
			download_ = new MediaActionDownload( this, getWindow().getDecorView(), media_);

			final TextView tv = (TextView)findViewById(R.id.DetailsDate);
			// Only local files show the date line, with the shared_ date filled into the
			// details_added_format pattern. Other items hide it.
			if ( media_.localFile_) {
				String text = this.getResources().getString(R.string.details_added_format);
				text = MessageFormat.format(text, MediaFileUtils.FormatMediaItemDate( media_.shared_, false));
				tv.setText( text);
				tv.setVisibility( View.VISIBLE);
			}
			else {
				tv.setVisibility( View.GONE);
			}
			
			boolean channel = false;
			boolean facebook = false;
			boolean email = false;
			boolean twitter = false;
			boolean youtube = false;
			SharingHistory history = FlipSettings.GetInstance().getSharingHistory();
			Logger.i( "sharing size = " + history.getHistory( media_.mediaInstanceId_).size());
			// Each history entry's type_ sets one flag. Repeated types just set the same flag
			// again, and codes outside 0 to 4 are only logged.
			for ( SharingHistory.Item i : history.getHistory( media_.mediaInstanceId_)) {
				if ( i.type_ == 4) {
					channel = true;
				} 
				else if ( i.type_ == 0) {
					 facebook = true;
				} 
				else if ( i.type_ == 2) {
					twitter = true;
				} 
				else if ( i.type_ == 1) {
					email = true;
				} 
				else if ( i.type_ == 3) {
					youtube = true;
				} 
				Logger.i( "sharing type = " + i.type_);					
			}
			
			
			// hide the text if there's really no sharing info
			View text = findViewById( R.id.SharingText);
			// The heading shows only if at least one flag was set, so an empty history hides the
			// whole sharing row.
			text.setVisibility( channel || facebook || email || twitter || youtube ? View.VISIBLE : View.GONE);
			
			// show the Flip channel button if this has been shared
			View iv = findViewById( R.id.SharingChannel);
			iv.setVisibility( channel ? View.VISIBLE : View.GONE);
			
			// show the Facebook button if this has been shared
			iv = findViewById( R.id.SharingFacebook);
			iv.setVisibility( facebook ? View.VISIBLE : View.GONE);
			
			// show the Email button if this has been shared
			iv = findViewById( R.id.SharingEmail);
			iv.setVisibility( email ? View.VISIBLE : View.GONE);
			
			// show the Twitter button if this has been shared
			iv = findViewById( R.id.SharingTwitter);
			iv.setVisibility( twitter ? View.VISIBLE : View.GONE);
			
			// show the You Tube button if this has been shared
			iv = findViewById( R.id.SharingYouTube);
			iv.setVisibility( youtube ? View.VISIBLE : View.GONE);
			
			// enable the next button only if there is a following item
			final Button btnNext = (Button) findViewById(R.id.DetailsNext);
			// With 3 items, position 2 gives 2 < 2, which is false, so Next is disabled on the
			// last item.
			btnNext.setEnabled(mediaPos_ < mediaList_.size() - 1);

			// enable the last button only if there is a preceding item
			final Button btnLast = (Button) findViewById(R.id.DetailsLast);
			btnLast.setEnabled(mediaPos_ > 0);

			final TextView txtCount = (TextView) findViewById(R.id.DetailsPosition);
			String text1 = getResources().getString(R.string.details_position);
			// The counter is shown 1-based: position 0 of 3 items fills the pattern with 1 and 3.
			String text2 = MessageFormat.format(text1, mediaPos_ + 1, mediaList_.size());
			txtCount.setText(text2);
		}
	}
	
	/**
	 * Compares the on-screen text with media_. On any difference it writes both fields into media_
	 * first, then starts a local or remote update depending on source_. Received items never start
	 * a task. The media_ null check covers the first call, made before any item is bound. Task
	 * failures are only logged, and success does nothing further.
	 */
	void checkForUpdatedFields() {
		FlipShareTask.ITaskListener listener = new FlipShareTask.ITaskListener() {
			@Override
			public void onSuccess( Object request, Object result) {
			}
			@Override
			public void onFailure( Object request, FlipException exception) {
				Logger.e( "cannot update channel", exception);				
			}
		};

		if ( media_ != null) {
			String title = title_.getText().toString();
			String description = description_.getText().toString();
			
			if ( !title.equals( media_.title_) || !description.equals( media_.description_)) {
				media_.title_ = title;
				media_.description_ = description;
				if ( source_ == MEDIA_SOURCE_LOCAL) {
					// update the properties on the local media
					Logger.i( "update local");
					try {
						// A FlipException thrown while creating the task is logged and the new
						// text stays in media_.
						new UpdateLocalMediaTask( this, listener, this);
					} catch (FlipException e) {
						Logger.e( "cannot update local media");
					}

				}
				else if ( source_ == MEDIA_SOURCE_SENT) {
					try {
						// Sent items are updated remotely using the primary account's
						// authorization token.
						new AssetUpdateTask( MiscUtils.getPrimaryAccount().getAuthorizationToken(), media_.mediaInstanceId_, title, description, listener, this);
					} catch (FlipException e) {
						Logger.e("cannot start asset update task", e);
					}

					// update the properties for the sent media
					Logger.i( "update remote");
				}
			}
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( download_ != null) {
			download_.cleanup();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Edits are saved on every pause, so leaving the screen without navigating keeps them.
		checkForUpdatedFields();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful add-account result triggers an immediate ShareData.queryNow(true).
		// Every other request code or result is ignored.
		switch (requestCode) {
		case REQUEST_ADD_ACCOUNT:
			if (resultCode == Activity.RESULT_OK) {
				ShareData.queryNow( true);
			}
			break;
		default:
			break;
		}
	}
		
	private void onThumbnailClick() {
		MediaFileUtils.playMedia(this, media_, REQUEST_PLAYER, 0);
	}

	@Override
	public void showVerifyEmail() {
		// Without an active network only the no-network dialog appears. The resend button opens
		// AddAccount with the primary email and state 1.
		if (!MiscUtils.hasActiveNetwork( this)) {
			MiscUtils.showNoNetworkDialog(this);
		} else {
			AlertDialog verifyEmailDialog = new FlipAlertDialog(this);
			verifyEmailDialog.setMessage(getString(R.string.verify_email_text));
			verifyEmailDialog.setCancelable(false);
			verifyEmailDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.verify_email_dialog_resend_email),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(Details.this, AddAccount.class);
							intent.putExtra("email", MiscUtils.getPrimaryAccount().getEmail());
							intent.putExtra("state", 1);
							startActivityForResult(intent, REQUEST_RESEND_ACCOUNT);
						}
					});
			verifyEmailDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					getString(R.string.verify_email_dialog_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			verifyEmailDialog.show();
		}
	}
	
	@Override
	public void showAddAccount() {
		// Unlike showVerifyEmail, no network check is made before offering to add an account.
		AlertDialog addAccountDialog = new FlipAlertDialog(this);
		addAccountDialog.setMessage(getString(R.string.verify_email_dialog_add_account_text));
		addAccountDialog.setCancelable(false);
		addAccountDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.verify_email_dialog_add_account),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						Intent intent = new Intent(Details.this, AddAccount.class);
						startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
					}
				});
		addAccountDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.verify_email_dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		addAccountDialog.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go to the gesture detector first and reach the default handling only when
		// onFling did not consume them.
		if (gestureDetector_.onTouchEvent(event))
			return true;

		return super.onTouchEvent(event);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float distance = e1.getX() - e2.getX();
			// Velocity is in pixels per second. A fling from x=300 to x=100 at 500 px/s gives
			// distance 200, which is above 64, so the next item is shown.
			if (Math.abs(velocityX) >= SWIPE_VELOCITY) {
				if (distance < SWIPE_LEFT) {
					Logger.i("Swipe left detected");

					// At either end of the list the fling returns false without moving, so
					// onTouchEvent passes the event to the default handler.
					if ( mediaPos_ == 0) {
						// at the beginning, ignore this gesture
						return false;
					}

					setThumbnailSection(mediaPos_ - 1);
					return true;
				} else if (distance > SWIPE_RIGHT) {
					Logger.i("Swipe right detected");

					if ( mediaPos_ == mediaList_.size() - 1) {
						// at the end, ignore this gesture
						return false;
					}

					setThumbnailSection(mediaPos_ + 1);
					return true;
				}
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
