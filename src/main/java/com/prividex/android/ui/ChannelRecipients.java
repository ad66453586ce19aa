/*
 * Collects the email recipients for a channel and hands them back to the caller as a list of
 * address strings. It pre-fills an autocomplete field with the addresses from the intent. The
 * field is given an input filter, an RFC 822 tokenizer, a validator and a contact-suggestion
 * adapter chosen by OS version. Done calls returnResult, which rejects empty or invalid text with
 * a toast and keeps the screen open. Otherwise it returns the parsed addresses under the same
 * extra key with RESULT_OK. An optional "channel" extra is looked up as a Frame, and a warning is
 * logged when none is found.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.Window;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.utils.Address;
import com.prividex.android.utils.EmailAddressAdapter;
import com.prividex.android.utils.EmailAddressAdapter20;
import com.prividex.android.utils.EmailAddressValidator;
import com.prividex.android.utils.EmailInputFilter;
import com.prividex.android.utils.MiscUtils;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.Frame;

import java.util.ArrayList;

/**
 * An activity to get recipients for a channel to be created.
 */

public class ChannelRecipients extends FlipActivity {

	/**
	 * The caller must supply this list extra; the for-each in onCreate throws NullPointerException
	 * when the extra is absent.
	 */
	ArrayList<String> recipients_;
	MultiAutoCompleteTextView toView;
	Frame frame_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// The channel ID is optional; without it frame_ stays null.
    	String channelId = getIntent().getStringExtra("channel");
    	if (null != channelId) {
    		frame_ = ViewPorts.getInstance().getFrameById(channelId);
    		if (null == frame_) {
    			Logger.w("Warning: cannot get frame for channel ID " + channelId);
    		}
    	}
    	
        // A window feature has to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState);
                
        setContentView(R.layout.channel_recipients);
        
        findViewById(R.id.SharingCancel).setVisibility(View.GONE);
        findViewById(R.id.SharingAction).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.ShareBarTitle)).setText(R.string.channel_recipients_title);
        
        // Pre-fill the field with the existing recipients as a comma-separated list.
        toView = (MultiAutoCompleteTextView) findViewById(R.id.RecipientsField);
        recipients_ = getIntent().getStringArrayListExtra(GroupEdit.PARAM_RECIPIENT_LIST);
        
        StringBuffer addressSpec = new StringBuffer(toView.getText().toString().trim());
        for (String recipient : recipients_) {
        	addressSpec.append(recipient).append(", ");       	
        }
        toView.setText(addressSpec);
         
        InputFilter inputFilter = new EmailInputFilter();
    	InputFilter[] inputFilters = { inputFilter };
    	EmailAddressValidator validator = new EmailAddressValidator();

    	// The filter limits what can be typed, the tokenizer splits the text into comma-separated
    	// RFC 822 tokens for completion, and the validator checks entries when the widget
    	// validates.
    	toView.setFilters(inputFilters);
        toView.setTokenizer(new Rfc822Tokenizer());
        toView.setValidator(validator);
        // The suggestion adapter is picked by platform version: one class for version 2.0 and
        // later, another for older releases.
        if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_0) {
            EmailAddressAdapter20 adapter = new EmailAddressAdapter20(this);
            toView.setAdapter(adapter);
        } else {
            EmailAddressAdapter adapter = new EmailAddressAdapter(this);
            toView.setAdapter(adapter);
        }
                
        View doneBtn = findViewById(R.id.ChannelRecipientsDone);
        doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnResult();
			}
        });
    } 
        
	void returnResult() {
			
	    // Whitespace-only text counts as empty, so no recipients are returned.
	    if (toView.getText().toString().trim().length() == 0) {
		  	Logger.i("no recipient");
		   	Toast toast = Toast.makeText(this, R.string.email_error_no_recipients, Toast.LENGTH_SHORT);
		   	toast.show();
		} else {
		   	
		   	// if multiple email addresses are provided, parse them into individual addresses
		   	Address[] addresses = Address.parse(toView.getText().toString().trim());
		   	// get the comma-separated lists of email addresses
		   	String addressList = Address.toString(addresses);
		   	
		   	// The input is accepted only when the re-joined address list is non-null, non-empty
		   	// and passes isAllValid as a whole; otherwise a toast is shown and the activity stays
		   	// open.
		   	if (addressList == null || addressList.length() == 0 || !Address.isAllValid(addressList)) {
				Logger.i("invalid recipient");
				Toast toast = Toast.makeText(this, R.string.email_error_invalid_email, Toast.LENGTH_SHORT);
				toast.show();
		   	} else {
		   		// One string per parsed Address, in the order they appear in the field, taken from
		   		// getAddress.
		   		ArrayList<String>recipients = new ArrayList<String>();
		   		for (Address a : addresses) {
		   			recipients.add(a.getAddress());
		   		}
		    	Intent result = new Intent();
				result.putStringArrayListExtra(GroupEdit.PARAM_RECIPIENT_LIST, recipients);
				setResult(Activity.RESULT_OK, result);
				finish();
		   	}
		}		
	}
}
