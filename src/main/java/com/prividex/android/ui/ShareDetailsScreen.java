/*
 * Base activity for the share-details screens: it lists the media to share in a gallery and runs
 * the common sharing bar, leaving the target-specific layout and actions to subclasses. onCreate
 * reads the media from the launching intent, builds one MediaInfo per item, and asks the subclass
 * for its layout through setScreenLayout. Only then does it wire the sharing bar, because the
 * bar's views are looked up in that layout. mediaToShare_ and mediaInfo are kept in step, and
 * removing an item from the gallery removes it from both. The share button calls startSharing,
 * which subclasses extend after calling this version.
 */
package com.prividex.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.android.utils.FileAccessProvider;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.usage.UsageTracker;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/* This template is used as a super class for the share details screens */

public abstract class ShareDetailsScreen extends FlipActivity implements View.OnClickListener
{
    /**
     * Items being shared, taken from the intent; the gallery adapter reads this vector directly,
     * so changes show after notifyDataSetChanged.
     */
    protected Vector<MediaInstance> mediaToShare_;
    /**
     * Gallery cell tapped last, whose close mark and movie frame are hidden when another cell is
     * tapped.
     */
    protected View previouslySelectedGalleryImage;
    /**
     * Title and description per shared item, built by initializeMedia in the same order as
     * mediaToShare_.
     */
    protected ArrayList<MediaInfo> mediaInfo = new ArrayList<MediaInfo>();
    /**
     * Index of the selected gallery item; -1 means none is selected.
     */
    protected int previouslySelectedPosition = -1;

    private Gallery mediaGallery_;

    GalleryAdapter adapter_;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before any content view is set, which is why it
        // comes before setScreenLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //get the media to share
        mediaToShare_ = IntentUtils.getIntentMedia(getIntent());

        //set all the media attributes
        initializeMedia();

        //set screen layout
        setScreenLayout();

        //set all non-specific parts on the sharing bar
        initializeSharingBar();
    }

    protected void initializeMedia()
    {
        for (int i = 0; i < mediaToShare_.size(); i++)
        {
            MediaInfo info = new MediaInfo();
            info.setMedia(mediaToShare_.get(i));
            mediaInfo.add(info);
        }
    }

    protected MediaInfo getMediaInfo(int position)
    {
        // Returns null for a negative or too large position instead of throwing; with three items,
        // -1 and 3 both give null and 2 gives the last item.
        return (position < 0) ? null : (position < mediaInfo.size() ? mediaInfo.get(position) : null);
    }

    /**
     * Finds the info whose media has the same mediaInstanceId_, ignoring case; returns null when
     * none matches.
     */
    protected MediaInfo getMediaInfo(MediaInstance media)
    {
        MediaInfo retVal = null; 

        for(int i = 0; i < mediaInfo.size(); i ++)
        {
            retVal = mediaInfo.get(i);

            if(media.mediaInstanceId_.equalsIgnoreCase(retVal.media.mediaInstanceId_))
            {
                return retVal;
            }
        }
        return null;
    }

    protected void setDescriptionDefaultText(TextView descriptionView)
    {
        // With no media, the description view is left unchanged.
        if (mediaToShare_.size() > 0)
        {
            MediaInstance media = mediaToShare_.get(0);
            descriptionView.setText(getString(R.string.share_email_message_default_video));
        }
    }

    /**
     * Editable title and description kept for one shared item alongside its MediaInstance.
     */
    class MediaInfo
    {
        protected String title;
        protected String description;
        protected MediaInstance media;
       
        MediaInfo()
        {
        }
        MediaInfo(String title, String descr)
        {
            this.title = title;
            this.description = descr;
        }

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public String getDescription()
		{
			return description;
		}

		public void setDescription(String description)
		{
			this.description = description;
		}

		public MediaInstance getMedia()
		{
			return media;
		}

		public void setMedia(MediaInstance media)
		{
			this.media = media;
		}
    }
    /*
     * Layout initialization 
     */
    private void initializeSharingBar()
    {
        //cancel button
        Button cancelButton = (Button) findViewById(R.id.SharingCancel);
        cancelButton.setText(R.string.sharing_bar_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A cancel from the sharing bar has its own result code, separate from
                // RESULT_CANCELED.
                setResult(ShareUtils.RESULT_SHARING_CANCELLED);
                ShareDetailsScreen.this.finish();
            }
        });

        // share title
        TextView shareTitleTV = (TextView) findViewById(R.id.ShareBarTitle);
        shareTitleTV.setText(R.string.sharing_bar_share);

        // hide all not necessary items
        findViewById(R.id.SharingIconButton).setVisibility(View.GONE);
        // Only the SharingAction button starts the share, and its label comes from the subclass's
        // getTargetVerb.
        findViewById(R.id.SharingButton).setVisibility(View.GONE);
        Button shareButton = (Button) findViewById(R.id.SharingAction);
        shareButton.setText(getTargetVerb());
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                startSharing();
            }
        });

        // set shared target
        setSharingTarget();

        // set video item
        setSharingItems();
    }

    /**
     * Shows the subclass's target name and icon, and routes taps on the optional add button to
     * onTargetAddButtonClick; layouts without that button get no handler.
     */
    private void setSharingTarget()
    {
        TextView targetName = (TextView) findViewById(R.id.SharingTargetName);
        targetName.setText(getTargetName());

        ImageView targetIcon = (ImageView) findViewById(R.id.SharingTargetIcon);
        targetIcon.setImageResource(getTargetIcon());

        ImageView addButton = (ImageView) findViewById(R.id.SharingTargetIconAdd);
        if (addButton != null)
        {
            addButton.setOnClickListener(new View.OnClickListener()
            {
                
                public void onClick(View view)
                {
                    onTargetAddButtonClick();
                }
            });
        }
    }

    private void setSharingItems()
    {
        mediaGallery_ = (Gallery) findViewById(R.id.ShareMediaGallery);

        mediaGallery_.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {          
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if (v != null)
                {
                    // Clears the selection marks on the cell tapped before, then marks the new
                    // one.
                    if (previouslySelectedGalleryImage != null)
                    {
                        ImageView closeView = (ImageView) previouslySelectedGalleryImage.findViewById(R.id.ThumbnailCloseMark);
                        closeView.setVisibility(View.GONE);

                        ImageView movieFrameView = (ImageView) previouslySelectedGalleryImage.findViewById(R.id.MovieThumbnailFrame);
                        if (movieFrameView != null)
                            movieFrameView.setVisibility(View.GONE);
                    }

                    ImageView closeView = (ImageView) v.findViewById(R.id.ThumbnailCloseMark);
                    // The close mark is shown only while the gallery has more than one child, so a
                    // lone item offers no remove control.
                    if (closeView != null && mediaGallery_.getChildCount() > 1 )
                        closeView.setVisibility(View.VISIBLE);

                    ImageView movieFrameView = (ImageView) v.findViewById(R.id.MovieThumbnailFrame);
                    if (movieFrameView != null)
                        movieFrameView.setVisibility(View.VISIBLE);

                    previouslySelectedGalleryImage = v;

                    // The subclass hook runs before previouslySelectedPosition is updated, so
                    // onClick can still read the position of the earlier selection.
                    ShareDetailsScreen.this.onClick(v);
                    ShareDetailsScreen.this.previouslySelectedPosition = position;
                }
            }
        });

        // setSharingItems is called again after a removal, so a fresh adapter and listener replace
        // the old ones and the count text is redone.
        adapter_ = new GalleryAdapter();  
        mediaGallery_.setAdapter(adapter_);

        String template = getResources().getString(R.string.share_items_format);
        // The template's first argument receives the number of items, e.g. 3 when three items are
        // shared.
        String text = MessageFormat.format(template, mediaToShare_.size());
        TextView itemCount = (TextView) findViewById(R.id.ShareMediaItemCount);
        itemCount.setText(text);
    }

    /**
     * Gallery adapter
     */
    class GalleryAdapter extends BaseAdapter
    {

        public GalleryAdapter()
        {
        }

        private final ThumbnailItem.OnCloseListener onThumbnailCloseListener_ = new ThumbnailItem.OnCloseListener()
        {           
        	public void onClose(AdapterView<?> parent, ThumbnailItem v)
            {
                // The last remaining item cannot be removed; the user gets a toast instead.
                if (mediaToShare_.size() > 1)
                {
                    removeMedia(v.media_);
                    GalleryAdapter.this.notifyDataSetChanged();
                    // Rebuilds the gallery and count text so they match the shortened list.
                    setSharingItems();
                }
                else
                {
                    Toast.makeText(ShareDetailsScreen.this, R.string.sharing_media_required, Toast.LENGTH_SHORT).show();
                }
            }
        };

       
        public int getCount()
        {
            return mediaToShare_.size();
        }

       
        public Object getItem(int position)
        {
            return mediaToShare_.elementAt(position);
        }

       
        public long getItemId(int position)
        {
            return position;
        }

       
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused; a new thumbnail view is inflated only when none is
            // offered.
            ThumbnailItem i = (ThumbnailItem) convertView;
            if (i == null)
            {
                LayoutInflater inf = getLayoutInflater();
                i = (ThumbnailItem) inf.inflate(R.layout.thumbnail_item120x120, null);
            }
            // The tag records the position this view now shows, since a recycled view may have
            // shown another one.
            i.setTag(Integer.valueOf(position));
            i.setOnCloseListener(onThumbnailCloseListener_);

            MediaInstance media = (MediaInstance) getItem(position);

            i.setMedia(media);
            i.setLayoutParams(new Gallery.LayoutParams(120, 120));
            i.setFavorite(media.isFavorite());

            // Loads the thumbnail bitmap at once, before the view is returned.
            i.loadBitmapNow();
            return i;
        }
    }

    /**
     * Subclasses inflate and wire their own layout here; onCreate calls it before the sharing bar
     * is set up.
     */
    protected abstract void setScreenLayout();

    /**
     * Text shown as the sharing target in the SharingTargetName view.
     */
    protected abstract String getTargetName();

    protected abstract String getTargetVerb();

    protected abstract int getTargetIcon();

    /**
     * Partner identifier recorded with each sharing in the usage tracker.
     */
    protected abstract String getSharingPartner();

    /**
     * Records one sharing per item with its file length, then hides the soft keyboard; subclasses
     * call this first and then do the actual sending.
     */
    protected void startSharing()
    {
        UsageTracker usageTracker = AndroidUsageTracker.getInstance();

        String partner = getSharingPartner();
        for (MediaInstance media : mediaToShare_)
        {
            try
            {
                // The size is the length of the item's local file.
                int size = new FileAccessProvider().getLength(media.localUrl_);
                usageTracker.registerSharing(partner, new Date(), size, true);
            }
            catch (IOException ioex)
            {
                // sharing is not registered when the size can't be read
            }
        }
        // The gallery's window token selects the window whose keyboard is hidden; flag 0 sets no
        // hide condition.
        InputMethodManager inputManager_ = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        //close soft keyboard
        inputManager_.hideSoftInputFromWindow(mediaGallery_.getApplicationWindowToken(), 0);
    }

    /**
     * Description field text with surrounding whitespace removed.
     */
    protected String getDescription()
    {
        TextView descriptionText = (TextView) findViewById(R.id.ShareDescriptionField);
        String descr = descriptionText.getText().toString();
        return descr.trim();
    }

    /**
     * A null message hides the status line; otherwise the line is shown in the error or normal
     * colour with the given text.
     */
    protected void setStatusMessage(boolean error, String message)
    {
        TextView statusView = (TextView) findViewById(R.id.ShareStatusMessageField);
        if (message == null)
            statusView.setVisibility(View.GONE);
        else
        {
            int colorId = error ? R.color.status_error_color : R.color.status_normal_color;
            statusView.setTextColor(this.getResources().getColor(colorId));
            statusView.setText(message);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables or disables the share action button; isSharingEnabled reads the same state back.
     */
    protected void setShareEnabled(boolean enabled)
    {
        findViewById(R.id.SharingAction).setEnabled(enabled);
    }

    protected boolean isSharingEnabled()
    {
        return findViewById(R.id.SharingAction).isEnabled();
    }

    /**
     * Called for each gallery tap; does nothing unless a subclass overrides it.
     */
    public void onClick(View v)
    {
    }

    /**
     * Called by the target add button; does nothing unless overridden.
     */
    protected void onTargetAddButtonClick()
    {

    }
    /**
     * remove the media from the collection
     * @param media the media to remove
     */
    protected int removeMedia(MediaInstance media)
    {    	
    	// Removes the item at the index found in mediaToShare_ and drops the matching MediaInfo,
    	// so both lists stay aligned; returns the former index.
    	int pos = mediaToShare_.indexOf(media);
    	Logger.i("removing media " + media.mediaInstanceId_ + " at pos " + pos);
    	mediaToShare_.remove(pos);
    	MediaInfo mediaInfo = getMediaInfo(media);
    	if(mediaInfo != null)
    	{
    		this.mediaInfo.remove(mediaInfo);
    	}
    		
    	return pos;
    }
}
