/*
 * Collects email recipients and sends the selected media to them by email. The base screen's
 * onCreate calls setScreenLayout, which sets up two things: the recipient field, with an address
 * filter, RFC 822 tokenizer, validator and contact autocompletion, and the reshare toggle.
 * Recipients can be typed in, or can come from the recipient list screen or the contact picker
 * through onActivityResult. They are kept both as text in the field and in recipients_. When
 * sharing starts, the field text is validated and parsed back into recipients_, one email transfer
 * starts per media item, and the recipients go to ContactService before the screen finishes with
 * RESULT_OK.
 */
package com.prividex.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.util.Rfc822Tokenizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.service.ContactService;
import com.prividex.android.utils.Address;
import com.prividex.android.utils.ContactsUtils;
import com.prividex.android.utils.ContactsUtils20;
import com.prividex.android.utils.EmailAddressAdapter;
import com.prividex.android.utils.EmailAddressAdapter20;
import com.prividex.android.utils.EmailAddressValidator;
import com.prividex.android.utils.EmailInputFilter;
import com.prividex.android.utils.IContactUtils;
import com.prividex.android.utils.MediaTrackerShareByEmail;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.MultiShare;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Vector;

public class ShareByEmail extends ShareDetailsScreen
{

    private static final String PARAM_RECIPIENTS = "recipients";

    /**
     * Contact access helper, chosen in onCreate by whether ContactsUtils20 can be used; supplies
     * the contact picker URI and the email lookup for a picked contact.
     */
    private IContactUtils contacts_;
    protected TextView descriptionview;

    protected TextView titleField;

    /**
     * Request code for the recipient list screen; onActivityResult tells its result apart from the
     * contact picker's by this value.
     */
    static int REQUEST_ADDRESS_PICKER = 1;

    private MultiAutoCompleteTextView emailTo_;

    protected static final int REQUEST_CONTACT_PICKER = 0;

    /**
     * Parsed recipient addresses, rebuilt from the field text by updateRecipients, replaced by the
     * recipient list result, and saved and restored with instance state.
     */
    private Vector<String> recipients_ = new Vector<String>();

    /**
     * Whether recipients may reshare; starts on and is flipped by the ReshareView row, whose check
     * image uses level 1 for on and 0 for off.
     */
    protected boolean reshare_ = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base class starts at -1; 0 makes the first media item the one
        // getMediaInfo(previouslySelectedPosition) refers to.
        previouslySelectedPosition = 0;
        if (this.mediaToShare_.size() == 0)
        {
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
        if (ContactsUtils20.canUse())
            contacts_ = new ContactsUtils20();
        else
            contacts_ = new ContactsUtils();

        if (savedInstanceState != null)
        {
            String[] recipients = savedInstanceState.getStringArray(PARAM_RECIPIENTS);
            int i;
            // Saved arrays can hold a null entry, because onSaveInstanceState converts an empty
            // vector with toArray(new String[1]) and gets a one-element array holding null, so
            // null and empty strings are skipped here.
            for (i = 0; i < recipients.length; i++)
            {
                if ((recipients[i] != null) && (recipients[i].length() > 0))
                {
                    recipients_.add(recipients[i]);
                }
            }

        }
    }

    /**
     * Builds the email layout; the base onCreate calls this before initializeSharingBar, which
     * looks up views such as SharingTargetName inside this layout.
     */
    protected void setScreenLayout()
    {
        setContentView(R.layout.share_email);

        ImageView reshareChk = (ImageView) this.findViewById(R.id.CheckReshare);
        reshareChk.setImageLevel(reshare_ ? 1 : 0);

        View reshareView = this.findViewById(R.id.ReshareView);
        reshareView.setOnClickListener(new View.OnClickListener()
        {
            
            public void onClick(View v)
            {
                ImageView reshareChk = (ImageView) ShareByEmail.this.findViewById(R.id.CheckReshare);
                // Flips the flag and keeps the image level in step: true gives level 1, false
                // gives level 0.
                reshare_ = !reshare_;
                reshareChk.setImageLevel(reshare_ ? 1 : 0);
            }
        });


        emailTo_ = (MultiAutoCompleteTextView) findViewById(R.id.SharingTargetName);

        // add handler for Enter key
        emailTo_.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // IME_NULL covers the Enter key of a hardware keyboard, IME_ACTION_DONE the soft
                // keyboard's done action.
                if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_DONE))
                {
                    // Enter delivers both a down and an up event; acting only on ACTION_UP appends
                    // the separator once per key press, while a done action that arrives with no
                    // event appends nothing.
                    boolean eventCapturedAndConsumed = (event != null && event.getAction() == KeyEvent.ACTION_UP);
                    if (eventCapturedAndConsumed)
                    {
                        // move to the next address.
                        emailTo_.append(", ");
                        // make the keyboard go away.
                        InputMethodManager in = (InputMethodManager) ShareByEmail.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getApplicationWindowToken(), 2); //2 means IMM.HIDE_NOT_ALWAYS
                    }
                    // Both the down and the up event are reported as handled, so the field does
                    // not receive a raw newline.
                    handled = true;
                }
                return handled;
            }
        });

        // add the filter.
        InputFilter filterEMailAddress = new EmailInputFilter();
        // setFilters replaces every filter on the field, so this email filter is the only one in
        // effect.
        InputFilter[] filterGroup = new InputFilter[1];
        filterGroup[0] = filterEMailAddress;

        // add validator
        EmailAddressValidator addressValidator = new EmailAddressValidator();

        // set the adapter and start the autocompletion
        emailTo_.setFilters(filterGroup);
        // Rfc822Tokenizer splits the text into comma-separated addresses, so completion and
        // validation apply to the address being typed rather than the whole field.
        emailTo_.setTokenizer(new Rfc822Tokenizer());
        emailTo_.setValidator(addressValidator);
        // Selects the adapter by OS version: EmailAddressAdapter20 from version 2.0 on,
        // EmailAddressAdapter below it.
        if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_0)
        {
            EmailAddressAdapter20 adapter = new EmailAddressAdapter20(this);
            emailTo_.setAdapter(adapter);
        }
        else
        {
            EmailAddressAdapter adapter = new EmailAddressAdapter(this);
            emailTo_.setAdapter(adapter);
        }   

        descriptionview = (TextView) findViewById(R.id.ShareDescriptionField);
        titleField = (TextView) findViewById(R.id.ShareTitleField);
        setDescriptionDefaultText(descriptionview);
        titleField.setHint(R.string.channel_hint_title);
        previouslySelectedPosition = 0;
    }

    @Override
    protected String getTargetName()
    {
        // Joins the recipients with ", ", e.g. ["A", "B"] gives "A, B" and an empty list gives "".
        // The base onCreate calls this through setSharingTarget before this class's onCreate
        // restores saved recipients.
        String result = "";
        for (String recipient : recipients_)
        {
            if (result.length() > 0)
                result += ", ";
            result += recipient;
        }
        return result;
    }

    @Override
    protected String getTargetVerb()
    {
    	return getResources().getString(R.string.share_target_verb_email);
    }

    @Override
    protected int getTargetIcon()
    {
        return R.drawable.g930_043_n_email_gray;
    }

    @Override
    protected String getSharingPartner()
    {
        // Partner name passed to the usage tracker by the base startSharing.
        return "EMAIL";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // An empty vector yields a one-element array holding null here; onCreate skips such
        // entries when restoring.
        outState.putStringArray(PARAM_RECIPIENTS, recipients_.toArray(new String[1]));
    }

    /**
     * Only appends the address and a ", " separator to the field; recipients_ is updated
     * separately, and the result is always true.
     */
    protected boolean addRecipient(String recipient)
    {
        addAddress(emailTo_, recipient);
        return true;
    }

    @Override
    public void onActivityResult(final int reqCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        // A cancelled picker leaves the field and recipients_ untouched.
        if (resultCode == RESULT_OK)
        {
            if (reqCode == REQUEST_ADDRESS_PICKER)
            {
                if (data != null)
                {
                    // The recipient list screen returns the whole list, so the field and
                    // recipients_ are cleared and rebuilt from it rather than added to.
                    ArrayList<String> recipients = data.getStringArrayListExtra(GroupEdit.PARAM_RECIPIENT_LIST);
                    if (recipients != null)
                    {
                        emailTo_.setText("");
                        recipients_.clear();
                        for (String recipient : recipients)
                        {
                            recipients_.add(recipient);
                            addRecipient(recipient);
                        }
                    }

                }
            }
            else if (reqCode == REQUEST_CONTACT_PICKER)
            {
                // The picked contact URI is resolved to all of that contact's email addresses;
                // their count decides whether to warn, add directly or ask.
                Uri uri = data.getData();

                final Vector<String> emails = contacts_.getEmailFromUri(this, uri);
                switch (emails.size())
                {
                    // A contact without an email address gets an informational dialog and nothing
                    // is added.
                    case 0:
                        {
                            FlipAlertDialog dialog = new FlipAlertDialog(this);
                            dialog.setTitle(getResources().getString(R.string.share_email_title));
                            dialog.setMessage(getResources().getString(R.string.email_contact_no_email));
                            dialog.setButton(getResources().getString(R.string.share_email_button), new DialogInterface.OnClickListener()
                            {
                                
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                        break;

                    case 1:
                        addRecipient(emails.elementAt(0));
                        break;

                    // Two or more addresses are offered as a list, and only the tapped one is
                    // appended to the field.
                    default:
                        FlipAlertDialog dialog = new FlipAlertDialog(this);
                        dialog.setTitle(getResources().getString(R.string.share_email_title));
                        dialog.setItems(emails.toArray(new String[1]), new DialogInterface.OnClickListener()
                        {
                            
                            public void onClick(DialogInterface dialog, int which)
                            {
                                addRecipient(emails.get(which));
                            }
                        });
                        dialog.show();
                        break;
                }
            }
        }
    }

    @Override
    protected void startSharing()
    {
        // The base step records usage and hides the keyboard, and it runs before the network and
        // recipient checks below, so it happens even when sharing stops at a dialog or toast.
        super.startSharing();
        if (!MiscUtils.hasActiveNetwork(this))
        {
        	MiscUtils.showNoNetworkDialog(this);
        }
        else
        {
            // Checks the raw text first, so an empty field gets the no-recipients message instead
            // of the invalid-address one.
            if (emailTo_.getText().toString().trim().length() == 0)
            {
                Logger.i("no recipient");
                Toast toast = Toast.makeText(this, R.string.email_error_no_recipients, Toast.LENGTH_SHORT);
                toast.show();
            }
            else
            {
                String addressList = getPackedAddresses(emailTo_);
                // A null or empty packed list, or a list that Address.isAllValid rejects, stops
                // sharing with the invalid-email message.
                if ((addressList == null) || (addressList.length() == 0) || !Address.isAllValid(addressList))
                {
                    Logger.i("invalid recipient");
                    Toast toast = Toast.makeText(this, R.string.email_error_invalid_email, Toast.LENGTH_SHORT);
                    toast.show();
                }
                else
                {
                    // updateRecipients clears recipients_ first, so entries from a picker result or
                    // restored state are replaced by the ones parsed from the field.
                    updateRecipients();

                    String title = titleField.getText().toString();
                    String description = descriptionview.getText().toString();


                    // Title and description are escaped for XML before they are handed to the
                    // transfers.
                    title = XMLUtils.stringToXMLString(title);
                    description = XMLUtils.stringToXMLString(description);

                    // Reads the same view as titleField: empty text gives the default subject
                    // resource, otherwise the escaped title is used, so the raw text only decides
                    // which of the two applies.
                    String subject = ((EditText) findViewById(R.id.ShareTitleField)).getText().toString();
                    if (subject == null || subject.length() == 0)
                        subject = getResources().getString(R.string.email_default_subject);
                    else
                        subject = title;

                    // MultiShare is filled with every item before any tracker is created, so each
                    // transfer gets a group that already holds all the media sent together.
                    MultiShare multiShare = new MultiShare();
                    for (int i = 0; i < mediaToShare_.size(); i++)
                    {
                        multiShare.addMedia(mediaToShare_.get(i));
                    }

                    for (int i = 0; i < mediaToShare_.size(); i++)
                    {
                        // Each item gets its own tracker with the same recipients, subject,
                        // description, group and reshare flag.
                        MediaTrackerShareByEmail mediaTracker = new MediaTrackerShareByEmail(mediaToShare_.get(i), recipients_, subject, description, multiShare, reshare_);
                        mediaTracker.startTransfer();
                    }

                    //launch contact service for all emails
                    // if we sent to someone at least
                    ArrayList<String> recipient_array = new ArrayList<String>();
                    // putStringArrayListExtra needs an ArrayList, so the Vector's entries are
                    // copied into one.
                    for (String s : recipients_)
                    {
                        recipient_array.add(s);
                    }

                    if (recipient_array.size() > 0)
                    {
                    	Intent service = new Intent(this, ContactService.class);

                    	service.putStringArrayListExtra(ContactService.RECIPIENTS, recipient_array);
                    	startService(service);
                    }

                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Parses the trimmed field text into Address objects and joins them back into one string with
     * Address.toString; startSharing treats a null or empty result as invalid.
     */
    private String getPackedAddresses(TextView view)
    {
        Address[] addresses = Address.parse(view.getText().toString().trim());
        return Address.toString(addresses);
    }

    /**
     * Adds the bare address of each parsed entry to recipients_ without clearing it first;
     * updateRecipients does the clearing.
     */
    private void setRecipients(TextView view)
    {
        Address[] addresses = Address.parse(view.getText().toString().trim());
        for (Address address : addresses)
        {
            recipients_.add(address.getAddress());
        }
    }

    private void addAddress(MultiAutoCompleteTextView v, String addr)
    {
        v.append(addr + ", ");
    }

    private void updateRecipients()
    {
        recipients_.clear();
        setRecipients(emailTo_);
    }

    /**
     * With no autocompletion entries available, opens ChannelRecipients seeded with the recipients
     * freshly parsed from the field; otherwise opens the system contact picker at the URI from
     * contacts_.
     */
    protected void onTargetAddButtonClick()
    {
        if (emailTo_.getAdapter().getCount() == 0)
        {
            Intent intent = new Intent(this, ChannelRecipients.class);
            updateRecipients();
            intent.putExtra(GroupEdit.PARAM_RECIPIENT_LIST, recipients_);
            startActivityForResult(intent, REQUEST_ADDRESS_PICKER);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, contacts_.getContactsUri());
            startActivityForResult(intent, REQUEST_CONTACT_PICKER);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Gallery item taps need no handling on this screen.
        return;
    }

    /**
     * Shows the stored title and description of the media at this position. A missing description
     * falls back to the default text, and a missing or empty title clears the field and shows the
     * hint. The position is recorded only when info exists for it.
     */
    private void setFields(int position)
    {
    	MediaInfo mediaInfo = getMediaInfo(position);
    	if(mediaInfo != null && mediaInfo.getDescription() != null)
    	{
    		descriptionview.setText(mediaInfo.getDescription());
    	}
    	else
    	{
    		setDescriptionDefaultText(descriptionview);
    	}

    	if(mediaInfo != null)
    	{
    		if(mediaInfo.getTitle() != null && mediaInfo.getTitle().length() != 0)
    		{
    			titleField.setText(mediaInfo.getTitle());
    		}
    		else
    		{
    			titleField.setHint(R.string.channel_hint_title);
    			titleField.setText("");
    		} 	
    		previouslySelectedPosition = position;
    	}
    }

    /**
     * Stores the escaped field contents into the info of the last selected item, falling back to
     * the first item when that position has no info.
     */
    private void setMediaInfo()
    {
    	MediaInfo mediaInfo = getMediaInfo(previouslySelectedPosition);
    	if(mediaInfo == null)
    	{
    		mediaInfo = getMediaInfo(0);
    	}
    	String title = titleField.getText().toString();
    	String description = descriptionview.getText().toString();
    	title = XMLUtils.stringToXMLString(title);
    	description = XMLUtils.stringToXMLString(description);
    	mediaInfo.setDescription(description);
    	mediaInfo.setTitle(title);
    }
}
