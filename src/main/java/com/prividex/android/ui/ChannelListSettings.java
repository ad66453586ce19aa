/*
 * Lists the user's groups from ShareData as editable channels and opens GroupEdit for the tapped
 * one. Each click is answered with startActivityForResult, and onActivityResult runs a
 * GetGroupsTask subclass after a save or delete. When that task reports true, its onPostExecute
 * rebuilds the list through createGroupList. The static groups array is built by createGroupList,
 * shown by the adapter and searched by the click handler to find the tapped index. If there are no
 * groups, the screen finishes at once with RESULT_OK.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prividex.android.timeline.Group;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.MiscUtils;

import java.util.Vector;

/**
 * Present the list of current channels defined for this user in a way that
 * allows the user to edit them if need be, or delete one.
 */
public class ChannelListSettings extends FlipListActivity {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * results coming back from GroupEdit.
     */
    static int EDIT_GROUP = 1;
    /**
     * Index in groups of the last tapped item, found by reference in onClick; stays -1 until a row
     * is clicked.
     */
    protected int currentGroup = -1;
    private ChannelListAdapter adapter;
    /**
     * Static, so it is shared by every instance of this activity; each createGroupList replaces
     * it, and row positions match its indices.
     */
    private static ChildChannelItem[] groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the content for this screen.
        setContentView(R.layout.channel_list_settings);
        setTitle(R.string.settings_flip_channels);

        // The title view is reached by walking the window's view tree by child index, so this
        // expects the decor view's first child to be a LinearLayout whose second child (after the
        // action-mode stub) is a FrameLayout holding a TextView; a theme with another layout
        // would throw ClassCastException or NullPointerException here.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        LinearLayout root = (LinearLayout) decorView.getChildAt(0);
        FrameLayout titleContainer = (FrameLayout) root.getChildAt(1);
        TextView title = (TextView) titleContainer.getChildAt(0);
        
        // center the title
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        createGroupList();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        refresh();
        
    }

    public void refresh() {
    	
    }
    
	/**
	 * Set up the list of groups to be displayed.
	 */
	protected void createGroupList() {

        // One wrapper per Group, kept in ShareData order so list positions match array indices.
        Vector<ChildChannelItem> info = new Vector<ChildChannelItem>();

        for (Group g : ShareData.Instance().groups_) {
            info.add(new ChildChannelItem(g));
        }

        groups = info.toArray(new ChildChannelItem[info.size()]);

        
        // No groups means nothing to edit, so the screen closes with RESULT_OK; this also runs
        // after a refresh, so deleting the last group closes the screen.
        if (groups.length == 0) {
        	setResult(Activity.RESULT_OK);
        	finish();
        } else {
        	
	        // A fresh adapter over the new array is installed on every rebuild, replacing the old
	        // rows.
	        getListView().setAdapter(new ChannelListAdapter(groups));
        }
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is refetched only when GroupEdit returns RESULT_OK with a status of deleted or
        // saved (compared case-insensitively); a cancel, a null intent or any other status leaves
        // the list unchanged.
        if (requestCode == EDIT_GROUP && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String editStatus = data.getStringExtra(GroupEdit.PARAM_EDIT_STATUS);
                if (editStatus != null && (GroupEdit.PARAM_DELETED.equalsIgnoreCase(editStatus) ||
                        GroupEdit.PARAM_SAVED.equalsIgnoreCase(editStatus))) {
                    // The task runs asynchronously; the list is rebuilt later in onPostExecute,
                    // not here.
                    ChannelListGetGroups getGroups = new ChannelListGetGroups();
                    getGroups.execute();
                }
            }
        }
    }

    /**
     * Wraps one Group and serves as the click listener for the row that shows it.
     */
    public class ChildChannelItem implements View.OnClickListener {

        protected Group group;

        ChildChannelItem(Group g) {
            group = g;
        }

        /**
         * Called from getView on every bind, so a recycled row's listener moves to the item now
         * shown in that row.
         */
        public void setup(View item) {
            item.setOnClickListener(this);
        }

        public Group getGroup() {
            return group;
        }

        @Override
        public void onClick(View v) {
            if (MiscUtils.hasActiveNetwork(ChannelListSettings.this)) {
                // getView sets the row's tag and its listener to the same item, so the reference
                // match below finds this item's index; with no match, currentGroup keeps its
                // previous value.
                ChannelListSettings.ChildChannelItem cip = (ChannelListSettings.ChildChannelItem) v.getTag();
                int n = 0;
                for (ChannelListSettings.ChildChannelItem cii : groups) {
                    if (cii == cip) {
                        currentGroup = n;
                        break;
                    }
                    n++;
                }

                // The intent carries this listener's own group, which is the same one as the
                // tagged item because both are set together in getView.
                Intent it = new Intent(ChannelListSettings.this, GroupEdit.class);
                it.putExtra(GroupEdit.PARAM_GROUP, group);
                it.putExtra(GroupEdit.PARAM_EDIT, Boolean.TRUE);
                startActivityForResult(it, EDIT_GROUP);
            } else {
                // Without a network connection no edit screen is opened; only a dialog is shown.
                MiscUtils.showNoNetworkDialog(ChannelListSettings.this);
            }
        }
    }

    class ChannelListGetGroups extends GetGroupsTask {
        protected void onPostExecute(Boolean result) {
            // result is unboxed here, so the task must deliver a non-null Boolean.
            if (result) {
                createGroupList();
            }
        }
    }

    protected class ChannelListAdapter extends BaseAdapter {

        protected ChildChannelItem[] items;

        ChannelListAdapter(ChildChannelItem[] i) {
            items = i;
        }

        public int getCount() {
            return(items.length);
        }

        public Object getItem(int position) {
            return(items[position]);
        }

        public long getItemId(int position) {
            // Ids are plain positions, so they identify a row only within one rebuild of the
            // array.
            return(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ChildChannelItem e = (ChildChannelItem) getItem(position);
            View row = convertView;
            // A recycled convertView is reused as is; a new row is inflated only when none is
            // offered.
            if (row == null) { // Create row if needed ...
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.sharing_target_item, null);
            }
            // The background, label, listener and tag are all set on every bind, so nothing stale
            // from a recycled row remains.
            row.setBackgroundResource(R.drawable.sharing_target_flipshare);
            TextView name = (TextView) row.findViewById(R.id.Label);
            name.setText(e.getGroup().name_);
            e.setup(row);
            // The tag is how onClick maps a clicked row back to its item.
            row.setTag(e);
            return(row);
        }
    }
}
