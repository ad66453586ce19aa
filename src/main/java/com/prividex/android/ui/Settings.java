/*
 * Builds the settings screen from four sections of rows, each row an ItemInfo whose setup fills
 * its status text (account count, login state, group count) and whose onClick opens a sub-screen
 * or starts a logon. The group count starts from ShareData and is refreshed by SettingsGetGroups,
 * a GetGroupsTask started in onCreate and again when the channel list returns OK; its completion
 * updates the channels row. onResume rebuilds the static frames array from every ViewPort's
 * senders, domains and frames, dropping empty channels that are not ours and duplicates, sorted by
 * sender and title, then creates the four sections.
 */
package com.prividex.android.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.widgets.SettingsExpandableItem;
import com.prividex.android.widgets.SettingsItem;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.Domain;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.soap.Sender;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.twitter.TwitterSession;
import com.prividex.common.youtube.YouTubeSession;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Settings extends FlipSettingsActivity {

    /**
     * Request code for the channel list screen; only an OK result under this code reloads the
     * group count.
     */
    static int GROUP_LISTINGS = 1;

    /**
     * Request code passed to the Facebook logon so that its result refreshes the rows on return.
     */
    private static final int START_FACEBOOK = 1;

    // List of accounts
    private static final FlipSettingsActivity.ItemInfo ACCOUNTS[] = {
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_050_n_icon_flip_settings, R.string.settings_flip_account_flipshare, ItemType.EXPANDABLE) {
            // Shows the number of FlipShare accounts as the row's status text.
            public void setup(SettingsItem si) {
                super.setup(si);
                SettingsExpandableItem sei = (SettingsExpandableItem)si;
                int count = FlipSettings.GetInstance().getAccountCount();
                sei.setData(Integer.toString(count));
            }
            public void onClick(View v) {
                // The rows are static and have no outer instance, so they reach the activity
                // through the view's context, which must be the Settings activity for the cast to
                // succeed.
                Settings settings = (Settings)v.getContext();
                settings.startActivity(new Intent(settings, AccountList.class));
            }
        },
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_032_n_icon_facebook_settings, R.string.settings_flip_account_facebook, ItemType.EXPANDABLE) {
            public void setup(SettingsItem si) {
                super.setup(si);
                SettingsExpandableItem sei = (SettingsExpandableItem)si;
                FacebookSession session = FlipSettings.GetInstance().getFacebookSession();
                // The session counts as logged in only for this permission list; onClick repeats
                // the same test, so the label and the action agree.
                if (session != null && session.isLogged("share_item,video_upload,photo_upload,publish_stream"))
                {
                    sei.setData(R.string.settings_flip_logged_in);
                } else {
                    sei.setData(R.string.settings_flip_logged_out);
                }
            }
            public void onClick(View v) {
                Settings settings = (Settings)v.getContext();
                FacebookSession session = FlipSettings.GetInstance().getFacebookSession();
                if (session != null && session.isLogged("share_item,video_upload,photo_upload,publish_stream"))
                {
                    settings.startActivity(new Intent(settings, FacebookSettings.class));
                } else {
                    // Without a session logged in for those permissions, the row starts the
                    // Facebook logon instead of the settings screen.
                    MediaFileUtils.logonFacebook(settings, START_FACEBOOK);
                }
            }
        },
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_033_n_icon_twitter_settings, R.string.settings_flip_account_twitter, ItemType.EXPANDABLE) {
            public void setup(SettingsItem si) {
                super.setup(si);
                SettingsExpandableItem sei = (SettingsExpandableItem)si;
                TwitterSession session = FlipSettings.GetInstance().getTwitterSession();
                if (session != null && session.isLogged()) {
                    sei.setData(R.string.settings_flip_logged_in);
                } else {
                    sei.setData(R.string.settings_flip_logged_out);
                }
            }
            public void onClick(View v) {
                Settings settings = (Settings)v.getContext();
                TwitterSession session = FlipSettings.GetInstance().getTwitterSession();
                if (session != null && session.isLogged()) {
                    settings.startActivity(new Intent(settings, TwitterSettings.class));
                } else {
                    // Request code 0 is not handled in onActivityResult; the row's status is
                    // rebuilt when onResume runs createSection again.
                    MediaFileUtils.logonTwitter(settings, 0);
                }
            }
        },
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_034_n_icon_youtube_settings, R.string.settings_flip_account_youtube, ItemType.EXPANDABLE) {
            public void setup(SettingsItem si) {
                super.setup(si);
                SettingsExpandableItem sei = (SettingsExpandableItem)si;
                YouTubeSession session = FlipSettings.GetInstance().getYouTubeSession();
                if (session != null && session.isLogged()) {
                    sei.setData(R.string.settings_flip_logged_in);
                } else {
                    sei.setData(R.string.settings_flip_logged_out);
                }
            }
            public void onClick(View v) {
                Settings settings = (Settings)v.getContext();
                YouTubeSession session = FlipSettings.GetInstance().getYouTubeSession();
                if (session != null && session.isLogged()) {
                    settings.startActivity(new Intent(settings, YouTubeSettings.class));
                } else {
                    MediaFileUtils.logonYouTube(settings, 0);
                }
            }
        },
    };

    // Improvement program
    private static final FlipSettingsActivity.ItemInfo IMPROVEMENT[] = {
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_050_n_icon_flip_settings, R.string.settings_flip_misc_improvement, ItemType.NORMAL) {
            public void onClick(View v) {
                Settings settings = (Settings)v.getContext();
                Intent intent = new Intent(settings, ImprovementProgram.class);
                settings.startActivity(intent);
            }
        },
    };

    // Miscellaneous
    private static final FlipSettingsActivity.ItemInfo MISCELLANEOUS[] = {
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_052_n_icon_help_settings, R.string.settings_flip_misc_help, ItemType.NORMAL) {
            public void onClick(View v) {
                Settings settings = (Settings)v.getContext();
                Resources res = settings.getResources();
                Intent intent = new Intent(settings, WebInfoView.class);
                intent.putExtra("header", res.getString(R.string.WebPage_Help_Title));
                // The help screen gets its title and page address from string resources, passed
                // under the "header" and "url" extras.
                intent.putExtra("url", res.getString(R.string.WebPage_Help));
                settings.startActivity(intent);
            }
        },
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_050_n_icon_flip_settings, R.string.settings_flip_misc_about, ItemType.NORMAL) {
            public void onClick(View v) {
                Settings settings = (Settings)v.getContext();
                settings.startActivity(new Intent(settings, AboutList.class));
            }
        },
    };

    // List of channels
    protected int numGroups = 0;
    /**
     * Unlike the other arrays this is an instance field, because its row reads numGroups and shows
     * a Toast through Settings.this.
     */
    private FlipSettingsActivity.ItemInfo CHANNELS[] = {
        new FlipSettingsActivity.ItemInfo(R.drawable.g935_031_n_icon_groups_settings, R.string.settings_flip_channels, ItemType.EXPANDABLE) {
            public void setup(SettingsItem si) {
                super.setup(si);
                SettingsExpandableItem sei = (SettingsExpandableItem)si;
                sei.setData(Integer.toString(numGroups));
                // With no groups the chevron is hidden and onClick only shows a toast, so the row
                // does not look as if it opens a list.
                if (numGroups == 0){
                    ImageView chevron = (ImageView)sei.findViewById(R.id.Chevron);
                    chevron.setVisibility(ImageView.GONE);
                }
                else {
                    ImageView chevron = (ImageView)sei.findViewById(R.id.Chevron);
                    chevron.setVisibility(ImageView.VISIBLE);
                }
            }
            public void onClick(View v) {
                if (numGroups == 0) {
                    Toast.makeText(Settings.this, getString(R.string.settings_no_groups),Toast.LENGTH_SHORT).show();
                }
                else {
                    Settings settings = (Settings)v.getContext();
                    settings.startActivityForResult(new Intent(settings, ChannelListSettings.class), GROUP_LISTINGS);
                }
            }
        },
    };

    /**
     * Rebuilt on every onResume, one entry per distinct channel, in sorted order.
     */
    static private Frame[] frames;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // Starts with the count cached in ShareData so the row has a value before the background
        // task completes.
        numGroups = ShareData.Instance().groups_.size();
        // Refresh the list of groups in case the number has changed
        SettingsGetGroups getGroups = new SettingsGetGroups();
        // When this task completes it refreshes the channels row; see SettingsGetGroups.
        getGroups.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Do the setups
        createChannelList();
        createSection(R.id.SettingsChannels, CHANNELS);
        createSection(R.id.SettingsAccounts, ACCOUNTS);
        createSection(R.id.SettingsImprovement, IMPROVEMENT);
        createSection(R.id.SettingsMiscellaneous, MISCELLANEOUS);
    }

    @Override
    public void refresh() {
        refreshSection(R.id.SettingsChannels);
        refreshSection(R.id.SettingsAccounts);
        refreshSection(R.id.SettingsMiscellaneous);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result under GROUP_LISTINGS with RESULT_OK starts a new group fetch; any other result
        // leaves the count as it is.
        if (requestCode == GROUP_LISTINGS) {

            if (resultCode == RESULT_OK) {
                // reload the groups to update their count
                SettingsGetGroups getGroups = new SettingsGetGroups();

                getGroups.execute();
            }
        }
        else if(requestCode == START_FACEBOOK){
            refresh();
        }
    }

    /** Private Methods **/
    private void createChannelList() {

        // Copies the frames of the sorted, de-duplicated channels into the static frames array in
        // the same order.
        Vector<FrameData> frameItems = getChannels();

        // now populate the frame array
        frames=new Frame[frameItems.size()];

        int i=0;
        for(FrameData fi : frameItems) {
            frames[i]=fi.frame_;
            i++;
        }
    }

    private Vector<FrameData> getChannels() {
        Vector<FrameData> channels = new Vector<FrameData>();

        // Hashtable methods synchronize on the table itself, so holding its lock makes other
        // threads' calls on it wait until the walk over keys and values ends.
        Hashtable vpTable = ViewPorts.getInstance().getViewPorts();
        synchronized(vpTable) {
            Enumeration vpKeys = vpTable.keys();
            while(vpKeys.hasMoreElements()) {
                String vpToken = (String)vpKeys.nextElement();
                ViewPort vp = (ViewPort)vpTable.get(vpToken);
                Vector senders = vp.senders_;

                Logger.i("building received channels");
                // Walks viewport, sender, domain and frame in turn; a null list at any level is
                // treated as empty.
                for(int i=0; senders!=null && i<senders.size(); i++) {
                    Sender s=(Sender)senders.elementAt(i);
                    for(int j=0; s.domains_!=null && j<s.domains_.size(); j++) {
                        Domain d=(Domain)s.domains_.elementAt(j);
                        for(int k=0; d.frames_!=null && k<d.frames_.size(); k++) {

                            Frame f=(Frame)d.frames_.elementAt(k);

                            // skip empty channels that are not our own
                            if(f.media_.isEmpty() && !f.isMyChannel()) {

                                continue;
                            }

                            FrameData frameData = new FrameData(f);
                            // indexOf uses FrameData.equals, so a channel with the same sender
                            // email and title seen under another viewport or sender is not added
                            // twice; the first one found is kept.
                            int pos=channels.indexOf(frameData);
                            if(pos==-1) {
                                channels.add(frameData);
                            }
                        }
                    }
                }
            }
        }

        // Sorting after collection keeps the order independent of the Hashtable's key order.
        Collections.sort(channels, new FrameComparer());

        return channels;
    }

    /**
     * Refreshes the channels row after GetGroupsTask finishes; onPostExecute runs on the UI
     * thread, so it can touch the views here.
     */
    class SettingsGetGroups extends GetGroupsTask {

        @Override
        protected void onPostExecute(Boolean result) {

            // The count and the channels row change only when the fetch reports success.
            if (result) {
                // Refresh the list of channels
                numGroups = ShareData.Instance().groups_.size();
                refreshSection(R.id.SettingsChannels);
            }
        }
    }

    private class FrameComparer implements Comparator {

        /**
         * Orders by sender name, then sender email, then title, all ignoring case; for example,
         * sender names "ann" and "Ann" tie, so their emails decide.
         */
        public int compare(Object o1, Object o2) {

            FrameData d1 = (FrameData)o1;
            FrameData d2 = (FrameData)o2;

            int comp = d1.getSenderName().compareToIgnoreCase(d2.getSenderName());
            if(comp == 0) {
                comp = d1.getSenderEmail().compareToIgnoreCase(d2.getSenderEmail());
                if(comp == 0) {
                    comp = d1.getTitle().compareToIgnoreCase(d2.getTitle());
                }
            }
            return comp;
        }
    }

    /**
     * Wraps a Frame so the channel list can be sorted and searched by sender and title.
     */
    public class FrameData implements FlipFilterAdapter.FlipFilterItem.ItemData {
        private Frame frame_;
        public FrameData(Frame frame) {
            frame_=frame;
        }

        public String getTitle() {
            return frame_.name_;
        }

        public Vector<MediaInstance> getMedia() {
            return frame_.media_;
        }

        public String getSenderName() {
            return frame_.senderName_;
        }

        public String getSenderEmail() {
            return frame_.senderEmail_;
        }

        public Frame getFrame() {
            return frame_;
        }

        /**
         * Two entries match when sender email and title are equal ignoring case; sender name and
         * media are not compared, and getChannels relies on this to drop duplicates.
         */
        public boolean equals(Object object) {

            boolean equals=false;

            if(object==null) {
                equals=false;
            }
            else if (!(object instanceof FrameData)) {
                equals=false;
            }
            else {
                FrameData frameData=(FrameData)object;
                if(this.getSenderEmail().equalsIgnoreCase(
                        frameData.getSenderEmail()) &&
                        this.getTitle().equalsIgnoreCase(frameData.getTitle())) {
                    equals=true;
                }
            }

            return equals;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares.
            return (this.getSenderEmail()+this.getTitle()).hashCode();
        }
    }
}
