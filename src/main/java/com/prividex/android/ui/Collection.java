/*
 * Shows the user's imported media and their downloads as a list of date sections, narrowed by a
 * saved filter: all, favorites, movies or photos. onCreate builds the adapter through refresh and
 * then starts a background media scan, whose onRefreshed callback calls refresh again to rebuild
 * the sections. The first visit shows a marketing bubble that disables the list until its close
 * button is tapped. Long-press menus come from the ThumbnailMenuItems constants, whose ordinals
 * double as menu item ids. The buildingAdapter flag is shared by refresh, createAdapter and the
 * adapter's isEnabled.
 */
package com.prividex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.prividex.android.media.BitmapRemovedListener;
import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.media.SmartMediaCache;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.DownloadThreads;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MediaScannerTask;
import com.prividex.android.utils.ShareUtils;
import com.prividex.android.widgets.FlipMenuItem;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;

import java.util.Iterator;
import java.util.Vector;

/**
 * Supplies the title, filter storage and list adapter hooks that FlipFilterActivity calls, plus
 * the context menu for thumbnails.
 */
public class Collection extends FlipFilterActivity {
    // index of the first media item whose thumbnail gets prefetched
    private static final int START_THUMNAIL_INDEX = 20;
    /**
     * These ids are what storeCurrentFilter persists and what getSubCollections switches on; any
     * other stored value falls to that switch's default branch and shows an empty list.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_FAVORITES = 1;
    private static final int FILTER_MOVIES = 2;
    private static final int FILTER_PHOTOS = 3;

    /**
     * Non-null while a scan is queued or running; scanMedia treats it as a busy flag, and
     * onStoppedScanning and onStop clear it.
     */
    private MediaScannerTask mediaScannerTask_ = null;
    /**
     * True from the first-visit bubble until its close button is tapped; createAdapter reads it so
     * an adapter built meanwhile starts out disabled.
     */
    protected boolean showingMarketingBubble = false;
    protected FlipFilterAdapter<FlipFilterAdapter.FlipFilterItem.ItemData> adapter;
    /**
     * Set while an adapter is being built or updated; isEnabled then reports every row as
     * disabled, and a refresh arriving during that window builds a new adapter instead of
     * updating.
     */
    protected boolean buildingAdapter = false;

    /**
     * Loads thumbnails, from the twenty-first merged media item onward, into the shared media
     * cache until the cache is full.
     */
    static class ImagePreloadTask extends AsyncTask<Void, Void, Void> {
        protected ListView listView;

        ImagePreloadTask(ListView listView) {
            this.listView = listView;
        }

        /**
         * Depth-first search of the view tree for the first ThumbnailItem whose media's
         * thumbnailUrl_ equals id, ignoring case; nested ViewGroups are searched recursively and
         * null is returned if nothing matches.
         */
        protected ThumbnailItem findThumbnailItem(ViewGroup channelItems,
                String id) {
            for (int j = 0; j < channelItems.getChildCount(); j++) {
                View childItem = channelItems.getChildAt(j);
                if (childItem instanceof ThumbnailItem) {
                    // Parsing children for media item layouts.
                    ThumbnailItem item = (ThumbnailItem) childItem;
                    if ((item.media_ != null)
                            && id.equalsIgnoreCase(item.media_.thumbnailUrl_)) {
                        Logger.d("ImagePreloadTask: found " + id);
                        // The matched view lets go of its thumbnail here, before returning, so it
                        // stops showing the bitmap the cache has dropped.
                        item.releaseThumbnail();
                        return item;
                    }
                } else if (childItem instanceof ViewGroup) {
                    ThumbnailItem thumbnailItem = findThumbnailItem(
                            (ViewGroup) childItem, id);
                    if (thumbnailItem != null)
                        return thumbnailItem;
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Called when the cache evicts a bitmap; checks only the rows the ListView currently
            // holds as children. The search result is used only to log a miss, because the release
            // already happens inside findThumbnailItem.
            BitmapRemovedListener bitmapRemovedListener = new BitmapRemovedListener() {
                @Override
                public void bitmapRemoved(String id, Bitmap bitmap) {
                    Logger.d("ImagePreloadTask: removing " + id);
                    int childCount = listView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View view = listView.getChildAt(i);
                        if (view instanceof FlipFilterAdapter.FlipFilterItem) {
                            // FlipFilterItemContent is the container inside a row that holds its
                            // thumbnails.
                            ViewGroup channelItems = (ViewGroup) view
                                    .findViewById(R.id.FlipFilterItemContent);
                            ThumbnailItem thumbnailItem = findThumbnailItem(
                                    channelItems, id);
                            if (thumbnailItem == null) {
                                Logger.d("ImagePreloadTask: bitmapRemovedListener: Did not find ID "
                                        + id);
                            }
                        }
                    }
                }
            };

            // Same merge as getSubCollections: downloads that are not already in the imported
            // list, by contains/equals, and are not from the user's own channel are appended.
            // There is no filtering or sorting, so indexes here follow merge order.
            Vector<MediaInstance> localMedia = ViewPorts.getInstance()
                    .getImported();
            Vector<MediaInstance> downloadedMedia = ViewPorts.getInstance()
                    .getDownloads();
            for (MediaInstance m : downloadedMedia) {
                if (!localMedia.contains(m) && !m.isMyChannel_) {
                    localMedia.add(m);
                }
            }

            SmartMediaCache mc = SmartMediaCache.getInstance();
            int mediacount = localMedia.size();
            // With 25 merged items, idx runs from 20 to 24, which is five loads; with 20 or fewer
            // items the loop body never runs.
            for (int idx = START_THUMNAIL_INDEX; idx < mediacount; idx++) {
                MediaInstance mi = localMedia.get(idx);
                // Stops once one more entry would exceed the cache limit. At size 49 with a max of
                // 50, 50 > 50 is false, so it loads; at size 50, 51 > 50, so it breaks.
                if (mc.getCurrentCacheSize() + 1 > mc.getCurrentMaxCacheSize()) {
                    break;
                }
                // Requests a 192 by 192 thumbnail, and the listener is notified if the cache later
                // drops it.
                MediaImageLoader.getImage(mi.thumbnailUrl_, 192, 192,
                        bitmapRemovedListener);
                // pause between thumbnail loads
                try {
                    // An interrupt is swallowed, so the loop simply moves on to the next item.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set after super.onCreate and before refresh, which needs the list view
        // from this layout.
        super.initializeLayout(R.layout.collection, this.getIntent());

        Intent intent = getIntent();

        // Sets a sharing preference on this activity's own launching intent; the share path later
        // reads flags from the collection via setSharingFlags(intent, collection).
        ShareUtils.setSharingFlags(intent, ShareUtils.FLAG_FAVOR_DIRECT_UPLOAD);
        // Must run before the bubble block below: with no adapter yet, refresh creates one through
        // createAdapter, and that block calls adapter.setAllItemsEnabled.
        refresh();
        scanMedia();

        // The seen flag is saved at once, so the bubble appears only once even if the user leaves
        // without tapping close.
        if (!FlipSettings.GetInstance().isSeenLibraryMarketingBubble()) {
            FlipSettings.GetInstance().setSeenLibraryMarketingBubble(true);
            FlipSettings.GetInstance().saveSettings();
            showingMarketingBubble = true;
            // Both the adapter items and the list view itself are disabled; onItemClick also
            // checks areAllItemsEnabled, so taps do nothing until close is tapped.
            adapter.setAllItemsEnabled(false);
            View list = findViewById(android.R.id.list);
            list.setEnabled(false);
            list.setFocusable(false);
            list.setClickable(false);
            View marketingBubble = findViewById(R.id.LibraryMarketingBubbleWrapper);
            marketingBubble.setVisibility(View.VISIBLE);
            marketingBubble.setFocusable(false);
            Button closeButton = (Button) findViewById(R.id.CloseButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing restores exactly the states that were turned off when the bubble was
                    // shown.
                    showingMarketingBubble = false;
                    findViewById(R.id.LibraryMarketingBubbleWrapper)
                            .setVisibility(View.GONE);
                    adapter.setAllItemsEnabled(true);
                    View list = findViewById(android.R.id.list);
                    list.setEnabled(true);
                    list.setFocusable(true);
                    list.setClickable(true);
                }
            });
        }

        setupFilter();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The stop request plus the dropped reference let the next scanMedia start a fresh task
        // instead of waiting on this one.
        if (mediaScannerTask_ != null) {
            mediaScannerTask_.requestStop();
            mediaScannerTask_ = null;
        }
    }

    /**
     * Each constant adds its own entry in setup and handles it in runItem, using ordinal() as the
     * menu item id. onContextItemSelected maps an id back with values()[id], so constant order
     * defines the ids.
     */
    private enum ThumbnailMenuItems implements FlipMenuItem {
        SHARE {
            @Override
            public void runItem(MenuItem item, View view) {
                // The menu only targets ThumbnailItems hosted by this activity, so the view's
                // context is the Collection.
                Collection collection = (Collection) view.getContext();
                ThumbnailItem ti = (ThumbnailItem) view;
                // Only when ShareUtils.checkForSharing allows it, this opens ShareTargetsList with
                // this one media item wrapped in a vector, using request code 1.
                if (ShareUtils.checkForSharing(collection, 3, 4)) {
                    Intent intent = new Intent(collection,
                            ShareTargetsList.class);
                    IntentUtils.setIntentMedia(intent,
                            IntentUtils.vectorize(ti.media_));
                    ShareUtils.setSharingFlags(intent, collection);
                    collection.startActivityForResult(intent, 1);
                }
            }

            @Override
            public void setup(Menu menu, View view) {
                menu.add(0, ordinal(), 0, R.string.collection_menu_share)
                        .setIcon(android.R.drawable.ic_menu_share);
            }
        },
        FAVORITE {
            @Override
            public void runItem(MenuItem item, View view) {
                ThumbnailItem ti = (ThumbnailItem) view;
                MediaFileUtils.toggleFavorite(ti.getContext(), ti.media_);
                // Re-applies the same media so the thumbnail redraws with the toggled favorite
                // state.
                ti.setMedia(ti.media_, true);
            }

            @Override
            public void setup(Menu menu, View view) {
                ThumbnailItem ti = (ThumbnailItem) view;
                // The label and icon reflect the state the item will leave, so a favorite offers
                // unfavorite.
                if (ti.media_.favorite_)
                    menu.add(0, ordinal(), 0,
                            R.string.collection_menu_unfavorite).setIcon(
                            R.drawable.details_fav_on_normal);
                else
                    menu.add(0, ordinal(), 0, R.string.collection_menu_favorite)
                            .setIcon(R.drawable.details_fav_off_normal);
            }
        },
        DELETE {
            @Override
            public void runItem(MenuItem item, View view) {
                ThumbnailItem ti = (ThumbnailItem) view;
                final Collection collection = (Collection) view.getContext();
                // Once deleteImport finishes, the list is rescanned so the removed item
                // disappears; scanMedia defers itself if a scan is already running.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        collection.scanMedia();
                    }
                };
                MediaFileUtils.deleteImport(collection, ti.media_, r);
            }

            @Override
            public void setup(Menu menu, View view) {
                ThumbnailItem ti = (ThumbnailItem) view;
                // Delete is offered only for imported media; downloads get their own entry from
                // DOWNLOAD.
                if (ti.media_.imported_)
                    menu.add(0, ordinal(), 0, R.string.collection_menu_delete)
                            .setIcon(android.R.drawable.ic_menu_delete);
            }
        },
        DOWNLOAD {
            @Override
            public void runItem(MenuItem item, final View view) {
                ThumbnailItem ti = (ThumbnailItem) view;
                // Only a completed download can be removed here, after which the list is rebuilt
                // with refresh rather than rescanned; every other download state does nothing.
                switch (MediaFileUtils.getDownloadState(ti.media_)) {
                case DOWNLOAD_COMPLETE:
                    MediaFileUtils.deleteDownload(ti.getContext(), ti.media_,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Collection collection = (Collection) view
                                            .getContext();
                                    collection.refresh();
                                }
                            });
                    break;
                default:
                    break;
                }
            }

            @Override
            public void setup(Menu menu, View view) {
                ThumbnailItem ti = (ThumbnailItem) view;
                switch (MediaFileUtils.getDownloadState(ti.media_)) {
                case DOWNLOAD_COMPLETE:
                    // Reuses the delete label, but with the download icon, so it reads as deleting
                    // the downloaded copy.
                    menu.add(0, ordinal(), 0, R.string.collection_menu_delete)
                            .setIcon(R.drawable.details_download_on_normal);
                    break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    public void onPrepareContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onPrepareContextMenu(menu, v, menuInfo);

        // Thumbnail entries are added only outside check mode and only for menus raised by a
        // ThumbnailItem; otherwise the menu holds only what super added.
        if (!getThumbCheckManager().inCheckMode()
                && (menuInfo instanceof ThumbnailItem.MyContextMenuInfo)) {
            ThumbnailItem.MyContextMenuInfo info = (ThumbnailItem.MyContextMenuInfo) menuInfo;
            ThumbnailItem ti = info.targetView;

            MediaInstance mi = ti.media_;

            menu.setHeaderTitle(mi.title_);

            ThumbnailMenuItems[] menuItems = ThumbnailMenuItems.values();
            for (FlipMenuItem fmi : menuItems) {
                fmi.setup(menu, ti);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();

        if (menuInfo instanceof ThumbnailItem.MyContextMenuInfo) {
            ThumbnailItem.MyContextMenuInfo info = (ThumbnailItem.MyContextMenuInfo) menuInfo;
            ThumbnailItem ti = info.targetView;

            // The item id is a ThumbnailMenuItems ordinal set in setup, so it indexes values()
            // directly.
            FlipMenuItem fmi = ThumbnailMenuItems.values()[item.getItemId()];
            fmi.runItem(item, ti);
        } else {
            // Menus not raised by a thumbnail are left to the parent class, which returns its own
            // processed flag.
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    protected String getCurrentTitle() {
        return getString(R.string.main_menu_videos);
    }

    @Override
    protected int getCurrentFilter() {
        return FlipSettings.GetInstance().getCollectionFilter();
    }

    @Override
    protected void storeCurrentFilter(int filterID) {
        // Saved immediately, so getSubCollections, which reads the setting directly, sees the new
        // filter on the next refresh.
        FlipSettings.GetInstance().setCollectionFilter(filterID);
        FlipSettings.GetInstance().saveSettings();
    }

    @Override
    protected void onItemClick(ThumbnailItem currentItem) {
        // Clicks are ignored while items are disabled by the bubble, and while contextMenu_ is
        // set.
        if (adapter.areAllItemsEnabled()) {
            ThumbnailCheckManager manager = getThumbCheckManager();

            if (contextMenu_ == null) {
                if (manager.inCheckMode()) {
                    manager.toggleItem(currentItem);
                } else if (currentItem.media_ != null) {
                    // The view id is treated as one-based, so id 3 gives position 2; an id of 0 or
                    // less plays nothing.
                    int position = currentItem.getId() - 1;
                    if (position >= 0) {
                        boolean isPhoto = isPhotoFilter();
                        // Passes the photos filter id when the photo filter is active and the all
                        // filter id otherwise.
                        int initialPosition = (isPhoto ? FILTER_PHOTOS
                                : FILTER_ALL);

                        MediaFileUtils.playMedia(this,
                                currentItem.getMediaGroup(), isPhoto,
                                position, initialPosition, 0);
                    }
                }
            }
        }
    }

    @Override
    protected FlipFilterAdapter<?> createAdapter() {
        // The flag is raised across construction so any isEnabled call made meanwhile reports
        // false.
        buildingAdapter = true;
        adapter = new FlipFilterAdapter<FlipFilterAdapter.FlipFilterItem.ItemData>(Collection.this,
                getSubCollections()) {
            // Rows get a view type from position modulo 5, so position 7 is type 2 and is recycled
            // only with rows at positions 2, 12 and so on; getViewTypeCount must return the same 5
            // so types 0 to 4 are valid.
            private int numViews = 5;

            @Override
            protected int getItemLayoutID() {
                return R.layout.sub_collection_item;
            }

            @Override
            public boolean isEnabled(int position) {
                return buildingAdapter ? false : super.isEnabled(position);
            }

            @Override
            public int getItemViewType(int position) {
                return position % numViews;
            }

            @Override
            public int getViewTypeCount() {
                return numViews;
            }
        };
        buildingAdapter = false;

        // An adapter rebuilt while the bubble is up stays disabled, matching the list view's
        // disabled state.
        if (showingMarketingBubble)
            adapter.setAllItemsEnabled(false);
        return adapter;
    }

    @Override
    public void refresh() {
        // The existing adapter is reused by swapping in fresh sections; when none exists yet, or a
        // build is in progress, a new adapter is created and set on the list.
        if (adapter != null && !buildingAdapter) {
            buildingAdapter = true;
            adapter.updateItems(getSubCollections());
            buildingAdapter = false;
        } else {
            getListView().setAdapter(createAdapter());
        }
    }

    /**
     * Keeps only one scanner at a time: while one is active, a retry is posted every 1000 ms on a
     * Handler tied to the calling thread's looper until the reference is cleared.
     */
    private void scanMedia() {
        if (mediaScannerTask_ != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    scanMedia();
                }
            };
            Logger.v("Collection: delaying media scanning since it is already running.");
            new Handler().postDelayed(r, 1000);
        } else {
            mediaScannerTask_ = new MediaScannerTask(this) {
                @Override
                public void onStartedScanning() {
                }

                @Override
                public void onStoppedScanning() {
                    // Clearing the field lets a pending delayed retry start the next scan.
                    mediaScannerTask_ = null;
                }

                @Override
                public void onRefreshed() {
                    // Each refresh from the scanner rebuilds the sections from the current
                    // imported and download lists.
                    refresh();
                }
            };

            // The task runs on the shared download pool; if that pool is null, the task is not
            // queued and only an error is logged.
            if (DownloadThreads.pool != null) {
                DownloadThreads.pool.queueTask(mediaScannerTask_);
            } else {
                Logger.e("DownloadThreads.pool is null");
            }
            refreshItems();
        }
    }

    /**
     * Row view for one date section, laid out with collection_image_row; currentItem is
     * overwritten on each initializeItem, so getCurrentItem returns the thumbnail set up most
     * recently.
     */
    public static class CollectionListItem extends
            FlipFilterAdapter.FlipFilterItem<FlipFilterAdapter.FlipFilterItem.ItemData> {
        ThumbnailItem currentItem;

        public CollectionListItem(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected int getItemRowLayoutID() {
            return R.layout.collection_image_row;
        }

        @Override
        protected void initializeItem(ThumbnailItem item, MediaInstance mi) {
            currentItem = item;
            item.setMedia(mi,true,false);
        }

        public ThumbnailItem getCurrentItem() {
            return currentItem;
        }
    }

    /**
     * Builds the adapter's sections by merging imported media with downloads, applying the saved
     * filter, sorting by date and grouping by date label.
     */
    private Vector<FlipFilterAdapter.FlipFilterItem.ItemData> getSubCollections() {

        Vector<MediaInstance> localMedia = ViewPorts.getInstance().getImported();
        Vector<MediaInstance> downloadedMedia = ViewPorts.getInstance().getDownloads();
        for (MediaInstance m : downloadedMedia) {
            if (!localMedia.contains(m) && !m.isMyChannel_) {
                localMedia.add(m);
            }
        }
        // filter...
        Vector<MediaInstance> filteredMedia;
        // Each named filter copies matching items into a new vector; FILTER_ALL uses the merged
        // vector itself, and an unknown id yields an empty list.
        switch (FlipSettings.GetInstance().getCollectionFilter()) {
        case FILTER_FAVORITES: {
            filteredMedia = new Vector<MediaInstance>();
            for (MediaInstance m : localMedia) {
                if (m.favorite_) {
                    filteredMedia.add(m);
                }
            }
            break;
        }
        case FILTER_MOVIES: {
            filteredMedia = new Vector<MediaInstance>();
            for (MediaInstance m : localMedia) {
                if (m.isVideo()) {
                    filteredMedia.add(m);
                }
            }
            break;
        }
        case FILTER_PHOTOS: {
            filteredMedia = new Vector<MediaInstance>();
            for (MediaInstance m : localMedia) {
                if (m.isImage()) {
                    filteredMedia.add(m);
                }
            }
            break;
        }
        case FILTER_ALL:
            filteredMedia = localMedia;
            break;
        default: {
            Logger.w("Using unspecified collection filter.");
            filteredMedia = new Vector<MediaInstance>();
        }
        }
        // Sorting comes first because createSubCollections merges only adjacent items that share a
        // date label.
        localMedia = MediaFileUtils.getDateSortedMedia(filteredMedia);
        return createSubCollections(localMedia);
    }

    private Vector<FlipFilterAdapter.FlipFilterItem.ItemData> createSubCollections(
            Vector<MediaInstance> localMedia) {
        Vector<FlipFilterAdapter.FlipFilterItem.ItemData> subCollections = new Vector<FlipFilterAdapter.FlipFilterItem.ItemData>();
        // One section: its title is the date-group label and its media vector is filled in sorted
        // order.
        class CollItemData implements FlipFilterAdapter.FlipFilterItem.ItemData {
            String title_;

            Vector<MediaInstance> media_;

            CollItemData(String title) {
                title_ = title;
                media_ = new Vector<MediaInstance>();
            }

            @Override
            public String getTitle() {
                return title_;
            }

            @Override
            public Vector<MediaInstance> getMedia() {
                return media_;
            }
        }

        // create a collection...
        CollItemData collection = null;
        // Consecutive items with the same label join the open section, and a new label closes it.
        // Labels A, A, B, A give three sections: A with 2 items, B with 1, and A with 1. Empty
        // input returns an empty vector.
        for (MediaInstance mi : localMedia) {
            String date = MediaFileUtils.GetMediaDateGroup(this, mi.created_, true);

            if (collection == null) {
                collection = new CollItemData(date);
            } else if (!collection.getTitle().equals(date)) {
                subCollections.add(collection);
                collection = new CollItemData(date);
            }
            collection.getMedia().add(mi);
        }
        // The last open section is never closed inside the loop, so it is added here.
        if (collection != null) {
            subCollections.add(collection);
        }
        return subCollections;
    }

    /**
     * Read when playback starts, so photo playback gets the photo mode and the photos filter id.
     */
    private boolean isPhotoFilter() {
        return (FlipSettings.GetInstance().getCollectionFilter() == FILTER_PHOTOS);
    }

}
