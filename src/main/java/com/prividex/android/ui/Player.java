/*
 * Full-screen Android activity that plays a list of videos and photos, taken from the launching
 * intent, one item at a time inside two RelativeLayouts that alternate in a ViewFlipper. playMedia
 * stops the current viewer and builds a MovieView or SnapshotView in the other layout, adds the
 * controller and title panels, shows a progress dialog and sometimes a thumbnail placeholder, then
 * slides the flipper. When the viewer reports OnStarted, the placeholder and dialog go away and
 * pausing is enabled. Flings, panel selection, completion in automatic mode and removeAndPlayNext
 * all change currentMediaIndex_ and call playMedia again. Panels hide themselves 3000 ms after the
 * last activity, and a returned comment is posted by a background task that then closes the
 * player.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.android.timeline.Comment;
import com.prividex.android.timeline.Share;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.widgets.PlayerController;
import com.prividex.android.widgets.PlayerPanel;
import com.prividex.android.widgets.PlayerTitle;
import com.prividex.common.flipshare.SetViewCountTask;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The activity that plays slide shows and videos.
 */
public class Player extends FlipActivity
implements MediaPlayer.OnCompletionListener, MediaViewer.OnStartedListener, MediaViewer.OnPlayPauseListener {

    /** Parameter: index of the media */
    public static final String PARAM_INDEX = "index";
    /**
     * Intent extra holding a share id that is looked up in ShareData; without it share_ stays
     * null, so onPause closes the player and returned comments are not posted.
     */
    public static final String PARAM_SHARE = "share";
    /**
     * Intent extra holding one of the display constants below; THEATER and SLIDESHOW start in
     * automatic mode, while the other values start manual.
     */
    public static final String PARAM_MODE = "mode";

    /**
     * Display modes; onPlayPause lets both slideshow modes switch automatic advance on and off
     * with the play state, while THEATER always stays automatic.
     */
    public static final int DISPLAY_SINGLE = 0;
    public static final int DISPLAY_THEATER = 1;
    public static final int DIPLAY_SLIDESHOW = 2;
    public static final int DIPLAY_SLIDESHOW_STOPPED = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String PARAM_CURRENT_MEDIA = "current.media";
    private static final String PARAM_CURRENT_MEDIA_POSITION = "current.media.position";
    private static final String PARAM_CURRENT_MEDIA_PLAYING = "current.media.playing";
    /**
     * Milliseconds the panels stay visible after the last reported activity.
     */
    private static final int AUTO_HIDE_TIMEOUT = 3000;

    /**
     * Fling thresholds in pixels, applied to e1.x - e2.x: below -64 (the finger moved right) goes
     * to the previous item, above 64 goes to the next one, and only when the horizontal velocity
     * is at least 200 in either direction.
     */
    private static final int SWIPE_LEFT = -64;
    private static final int SWIPE_RIGHT = 64;
    private static final int SWIPE_VELOCITY = 200;

    /**
     * NONE shows the item in the current layout without flipping or animating; it is used only for
     * the first item.
     */
    private enum AnimationDirection {
        PREVIOUS, NONE, NEXT 
    }

    /**
     * Playlist read from the intent and indexed by currentMediaIndex_; removeAndPlayNext can
     * shrink it.
     */
    protected Vector<MediaInstance> media_;
    protected int currentMediaIndex_;

    /**
     * Start position handed to the next viewer's constructor once; playMedia resets it to 0 after
     * using it.
     */
    private int currentMediaPosition_;
    /**
     * When true, completion advances to the next item and closes the player after the last one,
     * and photo viewers are created in playing state.
     */
    private boolean automaticMode_;

    /**
     * Created during field initialisation, so it posts to the thread that constructs the activity,
     * the UI thread.
     */
    private Handler handler_ = new Handler();
    private Runnable autoHidePanels_ = new Runnable() {

        @Override
        public void run() {
            hidePanels();
        }
    };

    /**
     * Each panel activity restarts the auto-hide countdown; removing the pending callback first
     * keeps at most one hide scheduled.
     */
    private PlayerPanel.OnActivityListener activityListener_ = new PlayerPanel.OnActivityListener() {

        @Override
        public void onActivity() {
            handler_.removeCallbacks(autoHidePanels_);
            handler_.postDelayed(autoHidePanels_, AUTO_HIDE_TIMEOUT);    
        }
    };

    /**
     * Choosing the item already shown rewinds it to 0 instead of reloading it; any other choice
     * picks the slide direction by index, e.g. moving from item 5 to item 2 slides PREVIOUS.
     */
    private PlayerController.OnMediaSelectedListener mediaSelectedListener_ = new PlayerController.OnMediaSelectedListener() {

        @Override
        public void onMediaSelected(ViewGroup parent, int position) {
            if (position == currentMediaIndex_) {
                viewer_.setMediaPosition(0);
                activityListener_.onActivity();
            } else {
                AnimationDirection direction;
                if (position < currentMediaIndex_) {
                    direction = AnimationDirection.PREVIOUS;
                } else {
                    direction = AnimationDirection.NEXT;
                }
                currentMediaIndex_ = position;
                // Cleared so the new viewer is not constructed with the object of the item being
                // left.
                currentMedia_ = null;
                playMedia(currentMediaIndex_, direction);
            }
        }
    };

    /**
     * The viewer currently shown; playMedia replaces it and stops the old one.
     */
    private MediaViewer viewer_ = null;
    private PlayerController mediaController_ = null;
    private PlayerTitle mediaTitle_ = null;
    /**
     * Media object reported by the viewer in OnStarted and passed on to the controller; playMedia
     * hands it to the next viewer's constructor and then clears it, and every change of item
     * clears it first.
     */
    private Object currentMedia_;
    private GestureDetector gestureDetector_;
    private boolean firstShowing_ = true;
    private boolean showPanelsOnPlay_ = true;
    private Share share_ = null;

    /**
     * Which of the two flipper layouts holds the current viewer; it toggles on every animated
     * change.
     */
    private int mainLayoutId_ = R.id.RelativeLayout01;
    /**
     * Set from doAnimation until its cleanup runs; while it is set, OnStarted postpones itself.
     */
    private boolean inAnimation_ = false;

    private Animation slideLeftIn_;
    private Animation slideLeftOut_;
    private Animation slideRightIn_;
    private Animation slideRightOut_;
    /**
     * The button on the no-network dialog closes the player.
     */
    private DialogInterface.OnClickListener networkListener_ = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            finish();
        }
    };

    private int displayMode_ = DISPLAY_SINGLE;

    /**
     * Whether the next viewer starts playing; restored from saved state, forced on for photos in
     * automatic mode, and reset after each viewer is built.
     */
    private boolean currentMediaPlaying_;

    /**
     * Pausing works only after a viewer has reported OnStarted; paused_ stops a second pause or
     * resume from overwriting the snapshot kept in pausePlaying_ and pausePosition_.
     */
    private boolean pauseAllowed_ = false;
    private boolean paused_ = false;
    private boolean pausePlaying_ = false;
    private int pausePosition_ = 0;

    /**
     * Placeholder bitmap owned by the activity; hideTempImage recycles it and sets it back to
     * null.
     */
    private Bitmap tempBitmap;

    /**
     * Width in dip of the video view when a remote video streams without Wi-Fi.
     */
    private static final int MOVIE_WIDTH_LOW_BANDWIDTH = 290;
    /**
     * View id of the placeholder ImageView, so hideTempImage can find it in the layout.
     */
    private static final int TEMP_IMAGE_ID = 1972;

    /**
     * View ids given to the controller and title panels.
     */
    private static final int PANEL_CONTROLLER = 1000;
    private static final int PANEL_TITLE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen, keep the screen on while playing
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set content view
        setContentView(R.layout.player);

        // Install the custom inflater factory
        LayoutInflater inflater = getLayoutInflater();
        // A factory is installed only when none is set, since LayoutInflater.setFactory throws if
        // a factory was already installed.
        LayoutInflater.Factory currentFactory = inflater.getFactory();
        if (currentFactory == null) {
            inflater.setFactory(new FlipInflaterFactory(inflater, new Handler()));
        }

        // Setup members
        currentMedia_ = null;

        // An empty list asks the activity to close.
        media_ = IntentUtils.getIntentMedia(getIntent());
        if (media_.size() == 0) {
            // Nothing to play
            finish();
        }

        String shareid = this.getIntent().getStringExtra(PARAM_SHARE);
        if (shareid != null) {
           share_ = ShareData.Instance().findShareById(shareid);
        }

        // THEATER and SLIDESHOW advance automatically, and any other mode value starts in manual
        // mode.
        displayMode_ = this.getIntent().getIntExtra(PARAM_MODE, DISPLAY_SINGLE);
        switch (displayMode_) {
            case DISPLAY_THEATER:
            case DIPLAY_SLIDESHOW:
                automaticMode_ = true;
                break;
            default:
                automaticMode_ = false;
        }

        // The intent index is replaced by the saved one when the activity is recreated, for
        // example after a photo rotates the screen under the sensor orientation.
        currentMediaIndex_ = getIntent().getIntExtra(PARAM_INDEX, 0);
        currentMediaPosition_ = 0;

        if (savedInstanceState != null) {
            currentMediaIndex_ = savedInstanceState.getInt(PARAM_CURRENT_MEDIA);
            currentMediaPosition_ = savedInstanceState.getInt(PARAM_CURRENT_MEDIA_POSITION);
            currentMediaPlaying_ = savedInstanceState.getBoolean(PARAM_CURRENT_MEDIA_PLAYING);
        }
        // An index past the end is clamped to the last item, e.g. index 7 with 5 items becomes 4,
        // starting at position 0 and not playing.
        if (currentMediaIndex_ >= media_.size()) {
            Logger.e("currentMediaIndex_  = " + currentMediaIndex_ + " media size = " + media_.size());
            // Fall back to last item
            currentMediaIndex_ = media_.size() - 1;
            currentMediaPosition_ = 0;
            currentMediaPlaying_ = false;
        }

        gestureDetector_ = new GestureDetector(this, new GestureListener());

        // Load animations
        slideLeftIn_ = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftOut_ = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn_ = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightOut_ = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Playback starts here, after onCreate has read the intent and set up every member that
        // playMedia uses.
        super.onPostCreate(savedInstanceState);

        // start playing
        playMedia(currentMediaIndex_, AnimationDirection.NONE);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // false means that resume restores only the position and shows the panels, and does not
        // restart playback.
        pauseMedia(false);

        // Without a share the activity closes whenever it leaves the foreground.
        if (share_ == null) {
            // Finish if no share list
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeMedia();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The index, position and playing flag are saved; with no viewer the position defaults to
        // 0 and playing to true.
        super.onSaveInstanceState(outState);

        // Save play position
        outState.putInt(PARAM_CURRENT_MEDIA, currentMediaIndex_);
        int position = 0;
        boolean playing = true;
        if (viewer_ != null) {
            position = viewer_.getMediaPosition();
            playing = viewer_.isMediaPlaying();
        }
        outState.putInt(PARAM_CURRENT_MEDIA_POSITION, position);
        outState.putBoolean(PARAM_CURRENT_MEDIA_PLAYING, playing);

        // Remove the progress dialog (if any)
        removeDialog(DIALOG_PROGRESS_ID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the viewer when the activity is destroyed; the reference to the media object is
        // dropped only when the activity is really finishing.
        cleanupViewer(viewer_);
        if (this.isFinishing()) {
            currentMedia_ = null;
        }
    }

    /**
     * Pause the current media.
     * 
     * @param autoResumable <code>true</code> if should resume automatically
     */
    private void pauseMedia(boolean autoResumable) {
        // Does nothing before the first start, while already paused, or when there is no viewer.
        if (pauseAllowed_ && !paused_ && viewer_ != null) {
            pausePlaying_ = viewer_.isMediaPlaying();
            pausePosition_ = viewer_.getMediaPosition();

            if (pausePlaying_) {
                viewer_.pauseMedia();
            }

            // The playing flag is kept only for a resumable pause; otherwise resumeMedia leaves
            // the media paused.
            if (!autoResumable) {
                pausePlaying_ = false;
            }

            paused_ = true;
        }
    }

    /**
     * Resume the current media.
     */
    private void resumeMedia() {
        if (pauseAllowed_ && paused_ && viewer_ != null) {
            // Restore state
            viewer_.setMediaPosition(pausePosition_);
            if (pausePlaying_) {
                viewer_.resumeMedia();
            } else {
                showPanels(false);
            }

            paused_ = false;
        }
    }

    /**
     * Ids for the managed dialogs opened with showDialog and dropped with removeDialog.
     */
    private static final int DIALOG_PROGRESS_ID = 0;
    private static final int DIALOG_ERROR_ID = 1;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The text depends on the item at creation time; the progress dialog is removed after each
        // start or error, so the next showDialog builds it again for the new item.
        MediaInstance media = media_.elementAt(currentMediaIndex_);
        switch(id) {
            case DIALOG_PROGRESS_ID:
                FlipProgressDialog dlg = new FlipProgressDialog(this);
                // With no dimming, the placeholder image behind the dialog stays fully visible.
                dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                if (media.isVideo()) {
                    dlg.setMessage(this.getResources().getString(R.string.player_in_progress_video));
                } else {
                    dlg.setMessage(this.getResources().getString(R.string.player_in_progress_photo));
                }
                dlg.setIcon(R.drawable.progress_icon);
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog, for example with the back key, closes the
                // player.
                dlg.setCancelable(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Abort media playback
                        finish();
                    }
                });

                dialog = dlg;
                break;
            case DIALOG_ERROR_ID:
                AlertDialog alertDlg = new FlipAlertDialog(this);
                alertDlg.setTitle(this.getResources().getString(R.string.player_error_title));
                alertDlg.setMessage(this.getResources().getString(R.string.player_error_message));
                alertDlg.setIcon(R.drawable.progress_icon);
                alertDlg.setButton(this.getResources().getString(R.string.player_error_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(DIALOG_ERROR_ID);
                        finish();
                    }
                });
                alertDlg.setCancelable(true);

                dialog = alertDlg;
                break;
        }

        return dialog;
    }

    /**
     * Returns false at the last item, which makes onCompletion close the player and lets a fling
     * fall back to the default handling.
     */
    private boolean nextMedia() {
        boolean result = false;
        if (currentMediaIndex_ < media_.size() - 1) {
            currentMediaIndex_++;
            currentMedia_ = null;
            playMedia(currentMediaIndex_, AnimationDirection.NEXT);
            result = true;
        }

        return result;
    }

    /**
     * Returns false at the first item; otherwise it steps back one item and slides in the previous
     * direction.
     */
    private boolean prevMedia() {
        boolean result = false;
        if (currentMediaIndex_ > 0) {
            currentMediaIndex_--;
            currentMedia_ = null;
            playMedia(currentMediaIndex_, AnimationDirection.PREVIOUS);
            result = true;
        }

        return result;
    }

	/**
	 * Deletes the current item from the imported store and from the playlist; the following item
	 * moves into the same index, so the index drops only when the last item was removed, e.g.
	 * removing index 4 of 5 leaves 4 items and index 3. The player closes when nothing is left.
	 */
	public void removeAndPlayNext() {
	    MediaInstance deleted = media_.get(currentMediaIndex_);
	    
	    ViewPorts.getInstance().removeImported(deleted, new ImportedMediaProvider(getApplicationContext()));
	    media_.remove(deleted);
	    
	    if(media_.size() == 0) {
	        finish();
	    } else {
	        if (currentMediaIndex_ == media_.size()) {
	            currentMediaIndex_--;
	        }
	        currentMedia_ = null;
	        playMedia(currentMediaIndex_, AnimationDirection.NEXT);
	    }
	}

    /**
     * Every change of item passes through here; it consumes the carried-over start state and
     * builds a fresh viewer and fresh panels in the target layout.
     */
    protected void playMedia(int index, AnimationDirection animationDirection) {
        if (animationDirection != AnimationDirection.NONE) {
            // Switch to the other layout of the flipper
            mainLayoutId_ = getOppositeLayoutId();
        }
        // The old viewer is stopped at once, but its view stays in the other layout until the
        // slide animation ends.
        MediaViewer oldViewer = viewer_;
        cleanupViewer(oldViewer);

        MediaInstance current = media_.elementAt(index);

        // Check network
        if (!MiscUtils.canPlayMedia(this, current)) {
            MiscUtils.showNoNetworkDialog(this, networkListener_);

        } else {
            // Show progress
            showDialog(DIALOG_PROGRESS_ID);

            // The panels are hidden without animation before the content is swapped.
            boolean panelsShowing = arePanelsShown();
            if (panelsShowing) {
                hidePanels(false);
            }

            RelativeLayout layout = (RelativeLayout) findViewById(mainLayoutId_);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            boolean showTempImage = false;
            if (current.isVideo()) {
                // Videos force landscape orientation and always get a placeholder.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                layout.setBackgroundDrawable(null);
                // Create viewer
                if (!MiscUtils.onWifi(this) && !current.hasLocalUrl()) {
                    layoutParams.width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MOVIE_WIDTH_LOW_BANDWIDTH, getResources().getDisplayMetrics()));
                    layoutParams.height = current.height_ * layoutParams.width / current.width_;
                }
                viewer_ = new MovieView(this, currentMedia_, currentMediaPosition_, currentMediaPlaying_);
                showTempImage = true;

            } else {
                layout.setBackgroundDrawable(null);
                // Create viewer
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                // In automatic mode a photo viewer is created already playing, so the slideshow
                // advances.
                currentMediaPlaying_ = currentMediaPlaying_ || automaticMode_;
                viewer_ = new SnapshotView(this, currentMedia_, currentMediaPosition_, currentMediaPlaying_);
                // Only remote photos get a placeholder, because local ones need no download.
                if( !current.hasLocalUrl() ) {
                	showTempImage = true;
                }
            }
            // The carried-over state is used only once; later changes of item start at 0 and not
            // playing, unless automatic mode overrides it.
            currentMedia_ = null;
            currentMediaPosition_ = 0;
            currentMediaPlaying_ = false;

            // Clears views still left in the target layout, e.g. when a new change starts before
            // the previous animation's cleanup has run.
            layout.removeAllViews();
            layout.addView((View)viewer_, layoutParams);
            if (showTempImage) {
                Display disp = this.getWindowManager().getDefaultDisplay();

                // The thumbnail is loaded and scaled to screen size; createScaledBitmap can return
                // the same object when the size already matches, so the source is recycled only
                // when a new bitmap came back, and a null thumbnail makes the call throw, which is
                // caught and logged here.
                tempBitmap = MediaImageLoader.getNoCachedImage(current.thumbnailUrl_, disp.getWidth(), disp.getHeight());
                try {
                    Bitmap tmp = Bitmap.createScaledBitmap(tempBitmap, disp.getWidth(), disp.getHeight(), true);
                    if (tmp != null && tmp != tempBitmap) {
                        tempBitmap.recycle();
                        tempBitmap = tmp;
                    }
                } catch(RuntimeException ex) {
                    Logger.e("Player: Resizing Bitmap problem", ex);
                }
                // A null bitmap is skipped inside showTempImage.
                showTempImage(layout, tempBitmap);
            }

            // Setup controls
            setupController(layout);
            setupTitle(layout);

            // Start playing
            viewer_.setOnCompletionListener(this);
            viewer_.setOnStartedListener(this);
            viewer_.setOnPlayPauseListener(this);
            viewer_.setMedia(current);

            // Animate
            doAnimation(animationDirection, oldViewer, panelsShowing);
        }
    }

    /**
     * Ends the change: with no animation the cleanup runs at once, otherwise it runs after the
     * outgoing slide finishes.
     */
    private void doAnimation(AnimationDirection animationDirection, MediaViewer oldViewer, boolean showPanelsAfter) {
        
        inAnimation_ = true;
        // Removes the placeholder from the new layout, empties the old layout and clears
        // inAnimation_, which releases any postponed OnStarted.
        final Runnable postChange = new Runnable() {
            
            @Override
            public void run() {
                // Remove temporary image (if any)
                RelativeLayout layout = (RelativeLayout) findViewById(mainLayoutId_);
                hideTempImage(layout);

                // Cleanup old stuff
                layout = (RelativeLayout) findViewById(getOppositeLayoutId());
                layout.removeAllViews();
                inAnimation_ = false;
            }
        };

        if (animationDirection == AnimationDirection.NONE) {
            postChange.run();
        } else {
            Animation.AnimationListener listener = new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting runs the cleanup on a later handler turn, after the flipper has
                    // finished its animation callback.
                    handler_.post(postChange);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            };

            ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.PlayerFlipper);
            // For NEXT the new item slides in from the right; the listener goes on the outgoing
            // animation, and the shared Animation objects keep the last listener that was set.
            if (animationDirection == AnimationDirection.NEXT) {
                // New item slides in from right
                viewFlipper.setInAnimation(slideLeftIn_);
                viewFlipper.setOutAnimation(slideLeftOut_);            
                slideLeftOut_.setAnimationListener(listener);
                
            } else if (animationDirection == AnimationDirection.PREVIOUS) {
                // New item slides in from left
                viewFlipper.setInAnimation(slideRightIn_);
                viewFlipper.setOutAnimation(slideRightOut_);
                slideRightOut_.setAnimationListener(listener);
            }
            // This works together with the toggle of mainLayoutId_ in playMedia, so the flipper
            // brings the freshly filled layout to the front.
            viewFlipper.showNext();
        }
    }

    /**
     * The placeholder is added after the viewer and on top of it, filling the layout until
     * OnStarted or the animation cleanup removes it.
     */
    private void showTempImage(RelativeLayout layout, Bitmap tempBitmap) {

        if (tempBitmap != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ImageView tiv = new ImageView(this);
            tiv.setId(TEMP_IMAGE_ID);
            tiv.setImageBitmap(tempBitmap);
            layout.addView(tiv, layoutParams);
        }
    }
    
    /**
     * The bitmap is detached from the ImageView before it is recycled, so the view never draws a
     * recycled bitmap; this can run twice per item, and the null checks make the second call do
     * nothing.
     */
    private void hideTempImage(RelativeLayout layout) {
        View v = layout.findViewById(TEMP_IMAGE_ID);
        if (v != null) {
            ((ImageView)v).setImageDrawable(null);
            layout.removeView(v);
        }
        if (tempBitmap != null) {
            tempBitmap.recycle();
            tempBitmap = null;
        }
    }

    private void cleanupViewer(MediaViewer viewer) {
        if (viewer != null) {
            viewer.stopViewing();
        }
    }

    /**
     * Toggles between the two flipper layouts, e.g. RelativeLayout01 gives RelativeLayout02.
     */
    private int getOppositeLayoutId() {
        return mainLayoutId_ == R.id.RelativeLayout01 ? R.id.RelativeLayout02 : R.id.RelativeLayout01;
    }

    /**
     * A new controller is inflated for every item and pinned to the bottom edge; the favourite
     * indicator is hidden for items that are not local files.
     */
    private void setupController(RelativeLayout parent) {
        RelativeLayout.LayoutParams controllerParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        controllerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controllerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        controllerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mediaController_ = (PlayerController)getLayoutInflater().inflate(R.layout.player_controller, null);
        mediaController_.setId(PANEL_CONTROLLER);
        parent.addView(mediaController_, controllerParams);
        mediaController_.setup(parent, viewer_, media_, currentMediaIndex_, mediaSelectedListener_);
        mediaController_.setOnActivityListener(activityListener_);

        MediaInstance media = media_.elementAt(currentMediaIndex_);
        if (!media.localFile_) {
            mediaController_.findViewById(R.id.IndicatorFavorite).setVisibility(View.GONE);            
        }
    }

    /**
     * A new title panel is pinned to the top edge; its inner title view starts hidden.
     */
    private void setupTitle(RelativeLayout parent) {
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mediaTitle_ = (PlayerTitle)getLayoutInflater().inflate(R.layout.player_title, null);
        mediaTitle_.setId(PANEL_TITLE);
        parent.addView(mediaTitle_, titleParams);
        mediaTitle_.findViewById(R.id.PlayerTitle).setVisibility(View.GONE);
        mediaTitle_.setup(media_, currentMediaIndex_);
        mediaTitle_.setOnActivityListener(activityListener_);
    }

    /**
     * True if either panel is on screen; a panel that has not been created yet counts as hidden.
     */
    private boolean arePanelsShown() {
        return (mediaController_ != null && mediaController_.isShown()) ||
                (mediaTitle_ != null && mediaTitle_.isShown());
    }

    /**
     * Showing the panels also starts the auto-hide countdown.
     */
    private void showPanels(boolean animate) {
        mediaController_.show(animate);
        mediaTitle_.show(animate);
        showPanelsOnPlay_ = arePanelsShown();
        activityListener_.onActivity();
    }

    private void hidePanels() {
        hidePanels(true);
    }

    /**
     * Cancels any pending auto-hide, so a later show starts a full new countdown.
     */
    private void hidePanels(boolean animate) {
        mediaController_.hide(animate);
        mediaTitle_.hide(animate);
        showPanelsOnPlay_ = arePanelsShown();
        handler_.removeCallbacks(autoHidePanels_);
    }

    private void togglePanels() {
        if (arePanelsShown()) {
            hidePanels();
        } else {
            showPanels(true);
        }
    }

    /**
     * In manual mode the viewer is held at the end by seeking to its duration, instead of moving
     * on.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mediaController_.onCompletion(mp);

        // In automatic mode, attempt to play the next item
        if (automaticMode_) {
            boolean played = this.nextMedia();
            if (!played) {
                this.finish();
            }
        } else {
            int duration = viewer_.getMediaDuration();
            viewer_.setMediaPosition(duration);
        }
    }

    @Override
    public void OnStarted(final Object mediaObject) {
        if (inAnimation_) {
            Logger.v("Player.OnStarted: delayed");
            handler_.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    OnStarted(mediaObject);                
                }
            }, 100);
        } else {
            Logger.v("Player.OnStarted");

            RelativeLayout layout = (RelativeLayout) findViewById(mainLayoutId_);
            hideTempImage(layout);
            firstShowing_ = false;
            removeDialog(DIALOG_PROGRESS_ID);

            // From here on, onPause and onResume can pause and restore this item.
            pauseAllowed_ = true;
            MediaInstance media = media_.elementAt(currentMediaIndex_);
            currentMedia_ = mediaObject;

            // If streaming video off Wi-Fi, show the low bandwidth background
            if (!MiscUtils.onWifi(this) && media.isVideo() && !media.hasLocalUrl()) {
                layout.setBackgroundResource(R.drawable.low_bandwidth_background);
            }

            try {
                    // The view count is requested only for items that are not local files, and a
                    // new imported item is marked seen and saved once; a FlipException from either
                    // step is only logged.
                    if (!media.localFile_) {
                        new SetViewCountTask(media.authorizationToken_, media.frameId_, media.mediaInstanceId_, null, null);
                    }
                    if (media.isNew_) {
                    	media.isNew_ = false;
                        ViewPorts.getInstance().saveImported(new ImportedMediaProvider(getApplicationContext()));
                    }
            } catch(FlipException ex) {
                    Logger.w("Could not increase view count for the media.", ex);
            }

            // A MovieView is started on a later handler turn, and the controller is told about the
            // start only after that start.
            if (viewer_ instanceof MovieView) {
                this.handler_.post(new Runnable() {

                    @Override
                    public void run() {
                        MovieView mv = (MovieView)viewer_;
                        mv.start();
                        mediaController_.OnStarted(currentMedia_);
                    }
                });
            } else {
                mediaController_.OnStarted(currentMedia_);
            }
        }


    }

    @Override
    public void onPlayPause(boolean playing) {
        mediaController_.onPlayPause(playing);

        switch(displayMode_) {
            case DIPLAY_SLIDESHOW:
            case DIPLAY_SLIDESHOW_STOPPED:
                this.automaticMode_ = playing;
                break;
        }
    }

    @Override
    public void onError(final Exception ex) {
        if (!isFinishing()) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mediaController_.onError(ex);
    
                    removeDialog(DIALOG_PROGRESS_ID);

                    if (!MiscUtils.hasActiveNetwork(Player.this)) {
                        MiscUtils.showNoNetworkDialog(Player.this, networkListener_);
                    } else {
                        // Show error dialog
                        showDialog(DIALOG_ERROR_ID);
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector_.onTouchEvent(event)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        } 
    }

    /**
     * Translates flings into previous or next and single taps into toggling the panels.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A positive distance means the finger moved left, which goes to the next item.
            float distance = e1.getX() - e2.getX();
            if (Math.abs(velocityX) >= SWIPE_VELOCITY) {
                if (distance < SWIPE_LEFT) {
                    Logger.i("Swipe left detected");
                    return prevMedia();
                } else if (distance > SWIPE_RIGHT) {
                    Logger.i("Swipe right detected");
                    return nextMedia();
                }
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.i("Single tap detected");
            togglePanels();
            return true;
        }
    }


    /**
     * RESULT_FIRST_USER is 1, the same value that PostCommentTask passes to setResult.
     */
    public static final int RESULT_CHANGED = RESULT_FIRST_USER;
    
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == 1 && resultCode == Activity.RESULT_OK) {
            
            if (share_ != null) {
                String comment = data.getStringExtra("comment");
                PostCommentTask task = new PostCommentTask(comment);
                task.execute();
            }
        }
    }
    
    /**
     * Posts the comment and then reloads the share's comments in the background; success is judged
     * by whether the reloaded list is non-null.
     */
    class PostCommentTask extends AsyncTask<Void, Void, Void>
    {
        // input
        String comment_;
        // output
        String commentId_;
        ArrayList<Comment> comments_;
        
        PostCommentTask(String comment)
        {
            comment_ = comment;
            commentId_ = null;
            comments_ = null;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            Logger.i("posting comment: " + comment_);
            try {
                // If posting throws, the reload is skipped and comments_ stays null, which leads
                // to the failure toast.
                commentId_ = FlipShareService.postComment(comment_, share_);
                Logger.i("new comment id is " + commentId_);
                comments_ = FlipShareService.readShareComments(share_);
                Logger.i("new number of comments = " + comments_.size());
            } catch (FlipException e) {
                Logger.e("cannot post comment", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            if (comments_ != null) {
                Toast.makeText(Player.this, R.string.timeline_post_ok, Toast.LENGTH_LONG).show();
                // After a successful post, the share is marked as modified in ShareData.
                ShareData.Instance().updateModifedTime(share_);
            } else {
                Toast.makeText(Player.this, R.string.timeline_post_fail, Toast.LENGTH_LONG).show();
            }
            // The result is 1 and the player closes whether the post worked or not.
            Player.this.setResult(1);
            Player.this.finish();
        }
    }
}
