/*
 * Keeps two sharing options, an int of sharing flags and a logon-only boolean, as extras on
 * Intents so they travel from one Activity to the next, and checks the primary account before
 * sharing. The Context overloads read or write the extras of the Activity's own launching Intent.
 * For any other Context they fall back to 0 or false, or do nothing. checkForSharing returns true
 * at once only for a logged-in, non-pending primary account. In every other case it returns false
 * and leaves a dialog for the user to add an account or retry the log-on.
 */
package com.prividex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.ui.AddAccount;
import com.prividex.android.ui.FlipAlertDialog;
import com.prividex.android.ui.R;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareServiceError;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.FlipException;

public class ShareUtils {
	private static final String PARAM_SHARING_FLAGS = "sharing.flags";
	private static final String PARAM_LOGON_ONLY = "sharing.logon_only";
	
	/**
	 * A value callers can carry in the sharing flags extra.
	 */
	public static int FLAG_FAVOR_DIRECT_UPLOAD = 1;
	
	/**
	 * Copies the flags from the current Activity's launching Intent onto the outgoing Intent, so a
	 * chain of screens keeps the same flags; a non-Activity context writes 0.
	 */
	public static void setSharingFlags(Intent intent, Context context) {
		setSharingFlags(intent, getSharingFlags(context));
	}

	public static void setSharingFlags(Intent intent, int flags) {
		intent.putExtra(PARAM_SHARING_FLAGS, flags);
	}

	public static int getSharingFlags(Context context) {
		int flags = 0;
		if (context instanceof Activity) {
			flags = getSharingFlags(((Activity) context).getIntent());
		}
		return flags;
	}

	/**
	 * A missing extra reads as 0, so an Intent that was never given flags behaves like one with no
	 * flags set.
	 */
	public static int getSharingFlags(Intent intent) {
		return intent.getIntExtra(PARAM_SHARING_FLAGS, 0);
	}

	/**
	 * Writes into the Activity's own Intent, so later getLogonOnly(context) calls on the same
	 * Activity see the value; for a non-Activity context the call does nothing.
	 */
	public static void setLogonOnly(Context context, boolean logonOnly) {
		if (context instanceof Activity) {
			setLogonOnly(((Activity) context).getIntent(), logonOnly);
		}
	}

	public static void setLogonOnly(Intent intent, boolean logonOnly) {
		intent.putExtra(PARAM_LOGON_ONLY, logonOnly);
	}

	public static boolean getLogonOnly(Context context) {
		boolean result = false;
		if (context instanceof Activity) {
			result = getLogonOnly(((Activity) context).getIntent());
		}
		return result;
	}

	public static boolean getLogonOnly(Intent intent) {
		return intent.getBooleanExtra(PARAM_LOGON_ONLY, false);
	}

	public final static int RESULT_SHARING_CANCELLED = 1002;
	public final static int RESULT_FAILED = 1003;


	// returns 'true' if it is ok to go on with sharing
	public static boolean checkForSharing(Context context, 
									   final int requestAddAccount,
									   final int requestResendAccount)
	{
		// The context must be an Activity, since it is cast without a check and then used to show
		// dialogs and start AddAccount for a result. The result is decided synchronously: every
		// dialog path returns false before the user answers, so callers must check again after the
		// dialog's outcome, for example in onActivityResult with requestAddAccount.
		final Activity activity = (Activity)context;
		boolean result = false;
		
		final AccountInfo primaryAccount = MiscUtils.getPrimaryAccount();
		if (primaryAccount == null) {
			final AlertDialog alert = new FlipAlertDialog(activity);
			alert.setMessage(activity
					.getString(R.string.verify_email_dialog_add_account_text));
			// Not cancelable, so the back key cannot dismiss it; the user must pick either add
			// account or OK.
			alert.setCancelable(false);
			alert.setButton(
					AlertDialog.BUTTON_POSITIVE,
					activity.getString(R.string.verify_email_dialog_add_account),
					new DialogInterface.OnClickListener() {
						public void onClick(
								final DialogInterface dialog, final int id) {
							// Starting AddAccount for a result lets the caller's onActivityResult
							// recognise its return by requestAddAccount.
							activity.startActivityForResult(new Intent(
									activity, AddAccount.class),
									requestAddAccount);
						}
					});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity
					.getString(R.string.verify_email_dialog_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.cancel();
						}
					});
			alert.show();
		} else if (primaryAccount.isLogged() && !primaryAccount.isPending()) {
			result = true;
		}
		else {
			// Without a network the log-on could not reach the service, so only the no-network
			// dialog is shown.
			if (!MiscUtils.hasActiveNetwork(activity)) {
								
				MiscUtils.showNoNetworkDialog(activity);
			} 
			else {
				
				final AlertDialog alert = new FlipAlertDialog(activity);
				alert.setMessage(activity
						.getString(R.string.verify_email_text));
				alert.setCancelable(false);
				alert
						.setButton(AlertDialog.BUTTON_POSITIVE, activity
								.getString(R.string.verify_email_dialog_resend_email),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {

										// The dialog is closed first, then a log-on task is built
										// from the primary account's email and name and this
										// device's id as a GUID.
										dialog.cancel();
										if (primaryAccount != null) {
											try {
												
												FlipShareTask.ITaskListener loginListener = new FlipShareTask.ITaskListener() {

													// The task id is the AccountInfo handed to
													// LogOnTask, and the result is the new authorization
													// token. The account is marked logged, the settings
													// are saved, and the shared ShareData instance is
													// reset.
													public void onSuccess(Object taskId, Object result) {
														AccountInfo info = (AccountInfo) taskId;
														info.setAuthorizationToken((String)result);
														info.setLogged(true);
														FlipSettings.GetInstance().saveSettings();
														ShareData.Instance().reset();
													}

													@Override
													public void onFailure(Object taskId, FlipException ex) {
														// Only a FlipShareServiceError cause carries a
														// server message to show; any other failure shows
														// the generic account_add_error text. The callback
														// may arrive off the UI thread, so each toast is
														// posted through runOnUiThread.
														Throwable cause = ex.getCause();
														if(cause instanceof FlipShareServiceError){
															final FlipShareServiceError flipShareServiceError = (FlipShareServiceError)cause;
															final String errorMessage = flipShareServiceError.getErrorMessage();
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
																}
																
															});
														}else{
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(activity, R.string.account_add_error, Toast.LENGTH_LONG).show();
																}
																
															});
														}
													}
												};
												
												FlipShareTask.ITaskListener emailListener = new FlipShareTask.ITaskListener() {
													
													@Override
													public void onSuccess( Object taskId, Object result) {
														String message = (String) result;
														AccountInfo info = (AccountInfo) taskId;
													}

													@Override
													public void onFailure(Object taskId, FlipException ex) {
														Logger.e("loginListener: email status failed");
														Throwable cause = ex.getCause();
														if(cause instanceof FlipShareServiceError){
															final FlipShareServiceError flipShareServiceError = (FlipShareServiceError)cause;
															final String errorMessage = flipShareServiceError.getErrorMessage();
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
																}
																
															});
														}else{
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	Toast.makeText(activity, R.string.account_add_error, Toast.LENGTH_LONG).show();
																}
															});
														}
														
													}
													
												};
												
												
												final String deviceId = DeviceUtils.getDeviceIdAsGuid();
												// The task object is not kept; its outcome reaches
												// the account and the user only through
												// loginListener.
												new LogOnTask(primaryAccount.getEmail(),
														primaryAccount.getName(), deviceId,
														loginListener, primaryAccount);
												
												}
											 catch (FlipException ex) {
												// A failure to create the task is only logged; the
												// user sees nothing beyond the closed dialog.
												Logger.e("Main Problems logging into "
														+ (primaryAccount != null ?primaryAccount.getEmail():"" ), ex);
												
											}
										}
									}
								});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, activity
						.getString(R.string.verify_email_dialog_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
				alert.show();
			}
		}
		return result;
	}
	
	
}
