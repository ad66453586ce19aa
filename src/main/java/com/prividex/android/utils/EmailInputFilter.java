package com.prividex.android.utils;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Recipient field filter: a space typed right after a complete address (an '@' followed by a dot
 * since the last comma) is turned into the ", " separator.
 */
public class EmailInputFilter implements InputFilter {

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Anything other than one typed space, such as a paste, passes unchanged.
		if (end - start != 1 || source.charAt(start) != ' ') {
			return null;
		}
		boolean dotFound = false;
		// Scans backwards from the insertion point and stops at the previous comma.
		for (int i = dstart - 1; i >= 0; i--) {
			char c = dest.charAt(i);
			if (c == ',') {
				return null;
			} else if (c == '.') {
				dotFound = true;
			} else if (c == '@') {
				// Reaching '@' before any dot means no dot follows the '@'.
				if (!dotFound) {
					return null;
				}
				if (source instanceof Spanned) {
					// Appending the typed space keeps the source's spans.
					SpannableStringBuilder sb = new SpannableStringBuilder(",");
					sb.append(source, start, end);
					return sb;
				}
				return ", ";
			}
		}
		return null;
	}
}
