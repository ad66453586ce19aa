/*
 * Shows ShareData's shares as rows of sender avatar, title, media and comment counts, date and up
 * to two thumbnails, reading ShareData on every adapter call rather than copying it. While resumed
 * the screen is ShareData's listener through showState_, which redraws the title, footer and rows;
 * onResume also starts a query. Tapping a row opens TimelinePost, tapping a thumbnail starts the
 * player, a long press opens the media's context menu, and the footer asks ShareData for more.
 */
package com.prividex.android.timeline;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prividex.android.ui.FlipActivity;
import com.prividex.android.ui.R;
import com.prividex.android.ui.ShareTargetsList;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.soap.MediaInstance;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Main menu screen listing the shares of the logged-in accounts, newest first. A share opens in
 * TimelinePost, a thumbnail in the player; "older posts" reads the next page of every account.
 * The shares are read and held by ShareData.
 */
public class Timeline extends FlipActivity
{
    /** Ids of the thumbnail views of one page, in a share row and in timeline_thumbs. */
    public static final int[] viewIds_ = { R.id.ShareThumbnail0, R.id.ShareThumbnail1 };

    /**
     * Request codes for the started screens; onActivityResult acts only on REQUEST_POST and
     * REQUEST_PLAYER.
     */
    static final int REQUEST_POST = 1;
    static final int REQUEST_PLAYER = 2;
    static final int REQUEST_DETAILS = 3;
    static final int REQUEST_SHARE = 4;

    // context menu item ids
    private static final int MENU_PLAY = 1;
    /**
     * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int MENU_SHARE = 2;
    private static final int MENU_DETAILS = 3;
    private static final int MENU_DOWNLOAD = 4;

    /**
     * The adapter keeps no shares of its own; every call reads ShareData.Instance(), so
     * notifyDataSetChanged is all a redraw needs.
     */
    private ShareListAdapter adapter_ = new ShareListAdapter();
    private ListView list_;

    /** "Older posts" footer; it is in the list only while more shares may be read. */
    private View footer_;

    /**
     * One fixed Runnable, so onPause can tell by identity whether ShareData's listener is still
     * this screen's.
     */
    private Runnable showState_ = new Runnable() {
        public void run()
        {
            showState();
        }};

    /** The thumbnail's media kept from onCreateContextMenu until onContextItemSelected. */
    private MediaInstance contextSelectedMedia_ = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.timeline);

        findViewById(R.id.RefreshButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                ShareData.queryNow(true);
            }});

        // Inflated once without a parent, so the same view can be added and removed as the footer
        // and recognized by identity in the click handler.
        footer_ = getLayoutInflater().inflate(R.layout.timeline_expand_posts, null);

        list_ = (ListView)findViewById(R.id.ShareList);
        list_.setAdapter(adapter_);
        list_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position check skips the placeholder row: with no shares getCount still
                // gives 1, and position 0 is not below size 0.
                if (view == footer_)
                    ShareData.Instance().queryMore();
                else if (position < ShareData.Instance().shares_.size())
                    openPost(ShareData.Instance().shares_.get(position));
            }});
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // ShareData may have been reset or changed by another screen in the meantime.
        ShareData.Instance().listener_ = showState_;
        // The listener is set before the query starts so its updates reach this screen, and
        // showState draws the current state at once instead of waiting for an update.
        ShareData.queryNow(false);
        showState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clears the listener only if it is still this screen's, so one set by another screen in
        // the meantime is kept.
        if (ShareData.Instance().listener_ == showState_)
            ShareData.Instance().listener_ = null;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        // A post closed with RESULT_OK only redraws from the data already held; a player result of
        // 1 reads the shares again.
        if (reqCode == REQUEST_POST && resultCode == RESULT_OK)
            adapter_.notifyDataSetChanged();
        else if (reqCode == REQUEST_PLAYER && resultCode == 1)
        {
            // a comment was posted from the player
            ShareData.queryNow(true);
        }
    }

    void openPost(Share share)
    {
        Intent intent = new Intent(this, TimelinePost.class);
        intent.putExtra("share.id", share.id_);
        startActivityForResult(intent, REQUEST_POST);
    }

    /**
     * Starts the player on all media of the share, at this item.
     */
    void launchPlayer(MediaInstance media)
    {
        // The player gets a copy of all media in the item's share and starts at this item's index
        // in it.
        Vector<MediaInstance> mediaList = new Vector<MediaInstance>(media.parent_.media_);
        MediaFileUtils.playMedia(this, mediaList, false, mediaList.indexOf(media), 0, REQUEST_PLAYER, media.parent_);
    }

    /**
     * Shows whether ShareData is reading, its shares, and the "older posts" footer while an
     * account may have more.
     */
    void showState()
    {
        ShareData data = ShareData.Instance();
        ((TextView)findViewById(R.id.TimelineBarTitle)).setText(data.isLoading() ? R.string.timeline_update : R.string.main_menu_timeline);
        // The footer shows only when ShareData may have more and at least one share is listed;
        // with no shares the placeholder row stands alone.
        boolean show = data.hasMore() && !data.shares_.isEmpty();
        // Checking the footer count keeps the footer from being added twice or removed when
        // absent.
        boolean shown = list_.getFooterViewsCount() > 0;
        if (show && !shown)
            list_.addFooterView(footer_, null, true);
        else if (!show && shown)
            list_.removeFooterView(footer_);
        ((TextView)footer_.findViewById(R.id.TimelineOlderPosts)).setText(data.isLoading() ? R.string.timeline_older_posts_loading : R.string.timeline_older_posts);
        adapter_.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Thumbnails carry their MediaInstance as a tag set in getView; views without one get only
        // the base class's items.
        Object m = v.getTag();
        if (m instanceof MediaInstance)
        {
            MediaInstance media = (MediaInstance)m;
            contextSelectedMedia_ = media;

            menu.setHeaderTitle(media.title_);
            menu.add(0, MENU_PLAY, 0, R.string.timeline_menu_play);
            // Share is offered only if the share allows resharing, Download only if it allows
            // downloads and the media's download state is DOWNLOAD_OFF.
            if (media.parent_.canReshare_)
                menu.add(0, MENU_SHARE, 0, R.string.timeline_menu_share);
            menu.add(0, MENU_DETAILS, 0, R.string.timeline_menu_details);
            if (media.parent_.canDownload_
                    && MediaFileUtils.getDownloadState(media) == MediaFileUtils.DownloadState.DOWNLOAD_OFF)
                menu.add(0, MENU_DOWNLOAD, 0, R.string.timeline_menu_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Stays true only when a media was kept and the id is one of this menu's four; otherwise
        // the base class handles the item.
        boolean used = false;
        MediaInstance media = contextSelectedMedia_;

        if (media != null)
        {
            used = true;
            switch (item.getItemId())
            {
                case MENU_PLAY:
                    launchPlayer(media);
                    break;
                case MENU_SHARE:
                {
                    Intent intent = new Intent(this, ShareTargetsList.class);
                    IntentUtils.setIntentMedia(intent, IntentUtils.vectorize(media));
                    ShareUtils.setSharingFlags(intent, this);
                    startActivityForResult(intent, REQUEST_SHARE);
                }
                    break;
                case MENU_DETAILS:
                    MediaFileUtils.showDetails(this, new Vector<MediaInstance>(media.parent_.media_), media, REQUEST_DETAILS);
                    break;
                case MENU_DOWNLOAD:
                    MediaFileUtils.startDownload(this, media);
                    break;
                default:
                    used = false;
            }
        }

        if (!used)
            used = super.onContextItemSelected(item);

        // Cleared after every selection so a later menu cannot act on a stale media.
        contextSelectedMedia_ = null;
        return used;
    }

    /**
     * One row per share of ShareData. Without shares a single row says that they are loading or
     * that there are none.
     */
    private class ShareListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Never below 1, so an empty list still has one row for the loading or no-posts
            // message; e.g. 0 shares give 1 row, 3 shares give 3.
            return Math.max(ShareData.Instance().shares_.size(), 1);
        }

        @Override
        public Object getItem(int position)
        {
            ArrayList<Share> shares = ShareData.Instance().shares_;
            return position < shares.size() ? shares.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // The placeholder row past the shares cannot be clicked.
            return position < ShareData.Instance().shares_.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            Share share = (Share)getItem(position);
            if (share == null)
                return getLayoutInflater().inflate(ShareData.Instance().isLoading() ? R.layout.timeline_first_read : R.layout.timeline_no_posts, null);

            // Each row is inflated anew; the view passed in for reuse is ignored.
            View item = getLayoutInflater().inflate(R.layout.timeline_share, null);

            Account.setAvatar((ImageView)item.findViewById(R.id.ShareAvatar), share.sender_, this);
            ((TextView)item.findViewById(R.id.ShareSenderName)).setText(share.sender_.name_);
            ((TextView)item.findViewById(R.id.ShareTitle)).setText(share.title_);

            String countText;
            // Exactly one media uses the singular text; any other count, zero included, is
            // formatted into the plural text.
            if (share.media_.size() == 1)
                countText = getResources().getString(R.string.timeline_count_singular);
            else
                countText = MessageFormat.format(getResources().getString(R.string.timeline_count_plural), share.media_.size());
            ((TextView)item.findViewById(R.id.ShareCount)).setText(countText);
            ((TextView)item.findViewById(R.id.ShareDate)).setText(
                    MediaFileUtils.GetMediaDateGroup(item.getContext(), new Date(share.createTime_), true));

            String commentsText;
            // Comments have their own text for zero, then singular for one and the formatted
            // plural for more.
            if (share.comments_.size() == 0)
                commentsText = getResources().getString(R.string.share_comment_none);
            else if (share.comments_.size() == 1)
                commentsText = getResources().getString(R.string.comment_count_singular);
            else
                commentsText = MessageFormat.format(getResources().getString(R.string.comment_count_plural), share.comments_.size());
            ((TextView)item.findViewById(R.id.ShareCommentCount)).setText(commentsText);

            // ShareData drops its loader on reset, so it is made again when needed.
            ShareData.Instance().initImageLoader(TimelinePost.WIDTH, TimelinePost.HEIGHT, getApplicationContext());
            ImageLoader loader = ShareData.Instance().imageLoader_;
            // Fills the two thumbnail slots from the share's first media; a share with more shows
            // only two, and with fewer the unused slots turn invisible, keeping their space, with
            // the tag cleared.
            for (int i = 0; i < viewIds_.length; ++i)
            {
                ImageView image = (ImageView)item.findViewById(viewIds_[i]);
                if (i < share.media_.size())
                {
                    MediaInstance media = share.media_.get(i);
                    image.setVisibility(View.VISIBLE);
                    loader.loadImage(image, media);
                    // The tag is what the click handler and the context menu read to know which
                    // media was chosen.
                    image.setTag(media);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            launchPlayer((MediaInstance)v.getTag());
                        }});
                    // A long press on this thumbnail opens the menu built in onCreateContextMenu.
                    registerForContextMenu(image);
                }
                else
                {
                    image.setVisibility(View.INVISIBLE);
                    image.setTag(null);
                }
            }
            return item;
        }
    }
}
