/*
 * A data holder implementing MenuItem for FlipContextMenu. It stores the title, condensed title,
 * icon, enabled and visible flags, plus the group, id, order and menu info fixed at construction.
 * Resource-id setters resolve through the stored context and delegate to the value setters.
 * Shortcut, checkable, intent, click-listener and action-view setters ignore their argument and
 * return this for chaining. The matching getters return 0, false or null.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;

public class FlipContextMenuItem implements MenuItem {
	/**
	 * Items start enabled and visible, so a newly added item is shown and responds without further
	 * calls.
	 */
	private boolean enabled_ = true, visible_ = true;
	/**
	 * Both titles start empty rather than null; setTitle does not update the condensed title,
	 * which stays empty unless set on its own.
	 */
	private CharSequence title_ = "", titleCondensed_ = "";
	private int groupId_ = 0, id_ = 0, order_ = 0;
	private Drawable icon_ = null;
	private ContextMenu.ContextMenuInfo info_ = null;
	
	/**
	 * Used only to resolve resource ids in setIcon(int) and setTitle(int).
	 */
	private Context context_;
	
	/**
	 * Package-private, so only classes in this package can create items; this form leaves group,
	 * id and order at 0.
	 */
	FlipContextMenuItem(Context context, ContextMenu.ContextMenuInfo info) {
		context_ = context;
		info_ = info;
	}
	
	FlipContextMenuItem(Context context, ContextMenu.ContextMenuInfo info, int groupId, int id, int order) {
		context_ = context;
		info_ = info;
		groupId_ = groupId;
		id_ = id;
		order_ = order;
	}

	public char getAlphabeticShortcut() {
		return 0;
	}


	public int getGroupId() {
		return groupId_;
	}


	public Drawable getIcon() {
		return icon_;
	}


	public Intent getIntent() {
		return null;
	}


	public int getItemId() {
		return id_;
	}


	public ContextMenu.ContextMenuInfo getMenuInfo() {
		return info_;
	}


	public char getNumericShortcut() {
		return 0;
	}


	public int getOrder() {
		return order_;
	}


	public SubMenu getSubMenu() {
		return null;
	}

	public CharSequence getTitle() {
		return title_;
	}


	public CharSequence getTitleCondensed() {
		return titleCondensed_;
	}


	public boolean hasSubMenu() {
		return false;
	}


	public boolean isCheckable() {
		return false;
	}


	public boolean isChecked() {
		return false;
	}


	public boolean isEnabled() {
		return enabled_;
	}


	public boolean isVisible() {
		return visible_;
	}

	


	public MenuItem setAlphabeticShortcut(char alphaChar) {
		return this;
	}


	public MenuItem setCheckable(boolean checkable) {
		return this;
	}

	public MenuItem setChecked(boolean checked) {
		return this;
	}


	public MenuItem setEnabled(boolean enabled) {
		enabled_ = enabled;
		return this;
	}


	public MenuItem setIcon(Drawable icon) {
		icon_ = icon;
		return this;
	}


	public MenuItem setIcon(int iconRes) {
		// An unknown id makes getDrawable throw Resources.NotFoundException before setIcon runs,
		// so the current icon is kept.
		return setIcon(context_.getResources().getDrawable(iconRes));
	}


	public MenuItem setIntent(Intent intent) {
		return this;
	}


	public MenuItem setNumericShortcut(char numericChar) {
		return this;
	}


	public MenuItem setOnMenuItemClickListener(
			OnMenuItemClickListener menuItemClickListener) {
		return this;
	}


	public MenuItem setShortcut(char numericChar, char alphaChar) {
		return this;
	}


	public MenuItem setTitle(CharSequence title) {
		title_ = title;
		return this;
	}


	public MenuItem setTitle(int title) {
		return setTitle(context_.getResources().getString(title));
	}


	public MenuItem setTitleCondensed(CharSequence title) {
		titleCondensed_ = title;
		return this;
	}

	public MenuItem setVisible(boolean visible) {
		visible_ = visible;
		return this;
	}

	/**
	 * Has no effect; unlike the other setters it returns nothing to chain on.
	 */
	public void setShowAsAction(int actionEnum) {
	}

	public MenuItem setShowAsActionFlags(int actionEnum) {
		return this;
	}

	public MenuItem setActionView(android.view.View view) {
		return this;
	}

	public MenuItem setActionView(int resId) {
		return this;
	}

	public android.view.View getActionView() {
		return null;
	}

	public MenuItem setActionProvider(android.view.ActionProvider actionProvider) {
		return this;
	}

	public android.view.ActionProvider getActionProvider() {
		return null;
	}

	public boolean expandActionView() {
		return false;
	}

	public boolean collapseActionView() {
		return false;
	}

	public boolean isActionViewExpanded() {
		return false;
	}

	public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
		return this;
	}

}
