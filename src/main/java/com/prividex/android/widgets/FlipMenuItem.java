package com.prividex.android.widgets;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

 /**
  * Menu items that know how to add themselves to a menu and how to run when they are chosen, for
  * the view the menu belongs to.
  */
 public interface FlipMenuItem {
	
 	/**
 	 * A helper method to run the menu item
 	 * @param item	The menu item
 	 * @param view	The view the menu belongs to
 	 */
 	public void runItem(MenuItem item, View view);
 	
 	/**
 	 * A helper method to setup a menu item
 	 * @param menu	The menu
 	 * @param view	The view the menu belongs to
 	 */
 	public void setup(Menu menu, View view);
 	
 }
