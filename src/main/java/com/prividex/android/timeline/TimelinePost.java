/*
 * Shows one share as a list: a header row with sender, title, description, paged media thumbnails,
 * recipient and comment counts, then one row per comment. The share is looked up by the "share.id"
 * intent extra in the ShareData singleton and kept in share_, which the adapter, the thumbnail
 * pager and both background tasks read. Thumbnail paging moves mediaPos_ by one page of
 * Timeline.viewIds_ slots, fills the switcher's hidden view and then flips to it. New comments
 * come back from a comment activity, are posted in the background, and the re-read comment list
 * replaces share_.comments_ before the list is redrawn.
 */
package com.prividex.android.timeline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.ui.FlipActivity;
import com.prividex.android.ui.R;
import com.prividex.android.ui.ShareTargetsList;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.android.widgets.BitmapImageView;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class TimelinePost extends FlipActivity
{
    /**
     * Sizes for the generated thumbnail navigation buttons; the DP values, top offset, text size
     * and spacer are multiplied by screen density in setUpButtons, while NAVBTN_MARGIN is used as
     * raw pixels.
     */
    static final int NAVBTN_HEIGHT_DP = 40;
    static final int NAVBTN_WIDTH_DP = 142;
    static final int NAVBTN_MARGIN = 34;
    static final int NAVBTN_TOP = 10; 
    static final int NAVBTN_TEXT = 12; 
    static final int NAVBTN_SPACER = 3;
    
    /**
     * Target thumbnail size handed to MediaImageLoader.loadImage for each thumbnail slot.
     */
    static final int WIDTH = 116;
    static final int HEIGHT = 65;
    
    /**
     * Request code given to the media player; a result code of 1 for it triggers a comment refresh
     * in onActivityResult.
     */
    static final int REQUEST_PLAYER = 2;
        
    /**
     * Static, so built once by setUpButtons and shared by every instance of this activity;
     * onDestroy detaches their callbacks so they do not keep pointing at views of a destroyed
     * activity.
     */
    private static StateListDrawable imgNext = null;
    private static StateListDrawable imgPrev = null;
    
    // Activities results
    public static final int REQUEST_COMMENT = 1; 
    /**
     * Extra key under which the comment activity returns the typed comment text.
     */
    public static final String RESULT_COMMENT = "comment";
    
    // dialog ids
    private static final int DLG_RECIPIENTS = 1;
    
    /** Adapter for the post list. */
    private PostListAdapter adapter_ = new PostListAdapter();
    
    /** The share that this post represents. */
    private Share  share_;
    
    /** Thumbnails switcher. */
    private ViewSwitcher switcher_;
    
    /** Current position of thumbnails array. */
    private int mediaPos_;
    
    /** Flag telling us that the data changed in the activity and we have to reload it. */ 
    private boolean dataChanged_ = false;
    
    /** Header view. */
    private View header_;
    
    /**
     * Chosen in onCreate by OS version and used only to apply the transition when the comment
     * screen opens.
     */
    private IAnimation animation_;
    
    /**
     * Set when a context menu opens on a thumbnail, read by onContextItemSelected and cleared
     * after every selection.
     */
    private MediaInstance contextSelectedMedia_ = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The no-title feature must be requested before setContentView, or Android rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.timeline_post);
        
        ((TextView)findViewById(R.id.ShareBarTitle)).setText(R.string.title_timeline_post);

        // The shared title bar's action and cancel buttons have no use on this screen, so they are
        // hidden but keep their space.
        View action = findViewById(R.id.SharingAction);
        action.setVisibility(View.INVISIBLE);
        View cancel = findViewById(R.id.SharingCancel);
        cancel.setVisibility(View.INVISIBLE);

        if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_0)
            animation_ = new Animation20();
        else
            animation_ = new Animation();
        
        // The navigation drawables must exist before the adapter builds the header row, which
        // assigns them to the thumbnail buttons.
        setUpButtons();
        
        String shareId = getIntent().getExtras().getString("share.id");
        share_ = ShareData.Instance().findShareById(shareId);
        
        // With no matching share the activity closes at once, and the adapter is never attached,
        // since every adapter method reads share_.
        if (share_ == null)
        {
            Toast.makeText(this, R.string.timeline_display_error, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            // create posts list.
            ListView posts = (ListView)findViewById(R.id.ShareList);
            posts.setAdapter(adapter_);
            
            // Paging starts at the first media; switcher_ and header_ stay null until the adapter
            // builds the header row.
            mediaPos_ = 0;
            switcher_ = null;
            header_ = null;
            
            View b = findViewById(R.id.ShareCommentButton);
            b.setBackgroundResource(R.drawable.g935_156_n_comment_field);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addComment();
                }});
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both drawables are static and outlive this activity, so their callback to this
        // activity's buttons is cleared here.
        if (imgNext != null)
            imgNext.setCallback(null);
        if (imgPrev != null)
            imgPrev.setCallback(null);
    }
    
    /**
     * Opens the comment screen variant that matches the OS version; its text comes back in
     * onActivityResult under REQUEST_COMMENT.
     */
    private void addComment()
    {
        Intent i;
        if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_0)
            i = new Intent(this, TimelineComment20.class);
        else
            i = new Intent(this, TimelineComment.class);
        startActivityForResult(i, REQUEST_COMMENT);
        animation_.overridePendingTransition(this, R.anim.push_up_in, R.anim.push_up_out);
    }
    
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) 
    {
        super.onActivityResult(reqCode, resultCode, data);
        
        // A confirmed comment is sent by PostCommentTask, which also re-reads the comment list; a
        // cancelled one does nothing.
        if (reqCode == REQUEST_COMMENT && resultCode == RESULT_OK)
        {
            String comment = data.getStringExtra(RESULT_COMMENT);
            // we need to post it to the server
            PostCommentTask task = new PostCommentTask(comment);
            task.execute();
        }
        else if (reqCode == REQUEST_PLAYER && resultCode == 1)
        {
            // We need to refresh data because something has been changed in player
            RefreshCommentsTask task = new RefreshCommentsTask();
            task.execute();
        }
    }
        
    /**
     * Plays the whole media list of the media's parent, starting at the tapped item; for example,
     * the third of five items gives position 2. The list is copied into a new Vector before it is
     * handed to the player together with share_.
     */
    void launchPlayer(MediaInstance media)
    {
        int position = media.parent_.media_.indexOf(media);    // Index of media to be launched.
        Vector<MediaInstance> mediaList = new Vector<MediaInstance>();
        for (MediaInstance m : media.parent_.media_)
            mediaList.add(m);
        Logger.i("MEDIA  size = " + mediaList.size() + " pos = " + position);
        MediaFileUtils.playMedia(this, mediaList, false, position, 0, REQUEST_PLAYER, share_);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Called through showDialog; Android keeps a managed dialog after its first creation, so
        // the recipient list shows the names as they were when first opened. Any id other than
        // DLG_RECIPIENTS returns null.
        Dialog dialog = null;
        
        AlertDialog.Builder builder;
        switch(id) 
        {
            case DLG_RECIPIENTS: 
                {
                    // generate the recipients list.
                    ArrayList<String> names = new ArrayList<String>();
                    for (Account recipient : share_.recipients_)
                        names.add(recipient.name_);
                    // Names sort without regard to case, so "bob" comes before "Carl".
                    Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
                    String[] nameList = new String[names.size()];
                    String[] items = names.toArray(nameList);
                    
                    builder = new AlertDialog.Builder(this);
                    // No item listener is set, so tapping a name only closes the list.
                    builder
                        .setTitle(R.string.channel_recipients_title)
                        .setItems(items, null);
                        dialog = builder.create();
                }
                break;
        }
        return dialog;
    }

    /**
     * Draws the "next" and "previous" button faces (arrow plus label) into bitmaps for three
     * states each and stores them in the static drawables; the work is skipped when both already
     * exist.
     */
    private void setUpButtons()
    {
        if (imgNext == null || imgPrev == null)
        {
            Resources res = getResources();
            // Density scaling turns dp into pixels; at density 1.5 a button is round(40*1.5)=60 by
            // round(142*1.5)=213 pixels.
            int buttonHeight   = Math.round(NAVBTN_HEIGHT_DP * res.getDisplayMetrics().density);
            
            int buttonWidth    = Math.round(NAVBTN_WIDTH_DP * res.getDisplayMetrics().density);
            
            float buttonMargin   = NAVBTN_MARGIN;
            float buttonTop      = NAVBTN_TOP * res.getDisplayMetrics().density;
            
            float spacer = NAVBTN_SPACER * res.getDisplayMetrics().density;


            Paint p = new Paint();
            float textWidth;
            Canvas canvas;
            Bitmap bmp;
            
            Bitmap arrow;
        
            String strNext = res.getString(R.string.timeline_btn_next);
            String strPrev = res.getString(R.string.timeline_btn_prev);
            Typeface typeface = Typeface.create((String)null, Typeface.BOLD);
            
            // In a StateListDrawable state set, a negated attribute means the state must be
            // absent, and the first added set that matches wins.
            int sEnbl = android.R.attr.state_enabled;
            int sPrss = android.R.attr.state_pressed;

            imgNext = new StateListDrawable();
            
            p.setTextSize(NAVBTN_TEXT * res.getDisplayMetrics().density);
            p.setTypeface(typeface);
            // Label width plus the spacer gives the gap the label needs to the left of the "next"
            // arrow.
            textWidth = p.measureText(strNext) + spacer;
            
            // ARGB_4444 stores each pixel in 16 bits, half the memory of ARGB_8888.
            bmp = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bmp);
            arrow = ((BitmapDrawable)res.getDrawable(R.drawable.g935_168_n_timeline_arrow_next)).getBitmap();
            // Normal state: blue label with the normal arrow image.
            p.setColor(0xff007fbb);
            // The "next" arrow is right-aligned inside the margin, and the label is drawn just
            // left of it; the baseline sits at the arrow's height minus the spacer, shifted down
            // by the top offset.
            canvas.drawBitmap(arrow, bmp.getWidth() - arrow.getWidth() - buttonMargin, buttonTop, p);
            canvas.drawText(strNext, 
                    bmp.getWidth() - arrow.getScaledWidth(canvas) - textWidth - buttonMargin, 
                    arrow.getHeight() - spacer + buttonTop, 
                    p);
            BitmapDrawable dr = new BitmapDrawable(bmp);
            imgNext.addState(new int[]{sEnbl, -sPrss}, dr);

            bmp = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bmp);
            arrow = ((BitmapDrawable)res.getDrawable(R.drawable.g935_168_p_timeline_arrow_next)).getBitmap();
            // Pressed state: dark grey label with the pressed arrow image.
            p.setColor(0xff333333);
            canvas.drawBitmap(arrow, bmp.getWidth() - arrow.getWidth() - buttonMargin, buttonTop, p);
            canvas.drawText(strNext, 
                    bmp.getWidth() - arrow.getScaledWidth(canvas) - textWidth - buttonMargin, 
                    arrow.getHeight() - spacer + buttonTop, 
                    p);
            dr = new BitmapDrawable(bmp);
            imgNext.addState(new int[]{sEnbl, sPrss}, dr);

            bmp = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bmp);
            arrow = ((BitmapDrawable)res.getDrawable(R.drawable.g935_168_d_timeline_arrow_next)).getBitmap();
            // Disabled state: light grey label with the disabled arrow image.
            p.setColor(0xffaaaaaa);
            canvas.drawBitmap(arrow, bmp.getWidth() - arrow.getWidth() - buttonMargin, buttonTop, p);
            canvas.drawText(strNext, 
                    bmp.getWidth() - arrow.getScaledWidth(canvas) - textWidth - buttonMargin, 
                    arrow.getHeight() - spacer + buttonTop, 
                    p);
            dr = new BitmapDrawable(bmp);
            imgNext.addState(new int[]{-sEnbl, -sPrss}, dr);
            

            // The "previous" faces mirror the "next" ones: the arrow sits at the left margin and
            // the label starts right after it.
            imgPrev = new StateListDrawable();
            
            bmp = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bmp);
            arrow = ((BitmapDrawable)res.getDrawable(R.drawable.g935_167_n_timeline_arrow_previous)).getBitmap();
            p.setColor(0xff007fbb);
            canvas.drawBitmap(arrow, buttonMargin, buttonTop, p);
            canvas.drawText(strPrev, arrow.getScaledWidth(canvas) + buttonMargin, arrow.getHeight() - spacer + buttonTop, p);
            dr = new BitmapDrawable(bmp);
            imgPrev.addState(new int[]{sEnbl, -sPrss}, dr);

            bmp = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bmp);
            arrow = ((BitmapDrawable)res.getDrawable(R.drawable.g935_167_p_timeline_arrow_previous)).getBitmap();
            p.setColor(0xff333333);
            canvas.drawBitmap(arrow, buttonMargin, buttonTop, p);
            canvas.drawText(strPrev, arrow.getScaledWidth(canvas) + buttonMargin, arrow.getHeight() - spacer + buttonTop, p);
            dr = new BitmapDrawable(bmp);
            imgPrev.addState(new int[]{sEnbl, sPrss}, dr);

            bmp = Bitmap.createBitmap(buttonWidth, buttonHeight, Bitmap.Config.ARGB_4444);
            canvas = new Canvas(bmp);
            arrow = ((BitmapDrawable)res.getDrawable(R.drawable.g935_167_d_timeline_arrow_previous)).getBitmap();
            p.setColor(0xffaaaaaa);
            canvas.drawBitmap(arrow, buttonMargin, buttonTop, p);
            canvas.drawText(strPrev, arrow.getScaledWidth(canvas) + buttonMargin, arrow.getHeight() - spacer + buttonTop, p);
            dr = new BitmapDrawable(bmp);
            imgPrev.addState(new int[]{-sEnbl, -sPrss}, dr);
        }
    }
    
    /**
     * Fills the switcher's hidden view with one page of media starting at mediaPos_, so a
     * following showNext shows the new page. With two slots, five media and mediaPos_ 4, slot 0
     * shows the fifth media and slot 1 is hidden.
     */
    void setUpThumbnails()
    {
        View thumbs = switcher_.getNextView();
        
        for(int i=0; i<Timeline.viewIds_.length; ++i)
        {
            BitmapImageView image = (BitmapImageView)thumbs.findViewById(Timeline.viewIds_[i]);                          

            if(mediaPos_ + i < share_.media_.size())
            {
                MediaInstance newMedia = share_.media_.get(mediaPos_ + i);
                image.setVisibility(View.VISIBLE);
                MediaImageLoader.loadImage(image, newMedia, WIDTH, HEIGHT, image);
                // The tag carries the media to the click handler and to onCreateContextMenu;
                // registering the image enables its long-press menu.
                image.setTag(newMedia);
                
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) 
                    {
                        MediaInstance media = (MediaInstance)v.getTag();
                        launchPlayer(media);
                    }
                });
                registerForContextMenu(image);
            }
            else
            {
                // An empty slot is hidden and its tag cleared, so a context menu opened on it adds
                // no items.
                image.setVisibility(View.INVISIBLE);
                image.setTag(null);
            }
        }
    }
    
    /**
     * Moves back one page; a position less than one page in is logged as an error and reset to 0
     * instead of going negative.
     */
    void showThumbsPrevious()
    {
        if(mediaPos_ < Timeline.viewIds_.length)
        {
            Logger.e("could not locate position in media list");
            mediaPos_ = 0;
        }
        else
            mediaPos_ -= Timeline.viewIds_.length;
        
        // Prev is enabled only when earlier media exist, and Next only when media remain past this
        // page; for example, with two slots and five media at position 2 both are enabled.
        View btnLast = header_.findViewById(R.id.ThumbPrevious);
        btnLast.setEnabled(mediaPos_ > 0);
        View btnNext = header_.findViewById(R.id.ThumbNext);
        btnNext.setEnabled(mediaPos_ + Timeline.viewIds_.length < share_.media_.size());
        
        // The hidden view must be filled before showNext, otherwise the old page would slide back
        // in.
        setUpThumbnails();
        
        switcher_.setInAnimation(switcher_.getContext(), R.anim.slide_right_in);
        switcher_.setOutAnimation(switcher_.getContext(), R.anim.slide_right_out);
        
        switcher_.showNext();
    }
    
    /**
     * Moves forward one page; there is no upper bound here, so it relies on the Next button being
     * disabled on the last page.
     */
    void showThumbsNext()
    {
        if(mediaPos_ < 0)
            mediaPos_ = 0;
        else
            mediaPos_ += Timeline.viewIds_.length;
        
        View btnLast = header_.findViewById(R.id.ThumbPrevious);
        btnLast.setEnabled(mediaPos_ > 0);
        View btnNext = header_.findViewById(R.id.ThumbNext);
        btnNext.setEnabled(mediaPos_ + Timeline.viewIds_.length < share_.media_.size());
        
        setUpThumbnails();

        // Left-sliding animations mark forward paging; showThumbsPrevious uses the right-sliding
        // pair.
        switcher_.setInAnimation(switcher_.getContext(), R.anim.slide_left_in);
        switcher_.setOutAnimation(switcher_.getContext(), R.anim.slide_left_out);

        switcher_.showNext();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
         
        // Get the Media Instance that was selected. It sits in
        // the tag of the View.
        Object m = v.getTag();
        // Only thumbnails carry a MediaInstance tag; any other view gets no items from here.
        if(m != null && m instanceof MediaInstance)
        {
            MediaInstance media = (MediaInstance)m;
            contextSelectedMedia_ = media;
            Logger.i("media selected " + media.mediaInstanceId_);   
         
            menu.setHeaderTitle(media.title_);
            
            // Item id 1 plays and id 2 reshares; onContextItemSelected switches on these same ids,
            // and the share item appears only when the share allows resharing.
            menu.add(0, 1, 0, R.string.timeline_menu_play);
            if (share_.canReshare_)
                menu.add(0, 2, 0, R.string.timeline_menu_share);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean used = false;
        
        Logger.i("selected item " + item.getItemId());
         
        if (contextSelectedMedia_ != null)
        {    
            switch (item.getItemId())
            {
                case 1: 
                    launchPlayer(contextSelectedMedia_);
                    used = true;
                    break;
                case 2:
                {
                    // we need to launch sharing of the single media
                    Intent intent = new Intent(this, ShareTargetsList.class);
                    // Sends just the selected media to the share target picker, with the usual
                    // sharing flags added to the intent.
                    IntentUtils.setIntentMedia(intent, IntentUtils.vectorize(contextSelectedMedia_));
                    ShareUtils.setSharingFlags(intent, this);
                    startActivityForResult(intent, 4);
                    used = true;
                }
                  break;
            }
        }
        
        // Items this activity did not handle, or selections arriving without a stored media, go to
        // the default handling.
        if (!used)
            used = super.onContextItemSelected(item);
        
        contextSelectedMedia_ = null; 
        return used;
    }
    
    /**
     * Adapter showing the post header followed by its comments.
     */
    private class PostListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return share_.comments_.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            return position > 0 && (position <= share_.comments_.size()) ? share_.comments_.get(position - 1) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            View item;
            // Views are never recycled; each call inflates a new row, and rebuilding the header
            // reassigns switcher_ and header_ and refills the thumbnails at the current mediaPos_.
            if (position == 0)
            {
                item = getLayoutInflater().inflate(R.layout.timeline_post_header, null);
                
                String titleText = share_.sender_.name_ + " - " + share_.title_;
                TextView title = (TextView)item.findViewById(R.id.ShareTitle);
                Spannable.Factory spannableFactory = new Spannable.Factory();
                title.setSpannableFactory(spannableFactory);
                title.setText(titleText, TextView.BufferType.SPANNABLE);
                Spannable str = (Spannable)title.getText(); 
                // Only the sender's name, characters 0 to its length, is dark grey; the " - " and
                // the title keep the default color.
                str.setSpan(new ForegroundColorSpan(0xff333333), 0, share_.sender_.name_.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                 
                TextView description = (TextView)item.findViewById(R.id.ShareDescription);
                description.setText(share_.description_);
                                
                ImageView avatar = (ImageView)item.findViewById(R.id.ShareAvatar);
                Account.setAvatar(avatar, share_.sender_, this);
          
                TextView postCount = (TextView)item.findViewById(R.id.ShareCount);
                String countText;
                // Only a count of exactly one uses the singular text; zero and larger counts use
                // the plural pattern with the count as its first argument.
                if(share_.media_.size() == 1)
                    countText = getResources().getString(R.string.timeline_count_singular);
                else
                    countText = MessageFormat.format(getResources().getString(R.string.timeline_count_plural), share_.media_.size());
            
                postCount.setText(countText);
                
                TextView postTime = (TextView)item.findViewById(R.id.ShareDate);
                postTime.setText(MediaFileUtils.GetMediaDateGroup(item.getContext(), new Date(share_.createTime_), true));
                
                // setUpThumbnails fills the hidden child, and showNext makes it the visible one.
                switcher_ = (ViewSwitcher)item.findViewById(R.id.Thumbnails);
                setUpThumbnails();
                switcher_.showNext();
                
                ImageButton thumbNext = (ImageButton)item.findViewById(R.id.ThumbNext);
                thumbNext.setBackgroundDrawable(imgNext);

                ImageButton thumbPrevious = (ImageButton)item.findViewById(R.id.ThumbPrevious);
                thumbPrevious.setBackgroundDrawable(imgPrev);
                
                // Paging handlers are attached only when there are more than two media; otherwise
                // both buttons stay disabled.
                if(share_.media_.size() > 2)
                {
                    thumbNext.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
                            showThumbsNext();
                        }
                    });
                    thumbPrevious.setOnClickListener(new View.OnClickListener() 
                    {
                        @Override
                        public void onClick(View v) 
                        {
                            showThumbsPrevious();
                        }
                    });
                    
                    thumbNext.setVisibility(View.VISIBLE);
                    thumbNext.setEnabled(mediaPos_ + Timeline.viewIds_.length < share_.media_.size());
                    thumbPrevious.setEnabled(mediaPos_ > 0);
                }
                else
                {
                    thumbNext.setEnabled(false);
                    thumbPrevious.setEnabled(false);
                }
                
                TextView recipientCount = (TextView)item.findViewById(R.id.ShareRecipientCount);
                String recipientsText;
                if(share_.recipients_.size() == 1)
                    recipientsText = getResources().getString(R.string.channel_recipient);
                else
                    recipientsText = getResources().getString(R.string.channel_recipients);
                    
                // Both the singular and plural patterns are formatted with the recipient count.
                String recipient = MessageFormat.format(recipientsText, share_.recipients_.size());
                recipientCount.setText(recipient);
                
                View recipientArea = item.findViewById(R.id.ShareRecipient);
                recipientArea.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog(DLG_RECIPIENTS);
                        }});

                TextView commentCount = (TextView)item.findViewById(R.id.ShareCommentCount);
                String commentsText;
                if(share_.comments_.size() == 1)
                    commentsText = getResources().getString(R.string.comment_count_singular);
                else
                    commentsText = MessageFormat.format(getResources().getString(R.string.comment_count_plural), share_.comments_.size());

                commentCount.setText(commentsText);
                
                // Kept so showThumbsPrevious and showThumbsNext can reach the navigation buttons;
                // paging is only possible after this row is built.
                header_ = item;
            }
            else
            {
                Comment comment = share_.comments_.get(position - 1);
            
                item = getLayoutInflater().inflate(R.layout.timeline_post_comment, null);
                ImageView avatar = (ImageView)item.findViewById(R.id.CommentAvatar);
                // A comment whose owner matches the sender's email, ignoring case, shows the
                // sender's account avatar; any other comment uses its own avatar.
                if (share_.sender_.email_ != null && share_.sender_.email_.equalsIgnoreCase(comment.owner))
                    Account.setAvatar(avatar, share_.sender_, this);
                else
                    Comment.setAvatar(avatar, comment, this);
                
                String commentText = comment.author_.name_ + " - " + comment.text_;
                TextView text = (TextView)item.findViewById(R.id.CommentText);
                Spannable.Factory spannableFactory = new Spannable.Factory();
                text.setSpannableFactory(spannableFactory);
                text.setText(commentText, TextView.BufferType.SPANNABLE);
                Spannable str = (Spannable)text.getText(); 
                // The author's name is colored blue, while the text after it keeps the default
                // color.
                str.setSpan(new ForegroundColorSpan(0xff007fbb), 0, comment.author_.name_.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                TextView time = (TextView)item.findViewById(R.id.CommentTime);
                time.setText(MediaFileUtils.GetMediaDateGroup(item.getContext(), new Date(comment.createTime_), true));
            }
            
            return item;
        }
    }
    
    /**
     * Posts one comment, then re-reads the whole comment list on the worker thread; onPostExecute
     * applies the result on the UI thread.
     */
    class PostCommentTask extends AsyncTask<Void, Void, Void>
    {
        String comment_;
        String commentId_;
        ArrayList<Comment> comments_;
        
        PostCommentTask(String comment)
        {
            comment_ = comment;
            commentId_ = null;
            comments_ = null;
        }
        
        @Override
        protected Void doInBackground(Void... arg0) 
        {
            Logger.i("posting comment: " + comment_);
            try
            {
                // A FlipException from either the post or the re-read leaves comments_ null, which
                // onPostExecute reports as a failure.
                commentId_ = FlipShareService.postComment(comment_, share_);
                Logger.i("new comment id is " + commentId_);
                
                comments_ = FlipShareService.readShareComments(share_);
                Logger.i("new number of comments = " + comments_.size());
            } 
            catch (FlipException e)
            {
                Logger.e("cannot post comment", e);
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if (comments_ != null)
            {
                // The "need.update" result is set only on the first change, and dataChanged_ then
                // stays true for the life of the activity.
                if (!dataChanged_)
                {
                    Intent results = new Intent();
                    results.putExtra("need.update", true);
                    setResult(RESULT_OK, results);
                }
                dataChanged_ = true;
                // The fresh list replaces the share's comments, the share's modified time is
                // updated in ShareData, and the adapter redraws header and rows.
                share_.comments_ = comments_;
                ShareData.Instance().updateModifedTime(share_);
                adapter_.notifyDataSetChanged();
            }
            else 
            {
                Toast.makeText(TimelinePost.this, R.string.timeline_post_fail, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Re-reads the share's comments after the player reports a change; it takes the same success
     * and failure path as PostCommentTask but posts nothing.
     */
    class RefreshCommentsTask extends AsyncTask<Void, Void, Void>
    {
        ArrayList<Comment> comments_;

        RefreshCommentsTask()
        {
            comments_ = null;
        }
        
        @Override
        protected Void doInBackground(Void... arg0) 
        {
            try
            {
                // Any FlipException leaves comments_ null, so onPostExecute shows the failure
                // toast and the old list stays.
                comments_ = FlipShareService.readShareComments(share_);
                Logger.i("new number of comments = " + comments_.size());
            } 
            catch (FlipException e)
            {
                Logger.e("cannot post comment", e);
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if (comments_ != null)
            {
                if (!dataChanged_)
                {
                    Intent results = new Intent();
                    results.putExtra("need.update", true);
                    setResult(RESULT_OK, results);
                }
                dataChanged_ = true;
                share_.comments_ = comments_;
                ShareData.Instance().updateModifedTime(share_);
                adapter_.notifyDataSetChanged();
            }
            else 
            {
                Toast.makeText(TimelinePost.this, R.string.timeline_post_fail, Toast.LENGTH_LONG).show();
            }
        }
    }
}
