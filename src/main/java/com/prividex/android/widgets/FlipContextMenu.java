/*
 * Implements the ContextMenu interface on top of a dialog. The add calls collect
 * FlipContextMenuItem objects in a list, and show builds a ListView of the items visible at that
 * moment, each row showing a title and an optional icon. Tapping an enabled row hands the item to
 * the activity's onContextItemSelected and dismisses the dialog. Header methods map onto the
 * dialog's title and icon. Submenus, group operations, intent options, qwerty mode and a header
 * view throw UnsupportedOperationException, while the shortcut and identifier-action methods
 * return false.
 */
package com.prividex.android.widgets;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prividex.android.ui.FlipAlertDialog;
import com.prividex.android.ui.R;

import java.util.Vector;

public class FlipContextMenu extends FlipAlertDialog implements ContextMenu{
	ContextMenuInfo info_ = null;
	/**
	 * Items stay in insertion order; the order argument given to add is stored on the item but
	 * does not affect its position here.
	 */
	Vector<MenuItem> items_ = new Vector<MenuItem>();
	
	Activity activity_;
	
	public FlipContextMenu(Activity activity, ContextMenuInfo info) {
		super(activity);
		activity_ = activity;	
		// Passed to every item, so getMenuInfo on a selected item returns the info this menu was
		// created with.
		info_  = info;
	}


	public void clearHeader() {
		setTitle("");
		setIcon(null);

	}


	public ContextMenu setHeaderIcon(int iconRes) {
		setIcon(iconRes);
		return this;
	}


	public ContextMenu setHeaderIcon(Drawable icon) {
		setIcon(icon);
		return this;
	}


	public ContextMenu setHeaderTitle(int titleRes) {
		setTitle(titleRes);
		return this;
	}


	public ContextMenu setHeaderTitle(CharSequence title) {
		setTitle(title);
		return this;
	}


	public ContextMenu setHeaderView(View view) {
		throw new UnsupportedOperationException();
	}


	public MenuItem add(CharSequence title) {
		// Items added without ids get group, id and order 0, so findItem(0) returns the first of
		// them and removeItem(0) removes them all.
		MenuItem item = new FlipContextMenuItem(getContext(), info_);
		item.setTitle(title);
		items_.add(item);
		return item;
	}


	public MenuItem add(int titleRes) {
		return add(getContext().getResources().getString(titleRes));
	}


	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		MenuItem item = new FlipContextMenuItem(getContext(), info_, groupId, itemId, order);
		item.setTitle(title);
		items_.add(item);
		return item;
	}


	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return add(groupId, itemId, order, getContext().getResources().getString(titleRes));
	}


	public int addIntentOptions(int groupId, int itemId, int order,
			ComponentName caller, Intent[] specifics, Intent intent,
			int flags, MenuItem[] outSpecificItems) {
		throw new UnsupportedOperationException();
	}


	public SubMenu addSubMenu(CharSequence title) {
		throw new UnsupportedOperationException();
	}


	public SubMenu addSubMenu(int titleRes) {
		// Resolves the string, then calls the CharSequence overload, which throws.
		return addSubMenu(getContext().getString(titleRes));
	}


	public SubMenu addSubMenu(int groupId, int itemId, int order,
			CharSequence title) {
		throw new UnsupportedOperationException();
	}


	public SubMenu addSubMenu(int groupId, int itemId, int order,
			int titleRes) {
		throw new UnsupportedOperationException();
	}


	public void clear() {
		items_.clear();
	}
	
	public void close() {
		dismiss();
	}


	public MenuItem findItem(int id) {
		// Linear scan that returns the first match when ids repeat.
		for (MenuItem item : items_) {
			if (item.getItemId() == id)
				return item;
		}
		return null;
	}


	public MenuItem getItem(int index) {
		// Indexes at or above size give null; a negative index is passed to Vector.get, which
		// throws.
		return index < size() ? items_.get(index) : null;
	}


	public boolean hasVisibleItems() {
		for (MenuItem item : items_)
			if (item.isVisible())
				return true;
		return false;
	}


	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}


	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}


	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}


	public void removeGroup(int groupId) {
		throw new UnsupportedOperationException();
	}


	public void removeItem(int id) {
		MenuItem item = findItem(id);
		// Searches again after each removal until no item with this id remains, so every duplicate
		// is removed.
		while (item != null) {
			items_.remove(item);
			item = findItem(id);
		}
	}


	public void setGroupCheckable(int group, boolean checkable,
			boolean exclusive) {
		throw new UnsupportedOperationException();
		
	}


	public void setGroupEnabled(int group, boolean enabled) {
		throw new UnsupportedOperationException();
		
	}


	public void setGroupVisible(int group, boolean visible) {
		throw new UnsupportedOperationException();
		
	}


	public void setQwertyMode(boolean isQwerty) {
		throw new UnsupportedOperationException();		
	}


	public int size() {
		return items_.size();
	}
	
	private class MenuAdapter extends BaseAdapter {
		/**
		 * Snapshot of the visible items, taken when show builds the adapter; later additions or
		 * visibility changes do not reach an open list.
		 */
		private final Vector<MenuItem> shown_ = new Vector<MenuItem>();

		MenuAdapter() {
			for (MenuItem item : items_)
				if (item.isVisible())
					shown_.add(item);
		}

		public int getCount() {
			return shown_.size();
		}

		public Object getItem(int position) {
			return shown_.get(position);
		}

		public long getItemId(int position) {
			return shown_.get(position).getItemId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem item = shown_.get(position);
			// Each call inflates a fresh row and does not use convertView.
			View itemView = activity_.getLayoutInflater().inflate(R.layout.context_menu_item, null);
			TextView text  = (TextView)itemView.findViewById(R.id.Label);
			text.setText(item.getTitle());
			ImageView icon = (ImageView)itemView.findViewById(R.id.Icon);
			if (item.getIcon() != null) {
				icon.setVisibility(View.VISIBLE);

				icon.setImageDrawable(item.getIcon());
			} else {
				// GONE rather than INVISIBLE, so rows without an icon reserve no space for one.
				icon.setVisibility(View.GONE);
			}
			
			return itemView;
		}
		
	}
	
	private class MenuItemClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MenuItem item = (MenuItem)parent.getItemAtPosition(position);
			// Disabled items stay in the list, but tapping one does nothing and leaves the dialog
			// open.
			if (!item.isEnabled())
				return;
			activity_.onContextItemSelected(item);
			dismiss();
		}
		
	}
	
	public void show() {
		ListView lv = new ListView(getContext());
		lv.setAdapter(new MenuAdapter());
		lv.setOnItemClickListener(new MenuItemClickListener());
		Drawable divider = getContext().getResources().getDrawable(android.R.drawable.divider_horizontal_bright);
		lv.setDivider(divider);
		lv.setDividerHeight(1);
		// The list becomes the dialog view on each call to show, so a new adapter reflects the
		// current items.
		setView(lv, 0, 0, 0, 0);
		super.show();
	}

}
