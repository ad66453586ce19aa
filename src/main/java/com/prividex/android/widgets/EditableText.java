/*
 * An EditText whose getEditableText returns null while the view is disabled, so callers fetching
 * the editable to change its text get nothing to edit.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditableText extends EditText {
	

	public EditableText(Context context) {
		super(context);
	}

	public EditableText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditableText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Editable getEditableText() {
		return isEnabled() ? super.getEditableText() : null;
	}

}
