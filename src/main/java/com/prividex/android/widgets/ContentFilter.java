/*
 * A horizontal segmented control built from a comma-separated label string. Each label becomes an
 * equally weighted TextView, and tapping one or releasing D-pad center makes it the selected
 * position and notifies the listener. Three indexes are kept: selected, focused and pressed.
 * drawItems repaints every child by combining those indexes with the control's own focus into a
 * state bitmask. That mask, together with the item's left, middle or right type, picks a
 * background from a table. Each change to the indexes is followed by drawItems so the backgrounds
 * match.
 */
package com.prividex.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prividex.android.ui.R;
import com.prividex.common.log.Logger;

public class ContentFilter extends LinearLayout {

	//Drawable states
	public static final int
		STATE_DEFAULT = 0x0000,
		STATE_ITEM_FOCUSED = 0x0001,
		STATE_ITEM_SELECTED = 0x0002,
		STATE_CONTROL_FOCUSED = 0x0004,
		STATE_ITEM_PRESSED = 0x008;

	// Item types
	public static final int 
		ITEM_LEFT = 0,
		ITEM_MIDDLE = 1,
		ITEM_RIGHT = 2;
	
	/**
	 * Indexed as backgrounds[itemType][stateMask]; each row has 16 entries so any combination of
	 * the four state bits fits. For example, a selected, focused item in a focused control has
	 * mask 0x2|0x1|0x4 = 7, the focused_selected image. An item focused while the control lacks
	 * focus has mask 1, the normal image. Any mask with the pressed bit (8 to 15) gives the
	 * pressed image.
	 */
	private static int[][] backgrounds = {
		{
			R.drawable.content_first_filter_normal,
			R.drawable.content_first_filter_normal,
			R.drawable.content_first_filter_selected,
			R.drawable.content_first_filter_selected,
			R.drawable.content_first_filter_normal,
			R.drawable.content_first_filter_focused,
			R.drawable.content_first_filter_selected,
			R.drawable.content_first_filter_focused_selected,
			R.drawable.content_filter_first_pressed,
			R.drawable.content_filter_first_pressed,
			R.drawable.content_filter_first_pressed,
			R.drawable.content_filter_first_pressed,
			R.drawable.content_filter_first_pressed,
			R.drawable.content_filter_first_pressed,
			R.drawable.content_filter_first_pressed,
			R.drawable.content_filter_first_pressed
		},{
			R.drawable.content_middle_filter_normal,
			R.drawable.content_middle_filter_normal,
			R.drawable.content_middle_filter_selected,
			R.drawable.content_middle_filter_selected,
			R.drawable.content_middle_filter_normal,
			R.drawable.content_middle_filter_focused,
			R.drawable.content_middle_filter_selected,
			R.drawable.content_middle_filter_focused_selected,
					R.drawable.content_filter_middle_pressed,
		R.drawable.content_filter_middle_pressed,
		R.drawable.content_filter_middle_pressed,
		R.drawable.content_filter_middle_pressed,
		R.drawable.content_filter_middle_pressed,
		R.drawable.content_filter_middle_pressed,
		R.drawable.content_filter_middle_pressed,
		R.drawable.content_filter_middle_pressed
		},{
			R.drawable.content_last_filter_normal,
			R.drawable.content_last_filter_normal,
			R.drawable.content_last_filter_selected,
			R.drawable.content_last_filter_selected,
			R.drawable.content_last_filter_normal,
			R.drawable.content_last_filter_focused,
			R.drawable.content_last_filter_selected,
			R.drawable.content_last_filter_focused_selected,
								R.drawable.content_filter_last_pressed,
		R.drawable.content_filter_last_pressed,
		R.drawable.content_filter_last_pressed,
		R.drawable.content_filter_last_pressed,
		R.drawable.content_filter_last_pressed,
		R.drawable.content_filter_last_pressed,
		R.drawable.content_filter_last_pressed,
		R.drawable.content_filter_last_pressed
		}

	};
	
	/**
	 * Name of the XML attribute, read with no namespace, that holds the comma-separated labels.
	 */
	public static final String 				FILTERS 				= "filters";
	public static final int					INVALID_POSITION		= -1;
	
	public interface OnFilterListener {
		void onFilter(ViewGroup parent, int position);
	}
	
	OnFilterListener filterListener_ = null;
	/**
	 * All three start at INVALID_POSITION, so no item is drawn as selected, focused or pressed
	 * until the user acts or setPosition is called.
	 */
	int position_ = INVALID_POSITION, focusedPosition_ = INVALID_POSITION, pressedPosition_ = INVALID_POSITION;
	
	public ContentFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeFilter(context, attrs.getAttributeValue(null, FILTERS));
	}

	public ContentFilter(Context context, String filters) {
		super(context);

		initializeFilter(context, filters);		
	}
	
	public OnFilterListener getOnFilterListener() {
		return filterListener_;
	}
	
	public void setOnFilterListener(OnFilterListener listener) {
		filterListener_ = listener;
	}
	
	public int getPosition() {
		return position_;
	}
	
	/**
	 * Selecting also moves focus to the new item and clears any press, then repaints before the
	 * listener runs. The listener fires even when the position is unchanged or is
	 * INVALID_POSITION.
	 */
	public void setPosition(int position) {
		position_ = position;
		focusedPosition_ = position;
		pressedPosition_ = INVALID_POSITION;
		drawItems();
		
		// Invoke callback
		if (filterListener_ != null)
			filterListener_.onFilter(this, position_);
	}
	
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Children are toggled too, so their click listeners stop responding while the control is
		// disabled.
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(enabled);
	}
	
	public void initializeFilter(Context context, String filters) {

		setOrientation(HORIZONTAL);
		setFocusable(true);
		
		String[] splitFilters;
		if (filters == null)
			filters = "";
		
		// With no comma, split returns the whole string as a single label, so a missing attribute
		// still produces one item.
		splitFilters = filters.split(",");
		
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		LayoutInflater inflater = ((Activity)context).getLayoutInflater();
		for (int i = 0; i < splitFilters.length; i++) {
			TextView tv = (TextView) inflater.inflate(R.layout.content_filter_item, null);
			tv.setText(splitFilters[i]);
			// Each item gets its own listener holding its index, since the TextView itself does
			// not record its position.
			tv.setOnClickListener(new ClickListener(i));
			
			// Zero width with weight 1 splits the row equally among all items.
			LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			addView(tv, lp);
		}

		drawItems();
		
	}
	
	//Draw all the items with the correct drawables
	private void drawItems() {
	
		for (int i = 0; i < getChildCount(); i++) {
			int resId = (backgrounds[getItemType(i)][getItemState(i)]);
				Drawable drawable;
			try {
				drawable = getContext().getResources().getDrawable(resId);
				getChildAt(i).setBackgroundDrawable(drawable);
			} catch (OutOfMemoryError e) {
				Logger.e("ContentFilter:OutofMemoryError", e);
			}
			
		}
		
	}

	
	//Get the item state for the drawable
	private int getItemState(int position) {
		int state = STATE_DEFAULT;
		
		if (position == pressedPosition_)
			state |= STATE_ITEM_PRESSED;
		
		if (hasFocus())
			state |= STATE_CONTROL_FOCUSED;
		
		if (position == position_)
			state |= STATE_ITEM_SELECTED;

		if (position == focusedPosition_)
			state |= STATE_ITEM_FOCUSED;
		
		return state;
	}
	
	private int getItemType(int position) {
		int type = 0;
		
		// A single item is position 0 and so gets the left-end image; only a row of two or more
		// items has a right end.
		if (position == 0)
			type = ITEM_LEFT;
		else if (position == getChildCount() - 1)
			type = ITEM_RIGHT;
		else
			type = ITEM_MIDDLE;
		
		return type;
	}

	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left and right move only the focus highlight, clamped to the item range; the
				// selection changes on key release. While focus is still INVALID_POSITION, right
				// moves it to item 0 and left does nothing.
				if (focusedPosition_ > 0) {
					focusedPosition_--;
					drawItems();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (focusedPosition_ < getChildCount() - 1) {
					focusedPosition_++;
					drawItems();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (focusedPosition_ != INVALID_POSITION) {
					// Pressing center only shows the pressed image; the matching key-up in onKeyUp
					// commits the selection.
					pressedPosition_ = focusedPosition_;
					drawItems();
				}
				break;
		}
		
		// The event is always passed on, so the return value comes from the superclass, not from
		// whether it was handled here.
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Commits the focused item, which is INVALID_POSITION if no item has been focused
				// yet.
				setPosition(focusedPosition_);
				break;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	protected void onFocusChanged (boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		// The control-focused bit depends on hasFocus, so all items are repainted when focus
		// enters or leaves.
		drawItems();
	}
	
	private class ClickListener implements OnClickListener{
		int position_;
		
		ClickListener(int position) {
			position_ = position;
		}
		public void onClick(View v) {
			setPosition(position_);
		}
	}
	
	
}
