/*
 * Builds the app's main options menu from a fixed enum of three destinations and starts the
 * activity for the chosen entry. A single static instance keeps the main activity and request code
 * 2: it is made on the first getInstance, replaced by createInstance, and cleared by
 * releaseInstance so the next getInstance builds a fresh one. Each start hands the chosen menu id
 * to FlipSettings, and getStartingActivity reads that id back to pick where the app opens.
 */
package com.prividex.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.Timeline;
import com.prividex.android.ui.Collection;
import com.prividex.android.ui.R;
import com.prividex.android.ui.Settings;
import com.prividex.common.log.Logger;

public class MainMenuController
{
	public static final int EXPERIMENTAL_ID = 9999;
	public static final int RESULT_MAIN_MENU_CHANGE = 1001;

	public static final int LIBRARY_ID = 1002;
	public static final int TIMELINE_ID = 1003;
	public static final int SETTINGS_ID = 1004;
	
    public int lastActivityId = -1;

    private static MainMenuController instance_;
    private Activity main_;
    private int requestCode_;

    private MainMenuController(Activity main, int requestCode)
    {
    	main_ = main;
        requestCode_ = requestCode;        
    }

    /**
     * Lazy accessor: the activity is used only when no instance exists yet, and later calls return
     * the existing instance whatever activity they pass.
     */
    public static MainMenuController getInstance(Activity main)
    {
    	if(instance_ == null)
    	{
    		instance_ = createInstance(main);
    	}

    	return instance_;
    }

    public static MainMenuController createInstance(Activity main)
    {
    	instance_ = new MainMenuController(main, 2);
    	return instance_;
    }

    public static void releaseInstance()
    {
        instance_ = null;
    }
    
    /**
     * Maps the stored id back to an item. An id matching no item, e.g. 5, yields TIMELINE_ID,
     * while 1002 yields LIBRARY_ID unchanged.
     */
    public static int getStartingActivity()
    {
        Item item = Item.fromId(FlipSettings.GetInstance().getMainMenuId());
        return item != null ? item.id_ : TIMELINE_ID;
    }

    /**
     * Each constant ties a menu id to the activity class it opens and to the label and icon
     * resources shown for it. Declaration order is the order in which the menu lists them.
     */
    private enum Item
    {
        Videos(LIBRARY_ID, Collection.class, R.string.main_menu_videos,
                R.drawable.g935_002_n_icon_videos), Timeline(TIMELINE_ID, Timeline.class, R.string.main_menu_timeline,
                R.drawable.g935_162_n_nav_activity),
        Settings(SETTINGS_ID, Settings.class, R.string.main_menu_settings, R.drawable.g935_004_n_icon_settings);

        final int id_;
        final Class class_;
        final int labelRes_;
        final int iconRes_;

        Item(int itemId, Class c, int labelRes, int iconRes)
        {
            id_ = itemId;
            class_ = c;
            labelRes_ = labelRes;
            iconRes_ = iconRes;
        }

        MenuItem addToMenu(Menu menu)
        {
            MenuItem item = menu.add(0, id_, 0, labelRes_);
            item.setIcon(iconRes_);
            return item;
        }

        /**
         * Builds an explicit intent for this item's activity and copies any extras from srcIntent,
         * so data passed by the caller reaches the new screen.
         */
        Intent getIntent(Context main, Intent srcIntent)
        {
            Intent itemIntent = new Intent(main, class_);

            if (srcIntent != null)
                itemIntent.putExtras(srcIntent);

            return itemIntent;
        }

        /**
         * Linear search over the constants; returns null when no id matches, which callers treat
         * as unknown.
         */
        static Item fromId(int itemId)
        {
            Item item = null;
            Item[] values = Item.values();

            for (int i = 0; i < values.length; ++i)
            {
                if (values[i].id_ == itemId)
                {
                    item = values[i];
                    break;
                }
            }

            return item;
        }
    };

    /**
     * Adds every item in enum order, all in group 0 with order 0; returning true lets the menu be
     * displayed.
     */
    public boolean onCreateOptionsMenu(Activity parent, Menu menu)
    {
        for (int i = 0; i < Item.values().length; ++i)
            Item.values()[i].addToMenu(menu);

        return true;
    }

    public boolean onOptionsItemSelected(Activity current, MenuItem item)
    {
        // check if experimental activity
        if(item.getItemId() == MainMenuController.EXPERIMENTAL_ID){
        	Logger.i("experimental feature");

        }
        startActivity(current, item.getItemId(), null);
        return true;
    }

    /**
     * Ids with no matching item throw UnsupportedOperationException. Otherwise it starts the
     * item's activity with this controller's request code and stores the id with the main
     * activity's settings.
     */
    public void startActivity(Activity current, int itemId, Intent srcIntent)
    {
        Item item = Item.fromId(itemId);
        if (item != null)
        {
            Intent itemIntent = item.getIntent(current, srcIntent);
            current.startActivityForResult(itemIntent, requestCode_);
            FlipSettings.GetInstance().setMainMenuId(main_, itemId);
        }
        else
        {
            throw new UnsupportedOperationException("Unknown activity type!");
        }
    }
}
