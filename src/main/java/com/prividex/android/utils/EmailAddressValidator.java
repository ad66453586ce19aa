/*
 * Accepts recipient text when Address.parse finds at least one address in it, and replaces
 * rejected text with an empty string.
 */
package com.prividex.android.utils;

import android.widget.AutoCompleteTextView;

public class EmailAddressValidator 
	implements AutoCompleteTextView.Validator  {

	@Override
	public CharSequence fixText(CharSequence invalidText) {
		return "";
	}

	@Override
	public boolean isValid(CharSequence text) {
		return (Address.parse(text.toString()).length > 0);
	}

}
