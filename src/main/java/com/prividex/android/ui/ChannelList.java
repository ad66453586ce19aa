/*
 * Lists channels from the shared view-port table, filtered to either received or sent channels,
 * and shows each one as a row of media thumbnails through a filter adapter. getChannels walks the
 * view ports, senders, domains and frames, keeps each frame that has media or is the user's own
 * channel, drops duplicates by sender email and title, and sorts the result. In the sent view each
 * row fetches its recipient list in the background and shows a count and an edit button. A
 * thumbnail context menu offers share, favorite and download actions, which are mapped to menu ids
 * by enum ordinal.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.android.widgets.FlipMenuItem;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.GetRecipientsTask;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.Domain;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.soap.Sender;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChannelList extends FlipFilterActivity
{
	/**
	 * Filter values stored in FlipSettings as the channel filter; 0 shows received channels and 1
	 * shows sent ones.
	 */
	private static final int FILTER_RECEIVED = 0;
	private static final int FILTER_SENT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.initializeLayout(R.layout.channel_list, getIntent());

		// With no authorized account, the empty-list text becomes the email-verification prompt
		// instead of the default.
		if (MiscUtils.getFirstAuthorizedAccount() == null)
		{
			TextView textView = (TextView)findViewById(R.id.EmptyText);
			textView.setText(getString(R.string.verify_email_text));
		}
        refresh();
    }
	
	@Override
	public void onPrepareContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{	
		super.onPrepareContextMenu(menu, v, menuInfo);
		// The menu is built only outside checkbox mode and only for a thumbnail; SHARE is left out
		// when the media cannot be shared by email.
		if (!getThumbCheckManager().inCheckMode() && menuInfo instanceof ThumbnailItem.MyContextMenuInfo)
        {
			ThumbnailItem ti = ((ThumbnailItem.MyContextMenuInfo)menuInfo).targetView;
			MediaInstance media = ti.media_;
			
			menu.setHeaderTitle(media.title_);
			ThumbnailMenuItems[] values = ThumbnailMenuItems.values();
			for (FlipMenuItem fmi: values)
			{
				if (media.canShareByEmail_
						|| !fmi.equals(ThumbnailMenuItems.SHARE))
				{
					fmi.setup(menu, ti);
				}
			}
        }
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	boolean status;
    	ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
    	if (menuInfo instanceof ThumbnailItem.MyContextMenuInfo)
    	{
			ThumbnailItem ti = ((ThumbnailItem.MyContextMenuInfo)menuInfo).targetView;
			// The item id was set to the ordinal in setup, so values()[id] gives back the entry
			// that added it.
			ThumbnailMenuItems fmi = ThumbnailMenuItems.values()[item.getItemId()];
			fmi.runItem(item, ti);
    		status = true;
    	}
    	else
    	{
    		status = super.onContextItemSelected(item);
    	}
    	return status;
    }
    
    @Override
    protected String getCurrentTitle()
    {
    	return getString(R.string.main_menu_channels);
    }
    
    @Override
    protected int getCurrentFilter()
    {
    	return FlipSettings.GetInstance().getChannelFilter();
    }
    
    /**
     * Saves the filter at once, so the chosen view is kept for the next launch.
     */
    @Override
    protected void storeCurrentFilter(int filter)
    {
    	FlipSettings.GetInstance().setChannelFilter(filter);
    	FlipSettings.GetInstance().saveSettings();
    }
    
	@Override 
	protected FlipFilterAdapter<FrameData> createAdapter()
	{
		// The channel list is built once, when the adapter is created, using the filter that is
		// current at that moment.
		return new FlipFilterAdapter<FrameData>(this, getChannels())
		{
			protected int getItemLayoutID()
			{
				int layoutID;
				// The row layout follows the filter each time it is asked for, so sent rows get
				// the layout with the recipient count and edit button.
				if (getCurrentFilter() == FILTER_SENT)
				{
				    layoutID = R.layout.channel_child_list_cell_sent;
				}
				else
				{
					layoutID = R.layout.channel_child_list_cell;
				}
				return layoutID;
			}
		};
	}
	
	// context menu entries for a thumbnail; the menu item id is the ordinal
	private enum ThumbnailMenuItems implements FlipMenuItem
	{
		SHARE
		{
			public void runItem(MenuItem item, View view)
			{
				ChannelList cl = (ChannelList)view.getContext();
				ThumbnailItem ti = (ThumbnailItem)view;
				// Sharing goes ahead only if checkForSharing approves; the share target screen
				// then gets this single media item as a one-element vector, with request code 1.
				if (ShareUtils.checkForSharing(cl, 3, 4))
				{
		        	Intent intent = new Intent(cl,  ShareTargetsList.class);
		        	IntentUtils.setIntentMedia(intent, IntentUtils.vectorize(ti.media_));
		        	ShareUtils.setSharingFlags(intent, cl);
		        	cl.startActivityForResult(intent, 1);
				}
			}
			
			public void setup(Menu menu, View view)
			{
				menu.add(0, ordinal(), 0, R.string.channel_item_menu_share).setIcon(android.R.drawable.ic_menu_share);
			}
		},
		FAVORITE
		{
			public void runItem(MenuItem item, View view)
			{
				ThumbnailItem ti = (ThumbnailItem)view;
				MediaFileUtils.toggleFavorite(ti.getContext(), ti.media_);
				// Redraws the thumbnail so the new favorite state shows.
				ti.setMedia(ti.media_, true, true);
			}
			
			public void setup(Menu menu, View view)
			{
				ThumbnailItem ti = (ThumbnailItem)view;
				if (ti.media_.favorite_)
				{
					// The label and icon follow the current favorite flag, so the entry always
					// offers the opposite state.
					menu.add(0, ordinal(), 0, R.string.channel_item_menu_unfavorite).setIcon(R.drawable.details_fav_on_normal);
				}
				else
				{
					menu.add(0, ordinal(), 0, R.string.channel_item_menu_favorite).setIcon(R.drawable.details_fav_off_normal);
				}
			}
		},
		DOWNLOAD
    	{
    		public void runItem(MenuItem item, View view)
    		{
    			ThumbnailItem ti = (ThumbnailItem)view;
    			// Only DOWNLOAD_OFF starts a download; every other state does nothing, matching
    			// setup, which adds the entry only in that state.
    			switch (MediaFileUtils.getDownloadState(ti.media_))
    			{
    				case DOWNLOAD_OFF:
    					MediaFileUtils.startDownload(ti.getContext(), ti.media_);
    				default:
    					break;
    			}
    		}
    		
			public void setup(Menu menu, View view)
			{
				ThumbnailItem ti = (ThumbnailItem)view;
    			switch (MediaFileUtils.getDownloadState(ti.media_))
    			{
    				case DOWNLOAD_OFF:
    					menu.add(0, ordinal(), 0, R.string.channel_item_menu_download_start).setIcon(R.drawable.details_download_off_normal);
    				default:
    					break;
    			}
			}
    	};
	}
	
	/**
	 * One channel row. Its recipients are cached per item view for the frame it shows, so the
	 * GetRecipientsTask runs only once per frame bound to the view.
	 */
	public static class ChildChannelItem extends FlipFilterAdapter.FlipFilterItem<FrameData> implements FlipShareTask.ITaskListener
	{
	    /**
	     * Recipient emails for recipientsFrame; null until the task for that frame has returned.
	     */
	    ArrayList<String> recipients = null;
	    /**
	     * Volatile because onSuccess reads it on the task's thread while initContent writes it on
	     * the UI thread.
	     */
	    volatile Frame recipientsFrame = null;
	    TextView recipientCount = null;

		public ChildChannelItem(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		@Override
		protected void initContent(ThumbnailCheckManager thumbCheckManager, View.OnClickListener clickListener)
		{
			super.initContent(thumbCheckManager, clickListener);
			// The whole row is disabled when there is no network.
			boolean isNetworkAvailable = MiscUtils.hasActiveNetwork(getContext());
			setEnabled(isNetworkAvailable);

			Frame frame = getData().frame_;

			// 1 is the value of FILTER_SENT, so this branch handles sent channels.
			if ( FlipSettings.GetInstance().getChannelFilter() == 1 )
            {
				ImageView channelEdit = (ImageView)findViewById(R.id.ChannelEdit);
				channelEdit.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Until the recipients have loaded, a tap on the edit icon does nothing.
						if ( recipients != null )
						{
							Intent intent = new Intent(getContext(), GroupEdit.class);
							intent.putExtra(GroupEdit.PARAM_GROUP_ID, getData().frame_.frameId_);
							intent.putExtra(GroupEdit.PARAM_GROUP_NAME, getData().frame_.name_);
							intent.putExtra(GroupEdit.PARAM_EDIT, Boolean.TRUE);
							intent.putExtra(GroupEdit.PARAM_ORIG_RECIPIENTS, recipients);
						    getContext().startActivity(intent);
						}
					}
				});

				recipientCount = (TextView)findViewById(R.id.ChannelRecipientCount);
				recipientCount.setText("");

				// Compared by identity: when a reused view is bound to a different frame, the
				// cached recipients are dropped.
				if ( recipientsFrame != frame )
				{
					recipients = null;
					recipientsFrame = frame;
				}

				if ( recipients == null )
				{
					try
					{
						// The item itself is the listener and the frame is the taskId. onSuccess
						// fills recipients on the task's thread and then posts the label update
						// to the UI thread.
						new GetRecipientsTask(frame.authorizationToken_, frame.frameId_, this, frame);
					}
					catch (FlipException e)
					{
						Logger.e("cannot start GetRecipientsTask", e);
					}
				}
				else
				{
					setRecipientCount();
				}
            }
            else
            {
            	// Received rows show the count of new items only when it is positive; otherwise
            	// the label is hidden.
            	int newItems = MediaFileUtils.getNewCount(frame);
            	if (newItems > 0)
            	{
            		String newCountStr = getResources().getString(R.string.channel_new_count_format);
            		newCountStr = MessageFormat.format(newCountStr, new Integer(newItems));
            		TextView newCount = (TextView)findViewById(R.id.ChannelNewItemCount);
            		newCount.setText(newCountStr);
            		newCount.setVisibility(View.VISIBLE);
            	}
            	else
            	{
					((TextView)findViewById(R.id.ChannelNewItemCount)).setVisibility(View.GONE);
            	}

            	TextView channelUser = (TextView)findViewById(R.id.ChannelSenderRecipientText);
            	if (frame.sent_)
            	{
            		channelUser.setVisibility(View.GONE);
            	}
            	else
            	{
            		// A blank sender name, even one made only of spaces, falls back to the sender
            		// email.
            		String sender = frame.senderName_.trim(); 
            	    if (sender.length() == 0)
            	    {
            	    	sender = frame.senderEmail_;
            	    }
	            	channelUser.setText(sender);
	            	channelUser.setVisibility(View.VISIBLE);
            	}
            }
        }

		void setRecipientCount()
		{
			if ( recipients != null )
			{
				String recipientTemplate;
				// Exactly one recipient uses the singular template; any other size, 0 included,
				// uses the plural, e.g. 3 gives channel_recipients with {0} = 3.
				if ( recipients.size() == 1 )
				{
					recipientTemplate = getResources().getString(R.string.channel_recipient);
				}
				else
				{
					recipientTemplate = getResources().getString(R.string.channel_recipients);
				}
				String recipient = MessageFormat.format(recipientTemplate, recipients.size());
				recipientCount.setText(recipient);
			}
		}

		@Override
		protected int getItemRowLayoutID()
		{
			return R.layout.channel_image_row;
		}
		
		@Override
		protected void initializeItem(ThumbnailItem thumb, MediaInstance media)
		{
			// Thumbnails can be checked only if the frame allows email sharing, and are enabled
			// when the file is local or a network is up.
			thumb.setCheckable(getData().frame_.canShareByEmail());
			thumb.setMedia(media, true, true);
			thumb.setEnabled(media.localFile_ || MiscUtils.hasActiveNetwork(getContext()));
		}

		/* (non-Javadoc)
		 * @see com.prividex.common.flipshare.FlipShareTask.ITaskListener#onFailure(java.lang.Object, com.prividex.common.utils.FlipException)
		 */
		@Override
		public void onFailure(Object taskId, FlipException exception)
		{
			Logger.e("failed to get recipient list", exception);
		}

		/* (non-Javadoc)
		 * @see com.prividex.common.flipshare.FlipShareTask.ITaskListener#onSuccess(java.lang.Object, java.lang.Object)
		 */
		@Override
		public void onSuccess(Object taskId, Object obj)
		{
			ArrayList<String> loaded = new ArrayList<String>();
			for (Object recip: (Vector<?>)obj)
			{
				loaded.add((String)recip);
			}
			// A result for a frame that is no longer bound to this view is thrown away, so a
			// recycled row never shows another channel's count.
			if ( taskId != recipientsFrame )
			{
				return;
			}
			recipients = loaded;

			Runnable setRecipients = new Runnable()
			{
				@Override
				public void run()
				{
					setRecipientCount();
				}
			};
			
			// The context must be an Activity, so the label update runs on its UI thread.
			Activity activity = (Activity)getContext();
			activity.runOnUiThread(setRecipients);
		}
	}
	
	public static class FrameData implements FlipFilterAdapter.FlipFilterItem.ItemData
	{
		private Frame frame_;
		
		public FrameData(Frame frame)
		{
			frame_ = frame;
		}

		public String getTitle()
		{
			return frame_.name_;
		}
		
		public Vector<MediaInstance> getMedia()
		{
			return frame_.media_;
		}
		
		public String getSenderName()
		{
			return frame_.senderName_;
		}

		public String getSenderEmail()
		{
			return frame_.senderEmail_;
		}

		public Frame getFrame()
		{
			return frame_;
		}

		/**
		 * Two channels are equal when the sender email and the title both match, ignoring case;
		 * getChannels relies on this to drop duplicates.
		 */
		@Override
		public boolean equals(Object obj)
		{
			boolean equal;
			if (obj == null)
			{
				equal = false;
			}
			else if (!(obj instanceof FrameData))
			{
				equal = false;
			}
			else
			{
				FrameData other = (FrameData)obj;
				equal = (getSenderEmail().equalsIgnoreCase(other.getSenderEmail())
						 && getTitle().equalsIgnoreCase(other.getTitle()));
			}
			return equal;
		}

		@Override
		public int hashCode()
		{
			return (getSenderEmail() + getTitle()).hashCode();
		}
	}
	
	/**
	 * Sorts channels by sender name, then sender email, then title, all ignoring case, so "bob"
	 * with title "Zoo" comes before "Bob" with title "ant" only if their emails differ in that
	 * order.
	 */
	private class FrameComparer implements Comparator
	{
		@Override
		public int compare(Object object1, Object object2)
		{
			FrameData sender1 = (FrameData)object1;
			FrameData sender2 = (FrameData)object2;

			int result;
			result = sender1.getSenderName().compareToIgnoreCase(sender2.getSenderName());
			if (result == 0)
			{
				result = sender1.getSenderEmail().compareToIgnoreCase(sender2.getSenderEmail());
				if (result == 0)
				{
					result = sender1.getTitle().compareToIgnoreCase(sender2.getTitle());
				}
			}
			return result;
		}
	}
	
	private Vector<FrameData> getChannels()
	{
        Vector<FrameData> frames = new Vector<FrameData>();
        Hashtable viewPorts = ViewPorts.getInstance().getViewPorts();
        
        // The table is locked while it is walked, so its entries cannot change during the
        // enumeration.
        synchronized (viewPorts) 
        {
        	Enumeration keys = viewPorts.keys();
        	while (keys.hasMoreElements()) 
        	{
        		String key = (String)keys.nextElement();
        		ViewPort vp = (ViewPort)viewPorts.get(key);
        		boolean sent;
        		
        		// The filter is read again for each view port, and it also switches the list's
        		// context menu on for sent channels and off for received ones.
        		int currentFilter = getCurrentFilter();

        		if (currentFilter == FILTER_RECEIVED)
        		{
        			sent = false;
        			unregisterForContextMenu(getListView());
        		}
        		else if (currentFilter == FILTER_SENT)
        		{
        			sent = true;
        			registerForContextMenu(getListView());
        		}
        		else
        		{
        			Logger.i("bad filter value for ChannelList");
        			// An unknown filter value returns what has been gathered so far, without
        			// sorting it.
        			return frames;
        		}
        		
        		Vector senders;
        		if (sent)
        		{
    				senders = vp.senders_;
        		}
        		else
        		{
    				senders = vp.received_;
        		}
        		
       	        Logger.i("building received channels");
       	        // Each level checks its vector for null, so a sender with no domains or a domain
       	        // with no frames adds nothing.
       	        for (int count=0; senders != null && count < senders.size(); count++)
       	        {
    				Sender sender  = (Sender)senders.elementAt(count);
    				for (int count1=0; sender.domains_ != null && count1 < sender.domains_.size(); count1++)
    				{
    					Domain domain = (Domain)sender.domains_.elementAt(count1);
    					for (int count2=0; domain.frames_ != null && count2 < domain.frames_.size(); count2++)
    					{
    						Frame frame = (Frame)domain.frames_.elementAt(count2);
    						// Frames without media are kept only if they are the user's own
    						// channel.
    						if ( !frame.media_.isEmpty() || frame.isMyChannel())
    						{
        						FrameData current = new FrameData(frame);
        						// indexOf uses FrameData.equals, so the first frame with a given
        						// sender email and title is kept and later matches are skipped.
        						int index = frames.indexOf(current);
        						if (index == -1)
        						{
        							frames.add(current);
        						}
    						}
    					}
    				}
                }
            }
        }
        
        Collections.sort(frames, new FrameComparer());
        return frames;
    }
}
