/*
 * Prepares a MultiAutoCompleteTextView as a recipient field and converts between its text and
 * lists of addresses. The constructor installs a single input filter, an RFC 822 tokenizer, an
 * address validator and an autocompletion adapter chosen by Android version. The other methods
 * write, append or read comma-separated addresses in that same view.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.util.Rfc822Tokenizer;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class EmailAddressHelper {

	protected MultiAutoCompleteTextView textView;
	protected Context context;
	
	public EmailAddressHelper(MultiAutoCompleteTextView textView, Context context) {
		
		this.textView = textView;
		this.context = context;
		
		InputFilter recipientFilter = new EmailInputFilter();
		InputFilter[] recipientFilters = new InputFilter[1];
		recipientFilters[0] = recipientFilter;
		
		EmailAddressValidator addressValidator = new EmailAddressValidator();

		// Set Filters.
		textView.setFilters(recipientFilters);
		
		// Set Tokenizer.
		textView.setTokenizer(new Rfc822Tokenizer());
		
		// Set Validator.
		textView.setValidator(addressValidator);
		
		// Set the autocompletion adapter matching the OS version.
		if( MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_0 ) {
			EmailAddressAdapter20 adapter = new EmailAddressAdapter20(context);
			textView.setAdapter(adapter);
		}
		else {
			EmailAddressAdapter adapter = new EmailAddressAdapter(context);
			textView.setAdapter(adapter);
		}
	}
	
	/**
	 * Replaces the field's text with each recipient followed by a comma, e.g. ["a@x", "b@y"] gives
	 * "a@x,b@y,". An empty list clears the field.
	 */
	public void setRecipients( ArrayList<String> recipients ) {
		StringBuffer addressSpec = new StringBuffer();
		for (String recipient : recipients) {
			addressSpec.append(recipient).append(",");
		}
		textView.setText(addressSpec);
	}
	
	public ArrayList<String> parseRecipients() {

		ArrayList<String> recipients = new ArrayList<String>();
		
		String recipientText = textView.getText().toString();
       
        // Any run of spaces, commas or newlines separates tokens, so "a@x, b@y," gives two entries
        // and never an empty one.
        StringTokenizer tokenizer = new StringTokenizer(recipientText, " ,\n");
        recipients.clear();
        
        while(tokenizer.hasMoreTokens()) {
        	String token = tokenizer.nextToken();
        	recipients.add(token);
        }
        return recipients;
	}
	
	public void addRecipient(String recipient ) {

		// The trailing ", " makes the next typed address start a new token.
		textView.append( recipient + ", " );
	}
}
