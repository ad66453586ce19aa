/*
 * Drives the player's slide-in control panel: a thumbnail gallery for picking media, a favorite
 * toggle, a seek bar with elapsed and total time, play and pause buttons, and a trash button for
 * imported media. setup must run before the panel is shown or any viewer callback arrives, because
 * the timer and button logic read viewer_ and the views it looks up. MediaViewer and MediaPlayer
 * callbacks switch the buttons and start or stop a Handler loop that refreshes the seek bar every
 * 500 ms while media plays. Each user action calls declareActivity so the panel's activity
 * listener hears of it.
 */
package com.prividex.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prividex.android.ui.MediaViewer;
import com.prividex.android.ui.Player;
import com.prividex.android.ui.R;
import com.prividex.android.ui.ThumbnailItem;
import com.prividex.android.utils.MediaActionFavorite;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;

import java.util.Vector;

public class PlayerController extends PlayerPanel implements MediaPlayer.OnCompletionListener,
        MediaViewer.OnStartedListener, MediaViewer.OnPlayPauseListener
{
    /**
     * Refresh period of the progress loop in milliseconds; NO_TIMEOUT tells resetUpdateTimer to
     * stop the loop instead.
     */
    private static final int UPDATE_TIMEOUT = 500;
    private static final int NO_TIMEOUT = -1;

    private MediaViewer viewer_;
    private Gallery gallery_;

    private SeekBar sb_;
    private View play_;
    private View pause_;
    private TextView duration_;
    private TextView current_;

    private Handler handler_;

    private boolean completed = false;

    public PlayerController(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.anim.open_slideup, R.anim.open_slidedown, R.anim.close_slideup, R.anim.close_slidedown);

        handler_ = new Handler();
    }

    /**
     * Wires the panel for medias.get(index), so index must be a valid position. Order matters:
     * viewer_ and play_/pause_ are assigned before setPlayPause reads them.
     */
    public void setup(RelativeLayout owner, final MediaViewer viewer, final Vector<MediaInstance> medias, int index,
            final OnMediaSelectedListener mediaSelectedListener)
    {
        viewer_ = viewer;

        // Gallery
        gallery_ = (Gallery) findViewById(R.id.PlayerSelector);
        gallery_.setAdapter(new Adapter(medias));
        gallery_.setSelection(index);
        gallery_.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (mediaSelectedListener != null)
                    mediaSelectedListener.onMediaSelected(parent, position);
            }
        });
        // Returning false leaves the touch unconsumed, so the gallery still scrolls and clicks;
        // the listener only reports activity.
        gallery_.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                declareActivity();
                return false;
            }
        });

        final MediaInstance media = medias.get(index);

        // Favorite
        new MediaActionFavorite(getContext(), this, media)
        {
            @Override
            public void onClick()
            {
                super.onClick();
                declareActivity();
            }

            @Override
            public int getStateResource()
            {
                // Chooses the on or off drawable from the media's current favorite_ flag.
                return getMedia().favorite_ ? R.drawable.details_fav_on : R.drawable.details_fav_off;
            }
        };

        // Seek bar
        sb_ = (SeekBar) findViewById(R.id.PlayerProgress);
        // Seek bar units are milliseconds, because OnStarted sets its max to the media duration.
        sb_.setOnSeekBarChangeListener(new SeekBarChangeListener());

        current_ = (TextView) findViewById(R.id.PlayerCurrentTime);
        duration_ = (TextView) findViewById(R.id.PlayerDuration);

        // Play - pause
        play_ = findViewById(R.id.PlayerPlay);
        play_.setOnClickListener(new PlayListener());

        pause_ = findViewById(R.id.PlayerPause);
        pause_.setOnClickListener(new PauseListener());
        setPlayPause();

        View videoControls = findViewById(R.id.PlayerVideoControls);
        // The seek bar and time labels only apply to video; for other media the whole block is
        // GONE.
        if (media.isVideo())
        {
            videoControls.setVisibility(View.VISIBLE);
        }
        else
        {
            // Remove video controls
            videoControls.setVisibility(View.GONE);
        }

        // remove trash if not import
        View trashCan = findViewById(R.id.PlayerTrash);
        if (media.imported_)
        {
            trashCan.setVisibility(View.VISIBLE);
        }
        else
        {
            trashCan.setVisibility(View.GONE);
        }

        View trash = findViewById(R.id.PlayerTrash);
        // On delete, deleteImport receives the media and a follow-up runnable. That runnable casts
        // the context to Player, so this panel must live in that activity, and asks it to drop the
        // item and move to the next one.
        trash.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Prepare removal runnable
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Refresh player controller
                        ((Player) getContext()).removeAndPlayNext();

                        // Keep activity timer alive
                        declareActivity();
                    }
                };

                // Delete file
                MediaFileUtils.deleteImport(PlayerController.this.getContext(), media, r);
            }
        });
    }

    /**
     * Holds the dragged position in progress_ until release, so the player seeks once rather than
     * on every move; NO_PROGRESS marks that nothing is pending.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        private static final int NO_PROGRESS = -1;

        private int progress_ = NO_PROGRESS;
        private boolean touchMode_ = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Changes not made by the user, such as updateProgress calling setProgress, are
            // ignored so the timer never triggers a seek.
            if (fromUser)
            {
                Logger.i("PlayerController.onProgress: " + progress);

                // Save progress until user releases thumb to reduce dragging
                // jitter.
                progress_ = progress;
                current_.setText(getTime(progress_));

                // Outside a drag, e.g. when a key press moves the thumb, no release event follows,
                // so the seek is applied at once.
                if (!touchMode_)
                    onStopTrackingTouch(seekBar);

                // Keep activity timer alive
                declareActivity();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            Logger.i("PlayerController.onStartTrackingTouch");

            touchMode_ = true;

            // Stop the updating timer, we'll handle it manually on release.
            resetUpdateTimer(NO_TIMEOUT);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            Logger.i("PlayerController.onStopTrackingTouch: " + progress_);

            touchMode_ = false;

            // A tap without movement leaves progress_ at NO_PROGRESS and causes no seek. After a
            // seek, progress_ is reset so the next release does not repeat it.
            if (progress_ != NO_PROGRESS)
            {
                viewer_.setMediaPosition(progress_);
                updateProgress();
                progress_ = NO_PROGRESS;
            }

            // Restarts the loop; resetUpdateTimer posts it only if media is playing.
            resetUpdateTimer(UPDATE_TIMEOUT);

            // Keep activity timer alive
            declareActivity();
        }
    }

    private class PlayListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            viewer_.resumeMedia();
            declareActivity();
        }
    }

    private class PauseListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            viewer_.pauseMedia();
            declareActivity();
        }
    }

    /**
     * Non-video media hide both buttons. For video, exactly one of play or pause is visible,
     * matching the viewer's playing state.
     */
    private void setPlayPause()
    {
        if (!viewer_.isMediaVideo())
        {
            // No controls for image
            play_.setVisibility(View.GONE);
            pause_.setVisibility(View.GONE);
        }
        else
        {
            // Setup play/pause buttons according to state
            if (viewer_.isMediaPlaying())
            {
                play_.setVisibility(View.GONE);
                pause_.setVisibility(View.VISIBLE);
            }
            else
            {
                play_.setVisibility(View.VISIBLE);
                pause_.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the viewer position and moves both the seek bar and the elapsed label to it.
     * setProgress here reports fromUser false, so no seek follows.
     */
    private void updateProgress()
    {
        int currentPostion = viewer_.getMediaPosition();

        Logger.d("updateProgress: currentPostion:" + currentPostion + " out of " + viewer_.getMediaDuration());

        sb_.setProgress(currentPostion);
        current_.setText(getTime(currentPostion));
    }

    /**
     * Starts the progress loop as the panel appears; hide stops it, so nothing refreshes while the
     * panel is hidden.
     */
    public void show(boolean animate)
    {
        resetUpdateTimer(UPDATE_TIMEOUT);
        super.show(animate);
    }

    @Override
    public void hide(boolean animate)
    {
        resetUpdateTimer(NO_TIMEOUT);
        super.hide(animate);
    }

    /**
     * Always clears a pending run first, so at most one updateTimer_ is queued however often this
     * is called. A new run is posted only for a real timeout while the viewer reports playing.
     */
    protected void resetUpdateTimer(int timeout)
    {
        // Remove any pending timer
        handler_.removeCallbacks(updateTimer_);

        // Enable a new one if needed and possible
        if ((timeout != NO_TIMEOUT) && viewer_.isMediaPlaying())
            handler_.postDelayed(updateTimer_, timeout);
    }

    /**
     * Self-rescheduling refresh: each run updates progress and queues the next, so the loop ends
     * on its own once media stops playing.
     */
    private Runnable updateTimer_ = new Runnable()
    {
        @Override
        public void run()
        {
            updateProgress();
            resetUpdateTimer(UPDATE_TIMEOUT);
        }
    };

    /**
     * Formats milliseconds as minutes and zero-padded seconds with no hour field: 65000 gives
     * 1:05, 3725000 gives 62:05 and 0 gives 0:00.
     */
    private String getTime(int time)
    {
        int seconds = time / 1000;
        int minutes = seconds / 60;
        seconds %= 60;

        StringBuffer sb = new StringBuffer();
        sb.append(minutes);
        sb.append(":");

        if (seconds < 10)
            sb.append(0);

        sb.append(seconds);

        return sb.toString();
    }

    /**
     * Called by the viewer on play or pause and by the other callbacks here. Playing starts the
     * loop; anything else stops it.
     */
    @Override
    public void onPlayPause(boolean playing)
    {
        Logger.i("PlayerController.onPlayPause(" + playing + ")");

        // Update play/pause buttons state
        setPlayPause();

        // Update progress
        if (playing)
            resetUpdateTimer(UPDATE_TIMEOUT);
        else
            resetUpdateTimer(NO_TIMEOUT);
    }

    /**
     * setMax must come before setProgress because the seek bar clamps progress to its max. The
     * labels get the same millisecond values, formatted by getTime.
     */
    @Override
    public void OnStarted(Object obj)
    {
        Logger.i("PlayerController.onStarted");

        completed = false;

        int duration = viewer_.getMediaDuration();
        sb_.setMax(duration);
        duration_.setText(getTime(duration));

        int current = viewer_.getMediaPosition();
        sb_.setProgress(current);
        current_.setText(getTime(current));

        onPlayPause(true);
    }

    /**
     * An error is shown as a paused state: the buttons are updated and the loop is stopped.
     */
    @Override
    public void onError(Exception e)
    {
        Logger.i("PlayerController.onError", e);
        onPlayPause(false);
    }

    /**
     * The loop is stopped first, so after the rewind to 0 nothing refreshes the bar, and it keeps
     * showing the end position until the loop restarts.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Logger.i("PlayerController.onCompletion");

        completed = true;

        // Execute a last display update
        onPlayPause(false);

        // Show the end position, then rewind to start
        int duration = viewer_.getMediaDuration();
        viewer_.setMediaPosition(duration);
        updateProgress();
        viewer_.setMediaPosition(0);
    }

    public interface OnMediaSelectedListener
    {
        public void onMediaSelected(ViewGroup parent, int position);
    }

    /**
     * Gallery adapter over the shared media vector; item ids are simply the positions.
     */
    private class Adapter extends BaseAdapter
    {
        Vector<MediaInstance> medias_;

        public Adapter(Vector<MediaInstance> medias)
        {
            medias_ = medias;
        }

        @Override
        public int getCount()
        {
            return medias_.size();
        }

        @Override
        public Object getItem(int position)
        {
            return medias_.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses the recycled cell when one is given, else inflates a 75x75 thumbnail layout
         * through the hosting Activity, so the context must be an Activity. The cell is always
         * made visible and bound to the media at position.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ThumbnailItem cellCtrl = (ThumbnailItem) view;

            if (cellCtrl == null)
            {
                Activity act = (Activity) getContext();
                cellCtrl = (ThumbnailItem) act.getLayoutInflater().inflate(R.layout.thumbnail_item75x75, null);
            }

            cellCtrl.setVisibility(View.VISIBLE);

            MediaInstance media = (MediaInstance) getItem(position);
            cellCtrl.setMedia(media);
            return cellCtrl;
        }
    }
}
