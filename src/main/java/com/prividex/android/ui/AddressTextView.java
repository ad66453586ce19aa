package com.prividex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Recipients field. EmailAddressHelper gives it the e-mail filter, tokenizer, validator and
 * contact autocompletion.
 */
public class AddressTextView extends MultiAutoCompleteTextView {

	/**
	 * The three platform constructors let the view be built in code or inflated from a layout,
	 * with or without a style.
	 */
	public AddressTextView(Context context) {
		super(context);
	}

	public AddressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
