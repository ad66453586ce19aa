/*
 * Supplies custom views to a LayoutInflater. onCreateView first reads a "flipid" attribute from
 * the layout XML and builds the matching app widget. Otherwise it matches the tag's class name
 * against two framework menu item views and three app widgets. Menu item views it creates are
 * restyled by MenuBackgroundTask runnables posted to the handler, which call setMenuItem later on
 * the handler's thread. Icon menu items are also kept in menuItems_, so setMenuBackground can post
 * the same restyling for all of them again, and returning null leaves the view to the inflater's
 * default creation.
 */
package com.prividex.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prividex.android.widgets.ContentFilter;
import com.prividex.android.widgets.PlayerController;
import com.prividex.android.widgets.PlayerTitle;
import com.prividex.android.widgets.SettingsExpandableItem;
import com.prividex.android.widgets.SettingsExpandableToggleItem;
import com.prividex.android.widgets.SettingsItem;
import com.prividex.android.widgets.SettingsToggleItem;

import java.util.Vector;

public class FlipInflaterFactory implements LayoutInflater.Factory {
    
    /**
     * Holds every IconMenuItemView created by onCreateView so setMenuBackground can restyle them
     * again; entries are added and never removed.
     */
    Vector<View> menuItems_ = new Vector<View>();
    LayoutInflater inflater_;
    Handler handler_;

    
    public FlipInflaterFactory(LayoutInflater inflater, Handler handler) {
        inflater_ = inflater;
        handler_ = handler;
    }
    
    public void setMenuBackground() {
        // issue the actual menu status updates via the handler
        for (int i = 0; i < menuItems_.size(); ++i) {
            // Posting rather than calling setMenuItem directly defers each restyle until the
            // handler's thread runs it, after this call has returned.
            handler_.post(new MenuBackgroundTask(menuItems_.get(i), R.drawable.menuitem_background));
        }
    }
    
    private void setMenuItem(View view, int background) {
        view.setBackgroundResource(background);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(view.getResources().getColor(R.color.movie_list_nontitle_text));
        }            
    }
    
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        // With a null namespace the attribute is looked up without a namespace. When it is absent
        // the result is 0, which matches no case because resource ids are never 0, so view stays
        // null.
        int id = attrs.getAttributeResourceValue(null, "flipid", 0);
        switch (id) {
        case R.id.ChildChannelID:
            view = new ChannelList.ChildChannelItem(context, attrs);
            break;
        case R.id.SubCollectionItemID:
            view = new Collection.CollectionListItem(context, attrs);
            break;
        case R.id.ThumbnailItem:
            view = new ThumbnailItem(context, attrs);
            break;
        case R.id.SettingsItem:
            view = new SettingsItem(context, attrs);
            break;
        case R.id.SettingsToggleItem:
            view = new SettingsToggleItem(context, attrs);
            break;
        case R.id.SettingsExpandableItem:
            view = new SettingsExpandableItem(context, attrs);
            break;
        case R.id.SettingsExpandableToggleItem:
            view = new SettingsExpandableToggleItem(context, attrs);
            break;
        }

        if (view == null) {
            if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                try {
                    // Both exceptions below are caught with no action, so view stays null and null
                    // is returned, letting the inflater create the view itself.
                    view = inflater_.createView(name, null, attrs);
                    menuItems_.add(view);
                    handler_.post(new MenuBackgroundTask(view, R.drawable.menuitem_background));
                }
                catch(InflateException e) {
                }
                catch(ClassNotFoundException e) {
                }                
            }
            if (name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView")) {
                try {
                    view = inflater_.createView(name, null, attrs);
                    // List-style menu items get alert_menu_background and are not added to
                    // menuItems_, so setMenuBackground does not restyle them.
                    handler_.post(new MenuBackgroundTask(view, R.drawable.alert_menu_background));
                }
                catch(InflateException e) {
                }
                catch(ClassNotFoundException e) {
                }                
            }
            // These three app widgets are matched by exact fully qualified class name and
            // constructed directly.
            if (name.equals(ContentFilter.class.getName())) {
                view = new ContentFilter(context, attrs);
            }
            if (name.equals(PlayerController.class.getName())) {
                view = new PlayerController(context, attrs);
            }
            if (name.equals(PlayerTitle.class.getName())) {
                view = new PlayerTitle(context, attrs);
            }
        }
        return view;
    }

    private class MenuBackgroundTask implements Runnable {
        View view_;
        int background_;
        
        MenuBackgroundTask(View view, int background) {
            view_ = view;
            background_ = background;
        }
        
        public void run() {
            setMenuItem(view_, background_);
        }    
    }
}
