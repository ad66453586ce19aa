package com.prividex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

/**
 * Recipients field. EmailAddressHelper gives it the e-mail filter, tokenizer, validator and
 * contact autocompletion; the field itself moves on to the next address on Enter.
 */
public class AddressTextView extends MultiAutoCompleteTextView {

	public AddressTextView(Context context) {
		super(context);
		init();
	}

	public AddressTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AddressTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					// Only the key-up half of an Enter press adds the separator, so one press adds
					// it once.
					if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
						append(", ");
						InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					handled = true;
				}
				return handled;
			}
		});
	}
}
