/*
 * Base for settings screens built from arrays of ItemInfo. createSection inflates one SettingsItem
 * per entry through Adapter into a container from the layout, with a divider between entries. Each
 * item view carries its ItemInfo as its tag, which refreshSection uses to re-run ItemInfo.setup on
 * every item in place. refresh() is called on every start and after a successful ViewPorts update.
 */
package com.prividex.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.prividex.android.widgets.SettingsItem;
import com.prividex.common.flipshare.ViewPorts;

import java.util.Hashtable;

public class FlipSettingsActivity extends FlipActivity {
    
    /**
     * Chooses which settings layout Adapter.getLayoutId inflates for an item.
     */
    protected enum ItemType {
        NORMAL,
        TOGGLE,
        EXPANDABLE,
        TOGGLE_EXPANDABLE
    }
    
    private ViewPorts.IUpdateListener updateListener_ = new ViewPorts.IUpdateListener() {
        
        public void onSuccess() {
            refresh();
        }

        public void onFailure(Hashtable errors) {
        }

    };    
    
    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Existing children are removed first, so calling this again rebuilds the section. For three
     * entries the container ends up with item, divider, item, divider, item.
     */
    protected void createSection(int layoutId, ItemInfo[] info) {
        ViewGroup vg = (ViewGroup) findViewById(layoutId);
        vg.removeAllViews();
        Adapter adapter = new Adapter(info);
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (i > 0) {
                View divider = getLayoutInflater().inflate(R.layout.settings_divider, null);
                vg.addView(divider);
            }
            View v = adapter.getView(i, null, vg);
            vg.addView(v);
        }
    }

    /**
     * Children that are not SettingsItem instances are skipped; each SettingsItem must carry an
     * ItemInfo tag as set by Adapter.getView.
     */
    protected void refreshSection(int layoutId) {
        ViewGroup vg = (ViewGroup) findViewById(layoutId);
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View v = vg.getChildAt(i);
            if (v instanceof SettingsItem) {
                SettingsItem si = (SettingsItem) v;
                ItemInfo info = (ItemInfo) si.getTag();
                info.setup(si);
            }
        }
    }

    protected class Adapter extends BaseAdapter {

        private ItemInfo[] items_;

        Adapter(ItemInfo[] items) {
            super();
            items_ = items;
        }

        
        public int getCount() {
            return items_.length;
        }


        public Object getItem(int position) {
            return items_[position];
        }


        public long getItemId(int position) {
            return position;
        }


        /**
         * convertView is not reused: every call inflates a new item, applies its ItemInfo and tags
         * the view with it so refreshSection can find the info later.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemInfo info = (ItemInfo) getItem(position);
            int layoutId = getLayoutId(info.type_);
            // The cast requires the root of each settings layout to be a SettingsItem.
            SettingsItem item = (SettingsItem) FlipSettingsActivity.this.getLayoutInflater().inflate(layoutId, null);
            info.setup(item);
            item.setTag(info);
            return item;
        }
        
        protected int getLayoutId(ItemType type) {
            int layoutId = 0;
            switch (type) {
            case NORMAL:
                layoutId = R.layout.settings_item;
                break;
            case TOGGLE:
                layoutId = R.layout.settings_toggle_item;
                break;
            case EXPANDABLE:
                layoutId = R.layout.settings_expandable_item;
                break;
            case TOGGLE_EXPANDABLE:
                layoutId = R.layout.settings_expandable_toggle_item;
                break;
            }
            return layoutId;
        }
    }

    /**
     * Describes one settings row; subclasses supply onClick, which setup installs as the row's
     * click listener.
     */
    protected static abstract class ItemInfo implements View.OnClickListener {
        
        int iconId_ = 0;
        int labelId_ = 0;
        CharSequence labelString_;
        ItemType type_;
        
        ItemInfo(int iconId, int labelId, ItemType type) {
            iconId_ = iconId;
            labelId_ = labelId;
            type_ = type;
        }
        
        ItemInfo(int iconId, CharSequence labelString, ItemType type) {
            iconId_ = iconId;
            labelString_ = labelString;
            type_ = type;
        }
        
        void setup(SettingsItem item) {
            // A nonzero labelId_ selects the resource label. The CharSequence constructor leaves
            // labelId_ at 0, so labelString_ is used instead.
            if (labelId_ != 0) {
                item.setInfo(iconId_, labelId_);
            }
            else {
                item.setInfo(iconId_, labelString_);
            }
            item.setOnClickListener(this);
        }
    }
}
