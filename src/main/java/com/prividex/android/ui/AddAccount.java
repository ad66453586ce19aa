/*
 * Runs the add-account flow as a small state machine of screens: e-mail entry, password logon,
 * new-password setup and waiting for e-mail authorization. onCreate picks the starting screen from
 * intent extras, then from saved instance state, and a pending password-query e-mail in
 * FlipSettings overrides both by going straight to waiting. From the e-mail screen an
 * AccountStatusTask result decides between the password screen, creating the account and logging
 * on by e-mail, or closing for a disabled account. Password logons finish through
 * passwordListener_, which stores or updates an AccountInfo in FlipSettings. The waiting screen
 * polls EmailAuthStatusTask, re-polling on a background thread each minute while the answer is
 * pending and the activity is alive.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.soap.FlipShareTaskListener;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.android.utils.AccountStatusTask;
import com.prividex.android.utils.EmailAuthStatusTask;
import com.prividex.android.utils.LogOnTask;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.SetPasswordTask;
import com.prividex.android.utils.UpdateContactList;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.FlipShareTask.ITaskListener;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.rest.FlipShareServiceError;
import com.prividex.common.soap.AuthorizeDomainResult;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.usage.UsageTracker;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

import java.text.MessageFormat;

/**
 * Besides hosting the screens, the activity is itself a task listener whose onSuccess expects a
 * Boolean task id and an AuthorizeDomainResult.
 */
public class AddAccount extends Activity implements ITaskListener {
	
	/**
	 * These keys name both the intent extras and the saved-instance-state entries, so one set of
	 * reads in onCreate serves both sources.
	 */
	public static final String PARAM_EMAIL = "email";
	public static final String PARAM_AUTH = "authToken";
	public static final String PARAM_STATE = "state";

	/**
	 * onCreate switches on these values to rebuild the matching screen; changeState records them
	 * in currentState_ for onSaveInstanceState.
	 */
	public static final int STATE_EMAIL = 0;
	public static final int STATE_PASSWORD = 1;
	public static final int STATE_NEW_PASSWORD = 2;
	public static final int STATE_WAITING = 3;
	
	private int currentState_ = STATE_EMAIL;
	private static final int PASSWORD_MIN_LENGTH = 6;

	// UI elements
	private EditText newAccountPasswordEditText;
	private EditText newAccountEmailEditText;
	private TextView validationMessage;
	/**
	 * Points at whichever send listener the current screen installed, so EditorActionListener can
	 * forward the keyboard's done or enter key to the same action as the OK button.
	 */
	private android.view.View.OnClickListener onReturnListener;

	/**
	 * Arguments to setStatus: OK hides the validation message, ERROR shows the given string
	 * resource.
	 */
	private static final int STATUS_OK = 0;
	private static final int STATUS_ERROR = 1;

	/**
	 * Ids handed to showDialog, removeDialog and dismissDialog; onCreateDialog builds the dialog
	 * for each.
	 */
	private static final int DIALOG_PROGRESS_ID = 0;
	private static final int DIALOG_DUPLICATE_ACCOUNT = 1;
	
	private String newEmail = "";
	private String rememberedPassword_ = null;
	/**
	 * Token from an e-mail logon; the waiting screen polls with it and, on success, matches it
	 * against stored accounts. Polling stops once it is null or empty.
	 */
	private String pendingAuthToken_ = ""; 
	private Handler handler = new Handler();
	/**
	 * Both are volatile because the polling thread reads them while the UI thread sets them in
	 * onDestroy and in the pending-status callback.
	 */
	private volatile boolean destroyed_ = false;
	private volatile Thread pollThread_ = null;
	
	protected View topView;
	/**
	 * Largest height seen for topView; zero means not measured yet. viewListener compares against
	 * it to tell when the soft keyboard has shrunk the layout.
	 */
	protected int topViewHeight;
	protected ViewTreeObserver viewTreeObserver;
	protected View flipVideoLayout;
	protected View passwordResendMsg;
	private InputMethodManager inputManager_;
	private FlipShareTask.ITaskListener taskListener;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is being created.
		
		inputManager_ = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		taskListener = new FlipShareTaskListener(this, new Handler());
		
		// Missing extras fall back to an empty e-mail, an empty token and the e-mail screen.
		newEmail = getIntent().getStringExtra(PARAM_EMAIL);
		if(newEmail == null)
			newEmail = "";
		
		pendingAuthToken_ = getIntent().getStringExtra(PARAM_AUTH);
		if(pendingAuthToken_ == null)
			pendingAuthToken_ = "";
		
		currentState_ = getIntent().getIntExtra(PARAM_STATE, STATE_EMAIL);

		// On recreation the saved values replace the intent's, so the user returns to the screen
		// and token they had.
		if (savedInstanceState != null) {
			newEmail = savedInstanceState.getString(PARAM_EMAIL);
			pendingAuthToken_ = savedInstanceState.getString(PARAM_AUTH);
			currentState_ = savedInstanceState.getInt(PARAM_STATE);			
		}
		
		// A pending password-query e-mail wins over every other source and opens the waiting
		// screen; in that branch no layout listener is attached.
		String email = FlipSettings.GetInstance().pendingPasswordQueryEmail();
		if(email != null) {
			Logger.i("pending email is " + email);
			newEmail = email;
			setWaitingState();
		}
		else {
			switch(currentState_) {
			case STATE_EMAIL: setEmailState(); break;
			case STATE_PASSWORD: setPasswordState(); break;
			case STATE_NEW_PASSWORD: setNewPasswordState(); break;
			case STATE_WAITING: setWaitingState(); break;
			}
			
			// setEmailState already attaches the listener, and the null check in setupTreeObserver
			// makes this call a no-op there; for the password screen this is where the listener
			// gets attached.
			setupTreeObserver();
		}
	}
	
	/**
	 * Attaches the layout listener once: it needs topView set by a screen method first, and does
	 * nothing once viewTreeObserver holds a value.
	 */
	private void setupTreeObserver() {
		if ((topView != null) && (viewTreeObserver == null)) {
			viewTreeObserver = topView.getViewTreeObserver();
			if (viewTreeObserver != null) {
				viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// When the height is resized
						viewListener();
					}
				});
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PARAM_EMAIL, newEmail);
		outState.putString(PARAM_AUTH, pendingAuthToken_);
		outState.putInt(PARAM_STATE, currentState_);
	}
	
	@Override
	protected void onDestroy() {
		// The flag is set before the interrupt so the polling thread, woken from its sleep into
		// the catch block, sees destroyed_ and returns without reporting a failure.
		destroyed_ = true;
		Thread t = pollThread_;
		if (t != null)
			t.interrupt();
		super.onDestroy();
	}
	
	private void changeState(int newState) {
		currentState_ = newState;
	}
	
	private void setEmailState() {

		changeState(STATE_EMAIL);
		
    	Logger.i("AddAccount:setEmailState");

		// setContentView replaces the whole layout, so every view field this screen uses is looked
		// up again below.
		setContentView(R.layout.account_add);
		setTitle(R.string.title_add_account);
		
		newAccountEmailEditText = (EditText) findViewById(R.id.AccountEmail);
		validationMessage = (TextView) findViewById(R.id.AccountMessage);
		
		topView = findViewById(R.id.account_add_layout);
		flipVideoLayout = findViewById(R.id.account_add_top_layout);
		
		newAccountEmailEditText.addTextChangedListener(new HideWarning());
		newAccountEmailEditText.setOnEditorActionListener(new EditorActionListener());
		
		// false makes the OK button check the account status first instead of logging on by e-mail
		// right away.
		onReturnListener = new EmailSendListener(false);
		Button sendButton = (Button) findViewById(R.id.AccountButtonOK);
		sendButton.setOnClickListener(onReturnListener);

		// Leaves the flow without adding anything, yet still reports RESULT_OK to the caller.
		Button laterButton = (Button) findViewById(R.id.AccountButtonLater);
		laterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();				
			}
		});

		// Update view on layout 
		setupTreeObserver();
	}
	
	/**
	 * Example: the first layout measures 800, so 800 becomes the baseline; the keyboard opens and
	 * the height drops to 500, so the video and resend message are hidden; it closes, 800 is not
	 * below the baseline, so both show again. A taller layout of 900 raises the baseline to 900.
	 */
	private void viewListener() {
		if (topViewHeight == 0)
			topViewHeight = topView.getHeight();

		int currentHeight = topView.getHeight();
		if (currentHeight < topViewHeight) {
			// Hide the video and resend message when the view shrinks
			if (flipVideoLayout != null)
				flipVideoLayout.setVisibility(View.GONE);
			if (passwordResendMsg != null)
				passwordResendMsg.setVisibility(View.GONE);
		}
		else {
			// Show them again once the view has its full height
			if (currentHeight > topViewHeight)
				topViewHeight = currentHeight;
			if (flipVideoLayout != null)
				flipVideoLayout.setVisibility(View.VISIBLE);
			if (passwordResendMsg != null)
				passwordResendMsg.setVisibility(View.VISIBLE);
		}
	}
	
	private class EditorActionListener implements TextView.OnEditorActionListener {
	
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			boolean handled = false;
			// IME_ACTION_DONE covers the soft keyboard's done key and IME_NULL a hardware enter;
			// returning true consumes the event so the editor does not act on it again.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
				onReturnListener.onClick(v);
				handled = true;
			}
			return handled;
		}
	}

	/**
	 * Only beforeTextChanged does work: any edit, even one that fails to change the text, hides
	 * the validation message.
	 */
	private class HideWarning implements TextWatcher {
	
		public void afterTextChanged(Editable s) {
			
		}
	
		public void beforeTextChanged(CharSequence s, int start,
		        int count, int after) {
			
			// When something changes, make the error message go away.
			setStatus(STATUS_OK, 0);
	    }
			
		public void onTextChanged(CharSequence s, int start,
		        int before, int count) {
	    }
	}

	
	/**
	 * The OK action on the password screen: network check, empty-password check, then a LogOnTask
	 * whose result reaches passwordListener_.
	 */
	private class PasswordSendListener implements OnClickListener {

	    public void onClick(View v) {
	    	
	    	// With no network the dialog is shown and nothing else happens, not even hiding the
	    	// keyboard.
	    	if(!MiscUtils.hasActiveNetwork(AddAccount.this)) {
	    		MiscUtils.showNoNetworkAddAcountDialog(AddAccount.this);
	    		return;
	    	}
	    	
	    	hideKeyboard(v);

	    	String password = newAccountPasswordEditText.getText().toString();
	    	if(password.length() == 0) {
	    		setStatus(STATUS_ERROR, R.string.add_account_invalid_password);
	    	}
	    	else {
	    		try {
	    			// Note: we use the e-mail address as the account name
	    			String deviceId = DeviceUtils.getDeviceIdAsGuid();
	    			// The e-mail is passed both as account name and as e-mail. Constructing the
	    			// task is the only step taken; no reference to it is kept.
	    			new LogOnTask(newEmail, newEmail, password, deviceId, passwordListener_, null);
	    		}
	    		catch (FlipException e) {
	    			Logger.e("exception while starting task", e);
	    			taskListener.onFailure(null, e);
	    		}
	    	}
	    }
	}
	
	/**
	 * forceEmail true, used by the resend button on the password screen, skips the status check
	 * and starts an e-mail logon directly.
	 */
	private class EmailSendListener implements OnClickListener, ITaskListener {

		private boolean forceEmail;

		EmailSendListener(boolean forceEmail) {
			this.forceEmail = forceEmail;
		}

		public void onClick(View v) {

			boolean emailBasedAuth = false;

			// make sure there is a network connection
	    	if(!MiscUtils.hasActiveNetwork(AddAccount.this)) {
	    		MiscUtils.showNoNetworkAddAcountDialog(AddAccount.this);
	    		return;
	    	}

	    	// Hide the soft keyboard
			hideKeyboard(v);

			// newEmail is overwritten here before validation; later callbacks, dialogs and the
			// waiting message all read this field.
			newEmail = newAccountEmailEditText.getText().toString();

			// first do a simple check to see if the e-mail is incorrect
			try {
				ValidationUtils.validateEmail(newEmail);
			}
			catch (FlipException e) {
				Logger.e("Invalid e-mail address while sending: " + newEmail, e);
				setStatus(STATUS_ERROR, R.string.add_account_invalid_email);				
				return;
			}

			// check whether the e-mail is an already-logged in account
			for (int i = 0; i < FlipSettings.GetInstance().getAccountCount(); i++) {
				AccountInfo account = FlipSettings.GetInstance().getAccount(i);
				if (account.getEmail().equalsIgnoreCase(newEmail) && account.isLogged()) {

					// trying to authorize a logged-in account -- throw up a dialog and quit
					showDialog(DIALOG_DUPLICATE_ACCOUNT);
					return;				
				}
			}

			// when forced, authorize by e-mail directly; otherwise check the account status first
			if(forceEmail)
				emailBasedAuth = true;
			else
			{
				// The progress dialog is closed by the onSuccess branches or by the cancel paths
				// below. It is also closed on the onFailure path.
				showDialog(DIALOG_PROGRESS_ID);
				try {
					new AccountStatusTask(newEmail, this, null);
				}
				catch(FlipException ex) {
					onFailure(null, ex);
				}
			}

			if(emailBasedAuth) { 				
				try {
		        	// authenticate using e-mail; we use the e-mail address as name
					String deviceId = DeviceUtils.getDeviceIdAsGuid();
					// The forced path passes null for the password and for the listener, so this
					// screen changes nothing in response to that logon.
					new LogOnTask(newEmail, newEmail, null, deviceId, null, null);
				}
				catch(FlipException ex) {
					Logger.e("exception while starting task", ex);
					taskListener.onFailure(null, ex);
				}			
			}
		}

		/**
		 * Runs its UI work through runOnUiThread because the callback may arrive off the main
		 * thread.
		 */
		public void onFailure(Object taskId, FlipException exception) {
			Logger.e("Could not check whether the account has password or not: " + newEmail, exception);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_ID);
					Toast.makeText(AddAccount.this, R.string.account_add_error, Toast.LENGTH_LONG).show();
				}
			});
		}

		/**
		 * The status string is compared, ignoring case, with four service constants; any other
		 * value is routed to onFailure.
		 */
		public void onSuccess(Object taskId, Object obj) {

			String result = (String) obj;
			if (result.equalsIgnoreCase(FlipShareService.ACCOUNT_PASSWORD)) {

				Logger.i("user has a password");
				removeDialog(DIALOG_PROGRESS_ID);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setPasswordState();
					}
				});
			}
			else if (result.equalsIgnoreCase(FlipShareService.ACCOUNT_NONEXISTENT)) {

				try {
					// create an account, then log on
					Logger.i("creaing account for " + newEmail);
					// Cleared before createAccount so a failed creation does not leave an earlier
					// token behind for the waiting screen.
					pendingAuthToken_ = null;
					FlipShareService.createAccount(newEmail, newEmail);
					userHasNoPassword();
				}
				catch (final FlipException e2) {
					dismissDialog(DIALOG_PROGRESS_ID);
					
					Throwable cause = e2.getCause();
					// A service error with the ALREADY_EXISTS code shows the duplicate message,
					// any other service error shows the server's own message, and any other cause
					// shows the generic error.
					if (cause instanceof FlipShareServiceError) {
						
						final FlipShareServiceError fe = (FlipShareServiceError) cause;
						if(FlipShareService.ALREADY_EXISTS.equalsIgnoreCase(fe.getErrorCode())) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(AddAccount.this, R.string.add_account_duplicate_message, Toast.LENGTH_LONG).show();
								}
							});
						}
						else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(AddAccount.this, fe.getErrorMessage(), Toast.LENGTH_LONG).show();
								}
							});
						} 
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(AddAccount.this, R.string.account_add_error, Toast.LENGTH_LONG).show();
							}
						});
					}

					Logger.e("cannot create account", e2);
				}
			}
			else if (result.equalsIgnoreCase(FlipShareService.ACCOUNT_NO_PASSWORD)) {

				// log on via e-mail
				userHasNoPassword();
			}
			else if(result.equalsIgnoreCase(FlipShareService.ACCOUNT_DISABLED)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AddAccount.this, R.string.account_add_disabled, Toast.LENGTH_LONG).show();
						setResult(RESULT_CANCELED);
						finish();						
					}
				});
			}
			else {
				// shouldn't get here
				onFailure(null, new FlipException("unexpected result from accountstatus"));
			}
		}
		
		/**
		 * Logs on synchronously through FlipShareService.logOn, keeps the returned token in
		 * pendingAuthToken_, stores a pending account and moves to the waiting screen; the
		 * progress dialog is removed on success and on failure alike.
		 */
		private void userHasNoPassword() {
			
			Logger.i("user has no password - auth by email");
			try {
				// log on via e-mail
				String deviceId = DeviceUtils.getDeviceIdAsGuid();
				pendingAuthToken_ = FlipShareService.logOn(newEmail, newEmail, deviceId);
				
				final AccountInfo newAccountInfo = new AccountInfo(
						pendingAuthToken_,
						newEmail,
						newEmail,
						new NotificationFrequency("Immediate"),
						0,
						MiscUtils.getPrimaryAccount() == null,
						false);

				// Marked pending so the poll listener can find it by token and flip it to logged
				// in once the e-mail link is confirmed.
				newAccountInfo.setPending(true);
				FlipSettings.GetInstance().AddAccount(newAccountInfo);
				FlipSettings.GetInstance().saveSettings();
				
				// Contact list refresh starts now, while the account is still pending.
				new UpdateContactList(AddAccount.this).execute();
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setWaitingState();						
					}
				});
			}
			catch (final FlipException e1) {
				Logger.e("failed to log on without password for " + newEmail, e1);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AddAccount.this, getString(R.string.add_account_invalid_password), Toast.LENGTH_SHORT).show();							
					}
				});
			}
			removeDialog(DIALOG_PROGRESS_ID);			
		}
	}
	
	/**
	 * Checks the two entries for equality first and then for length, so a mismatch is reported
	 * even when both are short. Example: "abc12" typed twice has 5 characters, below 6, so the
	 * too-short message appears.
	 */
	private class SetPasswordListener implements OnClickListener, FlipShareTask.ITaskListener {
		 
		public void onClick(View v) {
			
			// validate that the passwords match and are long enough
			EditText txtPassword = (EditText) findViewById(R.id.AddPassword);
			EditText txtConfirm = (EditText) findViewById(R.id.AddPasswordComfirm);
			String password1 = txtPassword.getText().toString();
			String password2 = txtConfirm.getText().toString();

			if (!password1.equals(password2)) {
				TextView warning = (TextView) findViewById(R.id.AccountMessage);
				warning.setText(R.string.account_add_no_match);
				warning.setVisibility(View.VISIBLE);
			}
			else if(password1.length() < 6) {
				TextView warning = (TextView) findViewById(R.id.AccountMessage);
				warning.setText(R.string.account_add_too_short);
				warning.setVisibility(View.VISIBLE);				
			}
			else
			{
				// Kept in a field before the task starts.
				rememberedPassword_ = password1;				
				try {
					new SetPasswordTask(newEmail, password1, this, AddAccount.this);
				}
				catch(FlipException ex) {
					Logger.e("cannot set password", ex);
				}
			}
		}
		
		public void onSuccess(Object taskId, Object obj) {
			// Records the e-mail in FlipSettings as awaiting password confirmation before
			// switching to the waiting screen.
			FlipSettings.GetInstance().pendingPasswordSet(newEmail);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setWaitingState();					
				}
			});
		}

		@Override
		public void onFailure(Object taskId, FlipException exception) {
		}
	}
	
	SetPasswordListener setPasswordListener_ = new SetPasswordListener();
	
	/**
	 * Builds the set-password screen showing newEmail, with its warning hidden until
	 * SetPasswordListener finds a problem.
	 */
	private void setNewPasswordState() {

		setContentView(R.layout.account_add_set_password);
		setTitle(R.string.title_add_account);
		
		TextView email = (TextView) findViewById (R.id.AddEmail);
		email.setText(newEmail);

		final View btnOK = findViewById (R.id.AccountButtonOK);
		btnOK.setOnClickListener(setPasswordListener_);

		TextView warning = (TextView) findViewById(R.id.AccountMessage);
		warning.setVisibility(View.GONE);

	}
	
	/**
	 * Handles a finished LogOnTask. A task id that is an AccountInfo marks a re-logon of a stored
	 * account, which only stores the new token. Otherwise the account under the intent's original
	 * e-mail is dropped if the address changed, a new account is added when none matches newEmail,
	 * and a matching logged-out account is logged on again; the activity then finishes with
	 * RESULT_OK.
	 */
	FlipShareTask.ITaskListener passwordListener_ = new ITaskListener() {

		public void onSuccess(Object taskId, Object obj) {

			String authToken = (String) obj;
			Logger.i("got auth token");
			UsageTracker ut = AndroidUsageTracker.getInstance();
			ut.registerAuthorization(authToken, true);

			// logging on an existing account again: just store the new token
			if (taskId instanceof AccountInfo) {
				AccountInfo info = (AccountInfo) taskId;
				info.setAuthorizationToken(authToken);
				info.setLogged(true);
				FlipSettings.GetInstance().saveSettings();
				ShareData.Instance().reset();
				return;
			}

			// if the e-mail changed, remove the account under the original address
			String orgEmail = getIntent().getStringExtra(PARAM_EMAIL);
			FlipSettings settings = FlipSettings.GetInstance();
			// Only runs when the activity was started with an e-mail extra that differs, ignoring
			// case, from the one now entered.
			if (orgEmail != null && !newEmail.equalsIgnoreCase(orgEmail)) {
				settings.removeAccountByEmail(orgEmail);
				settings.saveSettings();
			}

			boolean existingAccountFound = false;
			AccountInfo existingAccount = null;
			// Finds the first stored account whose e-mail matches newEmail ignoring case.
			for (int i = 0; i < settings.getAccountCount(); i++) {
				AccountInfo account = settings.getAccount(i);
				if (newEmail.equalsIgnoreCase(account.getEmail())) {
					existingAccountFound = true;
					existingAccount = account;
					break;
				}
			}

			if (!existingAccountFound) {
				final AccountInfo newAccountInfo;
				try {
					newAccountInfo = new AccountInfo(
							authToken,
							newEmail,
							newEmail,
							new NotificationFrequency("Immediate"),
							0,
							MiscUtils.getPrimaryAccount() == null,
							true);
				}
				catch (FlipException e) {
					onFailure(new Boolean(false), e);
					return;
				}
				settings.AddAccount(newAccountInfo);
				settings.saveSettings();
			}
			else if (existingAccount != null && !existingAccount.isLogged()) {
				String deviceId = DeviceUtils.getDeviceIdAsGuid();
				try {
					// The account itself is the task id, so this second logon's result takes the
					// AccountInfo branch at the top and just updates the token.
					new LogOnTask(existingAccount.getEmail(), existingAccount.getName(), deviceId, passwordListener_, existingAccount);
				}
				catch (FlipException e) {
					Logger.e("Failed to log on to " + existingAccount.getEmail(), e);
				}
			}

			// Runs for every branch that reaches it, including the re-logon one, so the activity
			// finishes without waiting for that second logon.
			removeDialog(DIALOG_PROGRESS_ID);
			new UpdateContactList(AddAccount.this).execute();
			setResult(RESULT_OK);
			finish();
		}

		// Failures are passed to the FlipShareTaskListener built in onCreate with a null task id.
		public void onFailure(Object taskId, FlipException exception) {			
			taskListener.onFailure(null, exception);
		}
	};
	
	/**
	 * Mirrors setEmailState but with a password field, the resend button and the resend message
	 * that viewListener also hides and shows.
	 */
	private void setPasswordState() {

		changeState(STATE_PASSWORD);
		
		setContentView(R.layout.account_add_password);
		setTitle(R.string.title_add_account);
		
		TextView email = (TextView) findViewById (R.id.AddEmail);
		email.setText(newEmail);

		topView = findViewById(R.id.account_add_password_layout);
		flipVideoLayout = findViewById(R.id.account_add_password_top_layout);
		passwordResendMsg = findViewById(R.id.PasswordResendMessage);
		
		newAccountPasswordEditText = (EditText) findViewById(R.id.AddPassword);
		validationMessage = (TextView) findViewById(R.id.AccountMessage);
		
		validationMessage.setVisibility(View.GONE);
		
		newAccountPasswordEditText.addTextChangedListener(new HideWarning());
		newAccountPasswordEditText.setOnEditorActionListener(new EditorActionListener());
		
		onReturnListener = new PasswordSendListener();
		Button sendButton = (Button) findViewById(R.id.AccountButtonOK);
		sendButton.setOnClickListener(onReturnListener);

		Button sendEmailButton = (Button) findViewById(R.id.AccountButtonResend);
		// Resend skips the status check and asks for an e-mail logon again.
		sendEmailButton.setOnClickListener(new EmailSendListener(true));

		Button laterButton = (Button) findViewById(R.id.AccountButtonLater);
		laterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();				
			}
		});
	}
	
	private void setWaitingState() {

		changeState(STATE_WAITING);

		setContentView(R.layout.account_add_done);
		setTitle(R.string.title_add_account);

		// newEmail is the first MessageFormat argument to the done-message resource.
		String message = MessageFormat.format(getResources().getString(R.string.account_add_done), newEmail);

		TextView messageView = (TextView) findViewById(R.id.AddMessage);
		messageView.setText(message);
		
		// The first status check starts as soon as the screen is shown; if constructing it throws,
		// the failure path returns the user to the e-mail screen.
		try {
			new EmailAuthStatusTask(pendingAuthToken_, pollStatusListener_, AddAccount.this);
		}
		catch(FlipException ex) {
			pollStatusListener_.onFailure(AddAccount.this, ex);
		}

		Button start = (Button) findViewById(R.id.AccountButtonOK);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);				
				finish();
			}
		});
	}
	
	/**
	 * Each status result is one of four service constants compared ignoring case. SUCCESSFUL
	 * completes the pending account and finishes, PENDING schedules another poll, INVALID and
	 * REJECTED only show an error and end polling, and any other value does nothing.
	 */
	FlipShareTask.ITaskListener pollStatusListener_ = new ITaskListener() {

		public void onSuccess(Object taskId, Object obj) {

			String result = (String) obj;
			Logger.i("polling for account status: result = " + result);
			if(result.equalsIgnoreCase(FlipShareService.AUTH_SUCCESSFUL)) {
				// Only the first account whose token matches ignoring case is updated; with no
				// match nothing is saved, but the flow still finishes.
				if(pendingAuthToken_ != null && pendingAuthToken_.length() > 0) {
					FlipSettings settings = FlipSettings.GetInstance();
					for(int i=0; i<settings.getAccountCount(); i++) {
						AccountInfo account = settings.getAccount(i);
						if(pendingAuthToken_.equalsIgnoreCase(account.getAuthorizationToken())){
							account.setPending(false);
							account.setLogged(true);
							settings.setDirty(true);
							settings.saveSettings();
							ShareData.Instance().reset();
							break;
						}
					}
				}
				// Clearing the token and the pending-password marker means a later onCreate will
				// not reopen the waiting screen for this e-mail.
				pendingAuthToken_ = null;
				FlipSettings.GetInstance().pendingPasswordReset();
				setResult(RESULT_OK);
				finish();
			}
			else if(result.equalsIgnoreCase(FlipShareService.AUTH_PENDING)){
				// AUTH_PENDING polls again after a delay, on a new thread each time, for as long
				// as a token is held and the activity is not destroyed.
				if(!destroyed_ && pendingAuthToken_ != null && pendingAuthToken_.length() > 0) {
					pollThread_ = new Thread(pollAccountStatus_);
					pollThread_.start();
				}
			}
			else if(result.equalsIgnoreCase(FlipShareService.AUTH_INVALID)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AddAccount.this, getString(R.string.add_account_error), Toast.LENGTH_LONG).show();
					}
				});
			}
			else if(result.equalsIgnoreCase(FlipShareService.AUTH_REJECTED)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AddAccount.this, getString(R.string.add_account_error), Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		// Any polling error sends the user back to the e-mail entry screen.
		public void onFailure(Object taskId, FlipException exception) {
			Logger.e("error while polling for account status", exception);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setEmailState();
				}
			});
		}
	};

	Runnable pollAccountStatus_ = new Runnable() {
		public void run() {
			try {
				// Polling waits 60000 ms, one minute, between status checks. Any error while the
				// activity is alive is reported as a poll failure.
				Thread.sleep(60000);
				if (destroyed_)
					return;
				new EmailAuthStatusTask(pendingAuthToken_, pollStatusListener_, AddAccount.this);
			}
			catch(Exception ex) {
				if (destroyed_)
					return;
				pollStatusListener_.onFailure(AddAccount.this, new FlipException(ex));
			}
		}
	};

	private void hideKeyboard(final View v) {

		// Hide the soft keyboard
		handler.post(new Runnable() {
			public void run() {
				inputManager_.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
 		Dialog dialog = null;
 		switch(id) {
	        case DIALOG_PROGRESS_ID:
	        {
	        	FlipProgressDialog flipProgress = new FlipProgressDialog(this);
	    		flipProgress.setMessage(getResources().getString(R.string.add_account_in_progress));
	    		flipProgress.setIcon(R.drawable.progress_icon);
	    		flipProgress.setIndeterminate(true);
	    		// Not cancelable, so it closes only through removeDialog or dismissDialog in the
	    		// callbacks.
	    		flipProgress.setCancelable(false);
	    		dialog = flipProgress;
	    		break;
	        }
	        case DIALOG_DUPLICATE_ACCOUNT:
	        {
	        	FlipAlertDialog flipAlert = new FlipAlertDialog(this);
	        	flipAlert.setMessage(getResources().getString(R.string.add_account_duplicate_message));
	        	// The title shows the e-mail in lower case.
	        	flipAlert.setTitle(newEmail.toLowerCase());
	        	flipAlert.setButton(getResources().getString(R.string.add_account_duplicate_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
	        	}); 
	        	dialog = flipAlert;
	        	break;
	        }
 		}
		return dialog;
	}
	
	/**
	 * The null checks cover screens that never set validationMessage; the message argument is
	 * ignored for STATUS_OK.
	 */
	private void setStatus(int status, int message) {
		
		switch (status)
		{
		case STATUS_OK:
			if (validationMessage != null) {
				validationMessage.setVisibility(View.GONE);
			}
			break;

		case STATUS_ERROR:
			if (validationMessage != null)
			{
				validationMessage.setText(message);
				validationMessage.setVisibility(View.VISIBLE);				
			}
			break;
		}
	}


	/**
	 * Closes the progress dialog, shows the invalid-password message and records a failed
	 * authorization with an empty token.
	 */
	public void onFailure(Object taskId, FlipException exception) {

		removeDialog(DIALOG_PROGRESS_ID);
		setStatus(STATUS_ERROR, R.string.add_account_invalid_password);
		Logger.e("Could not authorize the account's password.", exception);
		
		AndroidUsageTracker.getInstance().registerAuthorization("", false);		
	}
	
	// Here we're authenticated! Proceed into adding the account
    public void onSuccess(Object taskId, Object obj) {
    	// The task id must be a Boolean: true adds the account and finishes, false adds it and
    	// moves to the waiting screen. The cast throws if either argument has another type.
    	AuthorizeDomainResult result = (AuthorizeDomainResult) obj;
		UsageTracker ut = AndroidUsageTracker.getInstance();
		ut.registerAuthorization(result.authorizationToken_, true);
		
		boolean createdViaEmail = ((Boolean)taskId).booleanValue();

		// if the e-mail changed, remove the account under the original address
		String orgEmail = getIntent().getStringExtra(AddAccount.PARAM_EMAIL);
		// Comparing newEmail against the intent's original e-mail decides whether the old stored
		// account is removed first.
		if (!newEmail.equalsIgnoreCase(orgEmail)) {
			FlipSettings.GetInstance().removeAccountByEmail(orgEmail);
			FlipSettings.GetInstance().saveSettings();
		}
		
		// and then create an account
		final AccountInfo newAccountInfo;
		
		try {
			newAccountInfo = new AccountInfo(
					result.authorizationToken_,
					newEmail,
					newEmail,
					new NotificationFrequency("Immediate"),
					0,
					MiscUtils.getPrimaryAccount() == null,
					true);
		}
		catch (FlipException e) {
			// A construction failure is reported through this activity's own onFailure, which
			// closes the progress dialog.
			onFailure(new Boolean(false), e);
			return;
		}

		FlipSettings.GetInstance().AddAccount(newAccountInfo);
		FlipSettings.GetInstance().saveSettings();
		removeDialog(DIALOG_PROGRESS_ID);
		
		if(createdViaEmail) {
			new UpdateContactList(AddAccount.this).execute();				
			setResult(RESULT_OK);
			finish();
		}
		else {
			// wait for the authorization to be confirmed via e-mail
			setWaitingState();
		}
    }
}
