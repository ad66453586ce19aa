/*
 * Screen that creates a new contact group or edits an existing one, with the recipients typed into
 * an address field or picked from contacts. In create mode the Create button validates the name
 * and addresses, CreateGroupTask builds contacts and the group on the service, and the new id is
 * handed to ChannelReview, whose result this screen returns. In edit mode GetGroupRecipientsTask
 * first loads the current members into recipients_, origRecipients_ and groupContactMap. Save then
 * either recreates the group under the new name and deletes the old one, or runs UpdateGroup to
 * apply the member differences. The flag fields record what changed so that Save can tell whether
 * there is anything to send.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.timeline.Group;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.AsyncCallback;
import com.prividex.android.utils.ContactsUtils;
import com.prividex.android.utils.ContactsUtils20;
import com.prividex.android.utils.EmailAddressHelper;
import com.prividex.android.utils.IContactUtils;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.UpdateContactList;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class GroupEdit extends FlipActivity
{
  private static final int DIALOG_PROGRESS_ID   = 0;

  protected static final int REQUEST_ADDRESS_PICKER  = 1;
  protected static final int REQUEST_REVIEW          = 2;
  protected static final int REQUEST_CONTACT_PICKER  = 3;

  public static String PARAM_RECIPIENT_LIST   = "recipient_list";
  public static String PARAM_EDIT_STATUS      = "edit_status";
  public static String PARAM_DELETED          = "edit_deleted";
  public static String PARAM_RESHARE          = "reshare";
  public static String PARAM_SAVED            = "edit_saved";

  public static String PARAM_GROUP            = "group";
  public static String PARAM_GROUP_ID         = "groupId";
  public static String PARAM_GROUP_NAME       = "groupName";

  public static String PARAM_ORIG_RECIPIENTS  = "recipients_original";
  public static String PARAM_NO_DELETE        = "no_delete_button";

  public static String PARAM_EDIT             = "edit";

  /**
   * Current recipient addresses, refreshed from the address field by parseRecipients() before most
   * actions that use them.
   */
  protected ArrayList <String> recipients_;
  protected boolean reshare_;
  /**
   * Members as they were before editing, the baseline that UpdateGroup diffs recipients_ against;
   * null until contacts load or the address picker first returns.
   */
  protected ArrayList <String> origRecipients_;
  protected Vector<MediaInstance> mediaToAdd_;

  /**
   * Service id of the group, taken from the launch extras or from a just-created group, and passed
   * on to the review screen.
   */
  protected String groupId_ = null;
  protected EmailAddressHelper emailAddressHelper;
  /**
   * Set by the address field's watcher when the user types, which makes saveGroup re-parse the
   * field and count it as a change.
   */
  protected boolean recipientsTextViewChanged = false;
  /**
   * Raised around programmatic setRecipients calls so that the watcher does not mistake them for
   * user typing.
   */
  protected boolean settingRecipientsText = false;
  protected Group group;
  /**
   * Set on any edit of the name field while a group exists; it selects the rename path in
   * saveGroup, even for a change of letter case only.
   */
  protected boolean groupNameChanged = false;
  protected boolean editing = false;
  /**
   * Maps each member email to its contact id on the service, which UpdateGroup needs to remove
   * that contact from the group.
   */
  protected HashMap<String,String>groupContactMap = new HashMap<String,String>();
  /**
   * Marks recipients replaced by the picker or by loading the group, so that Save counts them as
   * changed.
   */
  protected boolean recipientsChanged = false;

  private AddressTextView addressTextView;
  private IContactUtils contacts_;

  /**
   * Builds the screen from the launch extras and shows only the buttons for the current mode:
   * Create when not editing, Delete and Save when editing.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.group_edit);

    // Picks the contacts helper that fits the platform's contacts API; addButtonClick and the
    // contact picker result both use it.
    if (ContactsUtils20.canUse())
    {
      contacts_ = new ContactsUtils20();
    }
    else
    {
      contacts_ = new ContactsUtils();
    }

    // Load initial data
    recipients_ = new ArrayList <String>();

    addressTextView = (AddressTextView) findViewById(R.id.SharingTargetName);
    // Everything that depends on the extras is skipped when the activity starts without any,
    // leaving an empty, new group.
    final Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      editing = extras.getBoolean(PARAM_EDIT);
      group = (Group) extras.getParcelable(PARAM_GROUP);
      TextView groupNameView = (TextView) findViewById(R.id.GroupName);
      String groupName = extras.getString(PARAM_GROUP_NAME);
      // A non-empty name in the extras wins over the name carried by the Group object.
      if (groupName != null && groupName.length() > 0)
      {
        groupNameView.setText(groupName);
      }
      else if (group != null)
      {
        groupNameView.setText(group.getName());
      }

      String groupID = extras.getString(PARAM_GROUP_ID);
      if (groupID != null && groupID.length() > 0)
      {
        groupId_ = groupID;
      }
      // With only an id, a minimal Group is built with the primary account's token so that its
      // members can still be read; its name is null if no name extra was given.
      if (group == null && groupId_ != null)
      {
        group = new Group(groupName);
        group.setId(groupId_);
        group.setAuthToken(MiscUtils.getPrimaryAccount().getAuthorizationToken());
      }

      // An empty or absent list leaves recipients_ as the empty list made above.
      ArrayList<String> orig_recipients = extras.getStringArrayList(PARAM_ORIG_RECIPIENTS);
      if (orig_recipients != null && orig_recipients.size() > 0)
      {
        recipients_ = orig_recipients;
      }
      // The load runs in the background; its results overwrite recipients_ and the address field
      // when it finishes.
      if (group != null)
      {
        new GetGroupRecipientsTask().execute((Void[]) null);
      }
    }

    View cancelButton = findViewById(R.id.SharingCancel);
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    TextView titleText = (TextView) findViewById(R.id.ShareBarTitle);
    if (editing)
    {
      titleText.setText(R.string.share_target_edit_channel);
    }
    else
    {
      titleText.setText(R.string.channel_edit_title);
    }

    TextView groupNameView = (TextView) findViewById(R.id.GroupName);
    groupNameView.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void beforeTextChanged(CharSequence s, int start,
          int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start,
          int before, int count)
      {
        // Edits while no group exists are not tracked, so groupNameChanged only matters for
        // existing groups.
        if (group != null)
        {
          groupNameChanged = true;
        }
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    });

    mediaToAdd_ = IntentUtils.getIntentMedia(getIntent());

    // To enable change Group recipients
    addressTextView.addTextChangedListener(new TextWatcher()
    {

      @Override
      public void afterTextChanged(Editable s)
      {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count)
      {
        // Only user edits count; text set by code runs while settingRecipientsText is true.
        if (!settingRecipientsText)
        {
          recipientsTextViewChanged = true;
        }
      }

    });

    // The helper parses and sets the address field's text; recipients_ is kept in step with it
    // through parseRecipients() and setRecipients().
    emailAddressHelper = new EmailAddressHelper(addressTextView, this);

    View rcpAdd = findViewById(R.id.SharingTargetIconAdd);
    rcpAdd.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View arg0)
      {
        addButtonClick();
      }
    });

    // Create is shown only for a new group; editing uses Save and Delete instead.
    View review = findViewById(R.id.BtnCreate);
    if (editing)
    {
      review.setVisibility(View.GONE);
    }
    else
    {
      review.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          reviewChannel();
        }
      });
    }

    View delete = findViewById(R.id.BtnDelete);
    if (!editing)
    {
      delete.setVisibility(View.GONE);
    }
    else
    {
      delete.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View arg0)
        {
          deleteGroup();
        }
      });
    }

    View save = findViewById(R.id.BtnSave);
    if (!editing)
    {
      save.setVisibility(View.GONE);
    }
    else
    {
      save.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View arg0)
        {
          saveGroup();
        }
      });
    }
  }

  /**
   * With no device contacts, opens the in-app ChannelRecipients picker seeded with the addresses
   * typed so far; otherwise opens the system contact picker. Results arrive in onActivityResult
   * under the matching request code.
   */
  protected void addButtonClick()
  {
    if (contacts_.getContactCount(this) == 0)
    {
      // Launch intent to address picker
      Intent intent = new Intent(GroupEdit.this, ChannelRecipients.class);

      // Set intent parameters
      recipients_ = emailAddressHelper.parseRecipients();
      intent.putExtra(PARAM_RECIPIENT_LIST, recipients_);

      // Launch intent
      startActivityForResult(intent, REQUEST_ADDRESS_PICKER);
    }
    else
    {
      Intent intent = new Intent(Intent.ACTION_PICK, contacts_.getContactsUri());
      startActivityForResult(intent, REQUEST_CONTACT_PICKER);
    }
  }

  /**
   * Applies the edits to an existing group, so it needs group to be non-null.
   */
  private void saveGroup()
  {
    // Typed text is parsed only if the user changed it, so recipients loaded or picked earlier
    // stay as they are.
    if (recipientsTextViewChanged)
    {
      recipients_  = emailAddressHelper.parseRecipients();
    }
    // With no change flag set nothing is sent. A successful GetGroupRecipientsTask sets
    // recipientsChanged, so after a load this branch is not taken.
    if (!recipientsChanged
        && !recipientsTextViewChanged
        && !groupNameChanged)
    {
      Toast.makeText(this, R.string.group_no_change, Toast.LENGTH_SHORT).show();
    }
    else
    {
      TextView groupNameView = (TextView) findViewById(R.id.GroupName);
      String groupName = groupNameView.getText().toString();
      // The group's own name, in any letter case, skips the duplicate check, since that check
      // would match the group itself; renaming "Family" to "family" therefore goes straight to
      // saving.
      if (group.getName().equalsIgnoreCase(groupName)
          || !checkDuplicateGroup(groupName))
      {
        showDialog(DIALOG_PROGRESS_ID);

        // A rename creates a new group under the new name with the current recipients and, after
        // that succeeds, deletes the old group; membership-only edits update the group in place.
        if (groupNameChanged)
        {
          // The copy is taken before the task runs, so the delete targets the group as it was.
          final Group groupToDelete = group.copy();
          CreateGroupTask task = new CreateGroupTask(groupName);
          task.setCallback(new AsyncCallback()
          {
            // Runs after creation whatever its outcome; the old group is deleted only when a
            // groupId was returned.
            public void asyncFinished(Object data)
            {
              if (data == null)
              {
                Toast.makeText(GroupEdit.this, "Problems renaming Group " + group.name_,
                    Toast.LENGTH_SHORT).show();
                return;
              }
              try
              {
                FlipShareService.deleteGroup(groupToDelete);
              }
              catch (FlipException e)
              {
                Logger.e("Problems deleting Group ", e);
                Toast.makeText(GroupEdit.this, "Problems deleting Group " + group.name_,
                    Toast.LENGTH_SHORT).show();
              }
              Intent intent = new Intent();
              intent.putExtra(PARAM_EDIT_STATUS, PARAM_SAVED);
              setResult(Activity.RESULT_OK, intent);
              finish();
            }
          });
          task.execute();
        }
        else
        {
          // UpdateGroup dismisses the progress dialog and sets the result when it finishes.
          new UpdateGroup().execute();
        }
      }
    }
  }

  /**
   * Scans the cached group list case-insensitively; on the first match it shows an error toast and
   * returns true.
   */
  private boolean checkDuplicateGroup(String groupName)
  {
    for (Group group : ShareData.Instance().groups_)
    {
      if (group.getName().equalsIgnoreCase(groupName))
      {
        Toast.makeText(this, R.string.channel_error_already_exists, Toast.LENGTH_SHORT).show();
        return true;
      }
    }
    return false;
  }

  /**
   * Fills an intent for the review screen with the parsed recipients, the original recipients, the
   * group id (under the PARAM_GROUP key), the reshare flag, the typed name and any media carried
   * in by the launch intent.
   */
  protected void loadIntent(Intent intent)
  {
    // Set intent parameters
    recipients_  = emailAddressHelper.parseRecipients();
    intent.putExtra(PARAM_RECIPIENT_LIST, recipients_);
    intent.putExtra(PARAM_ORIG_RECIPIENTS, origRecipients_);
    intent.putExtra(PARAM_GROUP, groupId_);
    intent.putExtra(PARAM_RESHARE, reshare_);

    TextView editableGroupNameView = (TextView) findViewById(R.id.GroupName);
    String groupName = editableGroupNameView.getText().toString();
    intent.putExtra(PARAM_GROUP_NAME, groupName);

    IntentUtils.setIntentMedia(intent, mediaToAdd_);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_ADDRESS_PICKER)
    {
      if (resultCode == RESULT_OK && data != null)
      {
        ArrayList<String> recipients = data.getStringArrayListExtra(PARAM_RECIPIENT_LIST);
        if (recipients != null)
        {
          // The list before the first picker result is kept as the baseline; later picker results
          // do not replace it.
          if (origRecipients_ == null)
          {
            origRecipients_ = new ArrayList<String>(recipients_);
          }

          recipients_ = recipients;
          // The guard stops the address field's watcher from setting recipientsTextViewChanged for
          // text that the picker supplied.
          settingRecipientsText = true;
          emailAddressHelper.setRecipients(recipients);
          recipientsChanged = true;
          settingRecipientsText = false;
        }
      }
    }
    else if (requestCode == REQUEST_CONTACT_PICKER)
    {
      if (data != null)
      {
        Uri uri = data.getData();
        final Vector<String> emails = contacts_.getEmailFromUri(this, uri);
        // A contact with no email gets an alert, one email is added at once, and several are
        // offered as a list so the user can choose one.
        switch (emails.size())
        {
          case 0:
          {
            FlipAlertDialog dialog = new FlipAlertDialog(GroupEdit.this);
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
            break;
          }
          case 1:
          {
            addRecipient(emails.elementAt(0));
            break;
          }
          default:
          {
            FlipAlertDialog dialog = new FlipAlertDialog(GroupEdit.this);
            dialog.setTitle(getResources().getString(R.string.share_email_title));
            // The one-slot array is only a type hint; toArray returns a new array sized to the
            // list.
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
    else if (requestCode == REQUEST_REVIEW)
    {
      // Return result status to caller
      Logger.i("GroupEdit onActivityResult");
      // The review screen's result code is passed straight back, and this screen closes with it.
      setResult(resultCode);
      finish();
    }
  }

  /** Add Email recipient */
  protected void addRecipient(String recipient)
  {
    emailAddressHelper.addRecipient(recipient);
  }

  /**
   * Back always closes the screen as cancelled and consumes the key; other keys go to the default
   * handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean result = true;
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      setResult(RESULT_CANCELED);
      finish();
    }
    else
    {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  /**
   * Asks for confirmation first; on confirm it deletes the group on the service, removes it from
   * the cached list and returns RESULT_OK with the status set to PARAM_DELETED. On failure it
   * returns RESULT_CANCELED; both outcomes close the screen.
   */
  protected void deleteGroup()
  {
    FlipAlertDialog dialog = new FlipAlertDialog(this);
    String message = getResources().getString(R.string.group_delete_confirm) +
                      " \"" + group.name_ + "\"";
    dialog.setMessage(message);

    dialog.setButton(R.string.group_delete_group, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        try
        {
          FlipShareService.deleteGroup(group);
          Toast.makeText(GroupEdit.this, "Group deleted " + group.name_, Toast.LENGTH_SHORT).show();
          // Removal from the shared cache keeps later duplicate-name checks from matching the
          // deleted group.
          ShareData.Instance().groups_.remove(group);

          Intent result = new Intent();
          result.putExtra(PARAM_EDIT_STATUS, PARAM_DELETED);
          GroupEdit.this.setResult(Activity.RESULT_OK, result);
          finish();
        }
        catch (FlipException e)
        {
          Logger.e("Problems deleting Group ", e);
          Toast.makeText(GroupEdit.this, "Problems deleting Group " + group.name_,
              Toast.LENGTH_SHORT).show();
          setResult(Activity.RESULT_CANCELED);
          finish();
        }
      }
    });
    dialog.setButton2 (R.string.channel_delete_no, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
      }
    });
    dialog.show();
  }

  /**
   * Create-mode check before a group is built: a blank name, no recipients, an invalid address or
   * a name already in use each show a toast and stop here.
   */
  protected void reviewChannel()
  {
    TextView editableGroupNameView = (TextView) findViewById(R.id.GroupName);
    String groupName = editableGroupNameView.getText().toString();

    // If title is blank, report error to user
    if (groupName.length() == 0)
    {
      Toast toast = Toast.makeText(this, R.string.channel_error_no_title, Toast.LENGTH_SHORT);
      toast.show();
    }
    else
    {
      recipients_  = emailAddressHelper.parseRecipients();

      // If no recipients, error
      if (recipients_.size() == 0)
      {
        Toast toast = Toast.makeText(this, R.string.channel_no_recipient, Toast.LENGTH_SHORT);
        toast.show();
      }
      else
      {
        // Check for any bad email addresses
        for (String email : recipients_)
        {

          // The first invalid address stops the whole check, and its text is placed into the error
          // message.
          try
          {
            ValidationUtils.validateEmail(email);
          }
          catch (FlipException ex)
          {
            Logger.e("bad email address " + email, ex);
            String msg = MessageFormat.format(getResources().
                                              getString(R.string.group_bad_email), email);

            Toast.makeText(GroupEdit.this, msg, Toast.LENGTH_SHORT).show();
            return;
          }
        }

        // checkDuplicateGroup shows its own toast when it finds a match.
        if (!checkDuplicateGroup(groupName))
        {
          CreateGroupTask task = new CreateGroupTask(groupName);
          task.execute();
          showDialog(DIALOG_PROGRESS_ID);
        }
      }
    }
  }

  /** Create Dialog */
  @Override
  public Dialog onCreateDialog(int id)
    {
      // Only DIALOG_PROGRESS_ID produces a dialog; any other id returns null.
      FlipProgressDialog dialog = null;

      switch (id)
      {
        case (DIALOG_PROGRESS_ID):
          dialog = new FlipProgressDialog(this);
          dialog.setMessage(getString(R.string.group_progress));
          dialog.setIcon(R.drawable.progress_icon);
          dialog.setIndeterminate(true);
          // Cancelling the progress dialog closes the whole screen; the running task is left to
          // finish on its own.
          dialog.setCancelable(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              finish();
            }
          });
          break;
      }
      return dialog;
    }

  /**
   * Creates one service contact per recipient, then a contact group holding them. Its result goes
   * to the callback if one is set, otherwise it opens the review screen or closes the screen.
   */
  class CreateGroupTask extends AsyncTask<Void, Void, String>
  {
    /**
     * Set only by the rename path in saveGroup; when it is null the task runs the create-mode
     * flow.
     */
    AsyncCallback callback;
    String groupName_;

    CreateGroupTask(String groupName)
    {
      groupName_ = groupName;
    }

    public void setCallback(AsyncCallback callback)
    {
      this.callback = callback;
    }

    /**
     * Returns the new group id, or null if any step outside the per-contact handling fails.
     */
    @Override
    protected String doInBackground(Void... params)
    {
      // create contacts
      String groupId = null;
      ArrayList<String> contactIds = new ArrayList<String>();
      try
      {
        recipients_ = emailAddressHelper.parseRecipients();

        AccountInfo account = MiscUtils.getPrimaryAccount();
        // If the mapping cannot be downloaded it stays null, and every recipient is then created
        // as a new contact.
        HashMap<String,String> contactMapping = null;
        try
        {
          contactMapping = FlipShareService.downloadContactsMapping(account.getAuthorizationToken());
        }
        catch (FlipException e)
        {
          Logger.e("could not download contacts " + e);
        }

        // A recipient already known to the service reuses its contact id; contacts that cannot be
        // created are logged and left out, so the group can hold fewer members than recipients_.
        for (String recipient : recipients_)
        {
          if (contactMapping != null && contactMapping.containsKey(recipient))
          {
            String contactId = contactMapping.get(recipient);
            contactIds.add(contactId);
          }
          else
          {
            try
            {
              String contactId = FlipShareService.createContact(account.getAuthorizationToken(), recipient, recipient);
              contactIds.add(contactId);
            }
            catch (FlipException ex)
            {
              Logger.e("could not create contact " + recipient, ex);
            }
          }
        }
        groupId = FlipShareService.createContactGroup(account.getAuthorizationToken(), groupName_, contactIds);
        Logger.i("contact group = " + groupId);
        // Refreshes the local contact list so that contacts created above appear there.
        new UpdateContactList(GroupEdit.this).execute();
      }
      catch (Exception e)
      {
        Logger.e("could not create contact list", e);
      }

      return groupId;
    }

    /**
     * Runs on the UI thread and first removes the progress dialog opened by reviewChannel or
     * saveGroup.
     */
    @Override
    protected void onPostExecute(String groupId)
    {
      dismissDialog(DIALOG_PROGRESS_ID);
      // With a callback, a null id is passed on too, and the callback handles the failure.
      if (callback != null)
      {
        callback.asyncFinished(groupId);
      }
      else if (groupId != null)
      {
        groupId_ = groupId;
        Intent intent = new Intent(GroupEdit.this, ChannelReview.class);
        loadIntent(intent);
        startActivityForResult(intent, REQUEST_REVIEW);
      }
      else
      {
        finish();
      }
    }
  }

  /**
   * Brings an existing group's members in line with recipients_: members missing from it are
   * removed, new addresses become contacts, and added contacts are sent to the service in one
   * call. For example, with original [a, b] and current [b, c], a is removed and c is created and
   * added.
   */
  public class UpdateGroup extends AsyncTask<Void, Void, Boolean>
  {
    @Override
    protected Boolean doInBackground(Void... params)
    {
      try
      {
        // delete contacts that are not found in new contact list
        for (String recipient: origRecipients_)
        {
          // The contact id comes from groupContactMap, which is filled only by
          // GetGroupRecipientsTask.
          if (!recipients_.contains(recipient))
          {
            try
            {
              group.deleteContact(recipient);
              FlipShareService.deleteGroupContact(group, groupContactMap.get(recipient));
            }
            catch (FlipException e)
            {
              runOnUiThread(new Runnable()
              {
                @Override
                public void run() {
                  Toast.makeText(GroupEdit.this,
                      "Problems deleting old contact for group " + group.name_,
                      Toast.LENGTH_SHORT).show();
                }
              });
              Logger.e("Problems deleting Group contact ", e);
              // The first failure ends the whole update after queuing a toast on the UI thread;
              // changes already made on the service are not undone.
              return false;
            }
          }
        }

        AccountInfo account = MiscUtils.getPrimaryAccount();
        // Records whether any contact was added, so that the service call and the contact-list
        // refresh run only when needed.
        boolean newContactsFound = false;
        for (String recipient : recipients_)
        {
          // New contacts are collected on the local group first; addGroupContact below sends them.
          if (!origRecipients_.contains(recipient))
          {
            try
            {
              String contactId = FlipShareService.createContact(account.getAuthorizationToken(),
                                                                recipient, recipient);
              group.addContact(contactId, recipient);
              newContactsFound = true;
            }
            catch (FlipException e)
            {
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  Toast.makeText(GroupEdit.this,
                      "Problems adding new contact for group " + group.name_, Toast.LENGTH_SHORT).show();
                }
              });
              Logger.e("Problems creating contact for Group ", e);
              return false;
            }
          }
        }

        if (newContactsFound)
        {
          try
          {
            FlipShareService.addGroupContact(group);
          }
          catch (FlipException e)
          {
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                Toast.makeText(GroupEdit.this,
                    "Problems adding new contact for group " + group.name_, Toast.LENGTH_SHORT).show();
              }
            });
            Logger.e("Problems Updating contacts for Group ", e);
            return false;
          }
          // Refreshes the local contact list with the newly created contacts.
          new UpdateContactList(GroupEdit.this).execute();
        }
      }

      catch (Exception e)
      {
        Logger.e("could not creat contact list", e);
        return false;
      }

      return true;
    }

    /**
     * At the end of this, either the list of contacts were updated or we got an error.
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
      dismissDialog(DIALOG_PROGRESS_ID);
      // On success the screen closes with RESULT_OK and PARAM_SAVED; on failure it stays open so
      // the user can retry.
      if (result)
      {
        Intent intent = new Intent();
        intent.putExtra(PARAM_EDIT_STATUS, PARAM_SAVED);
        GroupEdit.this.setResult(Activity.RESULT_OK, intent);
        finish();
      }
      else
      {
        Toast.makeText(GroupEdit.this, "Problems adding new contact for group " + group.name_,
            Toast.LENGTH_SHORT).show();
      }
    }
  }
  /**
   * Loads the group's members from the service into the Group object and then shows them in the
   * address field, making them the baseline for UpdateGroup.
   */
  public class GetGroupRecipientsTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground(Void... params)
    {
      // A group without an id has nothing stored on the service; a failed read is only logged, and
      // the members then come from whatever the Group already holds.
      if (group != null && group.getId() != null)
      {
        try
        {
          FlipShareService.readContactsForGroup(group);
        }
        catch (FlipException e)
        {
          Logger.e("cannot read group contact list", e);
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
      // If the Group has no contact list, the recipients, the baseline and the field are left
      // unchanged.
      ArrayList<Group.Contact>contacts = group.getContacts();
      groupContactMap.clear();
      if (contacts != null)
      {
        // The loaded addresses replace any recipients passed in through PARAM_ORIG_RECIPIENTS.
        recipients_ = new ArrayList<String>();
        for (Group.Contact contact: contacts)
        {
          recipients_.add(contact.getEmail());
          groupContactMap.put(contact.getEmail(), contact.getId());
        }
        // The copy, not a shared reference, keeps the baseline fixed while recipients_ is replaced
        // later.
        origRecipients_ = new ArrayList<String>(recipients_);
        settingRecipientsText = true;
        emailAddressHelper.setRecipients(recipients_);
        // Marks the loaded list as a change, so Save goes ahead even if the user edits nothing.
        recipientsChanged = true;
        settingRecipientsText = false;
      }
    }
  }
}
