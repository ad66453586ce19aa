package com.prividex.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's themed alert dialog. Besides the platform calls it takes string resource ids for the
 * message and buttons, and builds item and single-choice lists as AlertDialog.Builder would.
 */
public class FlipAlertDialog extends AlertDialog {

	public FlipAlertDialog(Context context) {
		// Every instance uses the app's dialog theme.
		super(context, R.style.FlipDialogTheme);
	}

	public void setMessage(int messageId) {
		setMessage(getContext().getString(messageId));
	}

	public void setButton(int textId, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_POSITIVE, getContext().getString(textId), listener);
	}

	/**
	 * As with the platform's numbered setters, setButton2 is the negative button and setButton the
	 * positive one.
	 */
	public void setButton2(int textId, DialogInterface.OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, getContext().getString(textId), listener);
	}

	/**
	 * A click reports the item's position to the listener and then closes the dialog.
	 */
	public void setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
		ListView lv = createList(new ArrayAdapter<CharSequence>(getContext(), R.layout.alert_menu_item, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null listener still lets the dialog close.
				if (listener != null) {
					listener.onClick(FlipAlertDialog.this, position);
				}
				dismiss();
			}
		});
	}

	/**
	 * As with the platform dialog, choosing an item checks it and tells the listener but leaves
	 * the dialog open; a button closes it.
	 */
	public void setSingleChoiceItems(CharSequence[] items, int checkedItem, final DialogInterface.OnClickListener listener) {
		ListView lv = createList(new ArrayAdapter<CharSequence>(getContext(), R.layout.alert_dialog_singlechoice, items));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A negative checkedItem leaves nothing checked; otherwise the item is checked and
		// scrolled into view.
		if (checkedItem >= 0) {
			lv.setItemChecked(checkedItem, true);
			lv.setSelection(checkedItem);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onClick(FlipAlertDialog.this, position);
				}
			}
		});
	}

	private ListView createList(ArrayAdapter<CharSequence> adapter) {
		ListView lv = new ListView(getContext());
		lv.setAdapter(adapter);
		// No spacing, so the list fills the custom area. A later list replaces this view, so a
		// dialog shows only one list.
		setView(lv, 0, 0, 0, 0);
		return lv;
	}
}
