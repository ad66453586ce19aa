/*
 * Shows and edits the settings of one stored account, chosen by the email passed in the launching
 * intent. When the screen opens, it asks the server for the account's notification frequency and
 * redraws the options section when the answer arrives. The options section has two entries: one
 * picks a notification frequency and the other removes the account. Sign-in and log-out dialog
 * listeners change the account's login state and token. Every change is written back through the
 * FlipSettings singleton and is followed by a ShareData query.
 */
package com.prividex.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.soap.FlipShareTaskListener;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.LogOutTask;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.widgets.SettingsExpandableItem;
import com.prividex.android.widgets.SettingsItem;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.GetNotificationFrequencyTask;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.FlipException;

import java.text.MessageFormat;

public class AccountSettings extends FlipSettingsActivity
{
	/**
	 * Intent extra key for the account email; onCreate uses the looked-up account without a null
	 * check, so the extra must name a stored account.
	 */
	public static final String PARAM_EMAIL = "account.email";
	/**
	 * The account shown; the option items read it through the activity cast from their view's
	 * context.
	 */
	private AccountInfo currentAccount;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_settings);
		setTitle(R.string.title_accounts);
		
        // Reaches into the window's view tree by position: decor view, then first child as a
        // LinearLayout, then its second child (after the action-mode stub) as the title
        // FrameLayout. A different window layout breaks these casts with a ClassCastException.
        ViewGroup decorView = (ViewGroup)getWindow().getDecorView();
        LinearLayout contentView = (LinearLayout)decorView.getChildAt(0);
        FrameLayout titleBar = (FrameLayout)contentView.getChildAt(1);
        
        // quick hack to center the title text
        ((TextView)titleBar.getChildAt(0)).setGravity(Gravity.CENTER);
		
		// The email from the intent selects the account that every later callback and option item
		// works on.
		String accountEmail = getIntent().getStringExtra(PARAM_EMAIL);
		currentAccount = FlipSettings.GetInstance().getAccountByEmail(accountEmail);
		
        try
        {
        	// TaskListener is wrapped together with a Handler made here, and onCreate runs on the
        	// main thread, so the Handler is bound to that thread's looper.
        	FlipShareTask.ITaskListener listener = new TaskListener();
        	listener = new FlipShareTaskListener(listener, new Handler());
        	// The task object is not kept and the taskId is null; its result reaches the screen
        	// only through TaskListener.onSuccess.
        	new GetNotificationFrequencyTask(currentAccount.getAuthorizationToken(), listener, null);
        }
        catch(FlipException fe)
        {
        }

		// Runs after the task has been started, so the info text does not wait for the network
		// reply.
		setupControls();
	}
	
	/**
	 * Fills the Info label: for a logged-in account the format string gets the email as argument
	 * {0}; otherwise it shows the sign-in prompt. It is called again after each sign-in or
	 * log-out.
	 */
	private void setupControls()
	{
		TextView tv = (TextView)findViewById(R.id.Info);
		if (currentAccount.isLogged())
		{
			String info = getResources().getString(R.string.account_info_format);
			info = MessageFormat.format(info, currentAccount.getEmail());
			tv.setText(info);
		}
		else
		{
			String info = getResources().getString(R.string.account_info_sign_in);
			tv.setText(info);
		}
	}
	
	@Override
	public void refresh()
	{
		// Rebuilds the options section from OPTIONS, so each item's setup runs again and reads the
		// account's current frequency.
		createSection(R.id.Options, OPTIONS);
    }
	
	/**
	 * Static listener for LogOutTask; the taskId it receives is the AccountInfo passed as the
	 * task's third argument, which is how it knows which account to drop.
	 */
	private static FlipShareTask.ITaskListener listener_ = new FlipShareTask.ITaskListener()
	{
		public void onSuccess(Object taskId, Object obj)
		{
			AccountInfo acct = (AccountInfo)taskId;
			
            // Removal comes before the count check, so the count excludes the account being
            // removed.
            FlipSettings.GetInstance().removeAccountByEmail(acct.getEmail());
            
            // A new primary is picked only when the removed account was primary and other accounts
            // remain; if no authorized account is found, none becomes primary.
            if (acct.isPrimaryAccount() && FlipSettings.GetInstance().getAccountCount() > 0)
            {
            	AccountInfo newPrimaryAccount = MiscUtils.getFirstAuthorizedAccount();
            	if (newPrimaryAccount != null)
            	{
            		newPrimaryAccount.setPrimaryAccount(true);
            	}
            }
            
            FlipSettings.GetInstance().saveSettings();
			ShareData.queryNow(false);
		}
		
		public void onFailure(Object taskId, FlipException exception)
		{			
			Logger.e("failed to delete the account", exception);	
		}	
	};
	
	/**
	 * Option entries in display order; each item reaches its activity by casting its view's
	 * context to AccountSettings.
	 */
	private static final FlipSettingsActivity.ItemInfo[] OPTIONS =
	{
        new FlipSettingsActivity.ItemInfo(0, R.string.account_yes, FlipSettingsActivity.ItemType.EXPANDABLE)
		{
			@Override
			void setup(SettingsItem item)
			{
				super.setup(item);
				SettingsExpandableItem sei = (SettingsExpandableItem)item;
				AccountSettings accountSettings = (AccountSettings)item.getContext();
				String[] labels = accountSettings.getResources().getStringArray(R.array.account_notification_labels);
				// The label is indexed by the enum ordinal, so account_notification_labels must
				// list one entry per Frequency value in enum order, e.g. ordinal 2 shows
				// labels[2].
				String freq = labels[accountSettings.currentAccount.getFrequency().frequency_.ordinal()];
				item.setInfo(iconId_, Html.fromHtml(freq));
				sei.setData("");
			}
			
			@Override
            public void onClick(View v)
			{
				final AccountSettings accountSettings = (AccountSettings)v.getContext();
				String[] items = accountSettings.getResources().getStringArray(R.array.account_notification_menu);
				// The current frequency's ordinal pre-selects the matching row of the menu.
				int selected = accountSettings.currentAccount.getFrequency().frequency_.ordinal();
				
				FlipAlertDialog dialog = new FlipAlertDialog(v.getContext());
				dialog.setTitle(R.string.account_notification_title);
				dialog.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int which)
                    {
    					// The chosen row is mapped back by position, so account_notification_menu
    					// must follow the Frequency enum order just as the labels do.
    					NotificationFrequency.Frequency freq = NotificationFrequency.Frequency.values()[which];
    					accountSettings.currentAccount.setFrequency(freq);
    					FlipSettings.GetInstance().saveSettings();
    					// Refresh redraws the expandable item so its label shows the new
    					// frequency.
    					accountSettings.refresh();
                    }
				});
				dialog.setButton(R.string.account_notification_menu_cancel, new DialogInterface.OnClickListener()
				{
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	dialog.dismiss();
                    }
				});
				dialog.show();
            }
		},
		new FlipSettingsActivity.ItemInfo(0, R.string.account_remove, FlipSettingsActivity.ItemType.NORMAL)
		{
			@Override
			void setup(SettingsItem item)
			{
				super.setup(item);
			}
			
			@Override
            public void onClick(View v)
			{
				AccountSettings accountSettings = (AccountSettings)v.getContext();
				// Without an active network the removal is refused with a dialog, and no local
				// change is made.
				if (!MiscUtils.hasActiveNetwork(accountSettings))
				{
					MiscUtils.showNoNetworkRemoveAccountDialog(accountSettings);
					return;
				}
				
				//show the dialog to remove the account
				FlipAlertDialog alert = new FlipAlertDialog(accountSettings);
				alert.setTitle(R.string.remove_account_button);
				alert.setMessage(R.string.delete_account);
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						try
            			{
            				// The log-out task is only started here; the local removal below runs
            				// at once and does not wait for the task's result or depend on it.
            				new LogOutTask(accountSettings.currentAccount.getAuthorizationToken(),
            						listener_, accountSettings.currentAccount);
            			}
            			catch(FlipException fe)
            			{
            				Logger.e("cannot start account log out task", fe);
            			}
            			
            			FlipSettings.GetInstance().removeAccountByEmail(accountSettings.currentAccount.getEmail());
                        
                        if (accountSettings.currentAccount.isPrimaryAccount()
                        		&& FlipSettings.GetInstance().getAccountCount() > 0)
                        {
                        	AccountInfo newPrimaryAccount = MiscUtils.getFirstAuthorizedAccount();
                        	if (newPrimaryAccount != null)
                        	{
                        		newPrimaryAccount.setPrimaryAccount(true);
                        	}
                        }
                        
                        FlipSettings.GetInstance().saveSettings();
            			// ShareData is reset before the query so that the removed account's shared
            			// data is not kept.
            			ShareData.Instance().reset();
            			ShareData.queryNow(false);
            			
            			// Closes the screen, since the account it showed no longer exists in
            			// settings.
            			accountSettings.finish();
					}
				});
				alert.setButton2("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
				alert.show();
            }
		}
	};
	
	/**
	 * Confirms, then logs on with the account's email, name and device id; a null token leaves the
	 * account unchanged.
	 */
	private class SigninClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
            FlipAlertDialog dialog = new FlipAlertDialog(v.getContext());
			dialog.setTitle(R.string.account_sign_in);
			dialog.setMessage(R.string.account_sign_in_message);
			dialog.setButton(R.string.account_yes, new DialogInterface.OnClickListener()
			{
                public void onClick(DialogInterface dialog, int which)
        		{
                	try
                	{
                		String deviceId = DeviceUtils.getDeviceIdAsGuid();
                		// logOn is called directly in the dialog's click handler, so the button
                		// waits until the call returns.
                		String authToken = FlipShareService.logOn(currentAccount.getEmail(),
                				currentAccount.getName(), deviceId);
                		if (null != authToken)
                		{
                			currentAccount.setLogged(true);
                			currentAccount.setAuthorizationToken(authToken);
                			// The settings are marked dirty before they are saved.
                			FlipSettings.GetInstance().setDirty(true);
            	        	FlipSettings.GetInstance().saveSettings();
                			ShareData.Instance().reset();
                			setupControls();
                			ShareData.queryNow(false);
                		}
                	}
                	catch(FlipException fe)
                	{
                		Toast.makeText(AccountSettings.this, R.string.account_login_error, Toast.LENGTH_SHORT).show();
                		Logger.e("AccountSettings: Logout Failed", fe);
                	}
                }
			});
			dialog.setButton2(R.string.account_no, null);
			dialog.show();
		}
	}
	
	/**
	 * Confirms, then logs out on the server and only then clears the token, the logged flag and
	 * the primary flag; if logOut throws, the local state stays as it was and a toast is shown.
	 */
	private class LogoutClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			FlipAlertDialog dialog = new FlipAlertDialog(v.getContext());
			dialog.setTitle(R.string.account_logout);
			dialog.setMessage(R.string.account_logout_message);
			dialog.setButton(R.string.account_yes, new DialogInterface.OnClickListener()
			{
                public void onClick(DialogInterface dialog, int which)
        		{
        			try
        			{
        				FlipShareService.logOut(currentAccount.getAuthorizationToken());
                    	currentAccount.setAuthorizationToken(null);
                    	currentAccount.setLogged(false);
                    	currentAccount.setPrimaryAccount(false);
                    	FlipSettings.GetInstance().saveSettings();
    					ShareData.Instance().reset();
    					setupControls();
    					ShareData.queryNow(false);
        			}
                	catch(FlipException fe)
                	{
                		Toast.makeText(AccountSettings.this, R.string.account_logout_error, Toast.LENGTH_SHORT).show();
                		Logger.e("AccountSettings: Logout Failed", fe);
                	}
                }
			});
			dialog.setButton2(R.string.account_no, null);
			dialog.show();
		}
	}
	
	/**
	 * Receives the frequency fetched in onCreate, stores it on the account, saves it and redraws
	 * the options.
	 */
	private class TaskListener implements FlipShareTask.ITaskListener
    {
    	public void onSuccess(Object taskId, Object obj)
    	{
    		NotificationFrequency freq = (NotificationFrequency)obj;
    		currentAccount.setFrequency(freq);
            FlipSettings.GetInstance().saveSettings();
    		refresh();
    	}

    	public void onFailure(Object taskId, FlipException exception)
    	{
    		Logger.w("Could not retrieve notification frequency.", exception);
    	}
    }
}
