package com.prividex.android.settings;

import android.content.SharedPreferences;

import com.prividex.common.flipshare.SetNotificationFrequencyTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * Class which contains the required information to access Flip! accounts.
 */
public class AccountInfo extends FlipSetting {

	// Settings->Account key string
	private static final String KEY_COUNT = "flip.settings.account_count";

	// Settings->Account key string
	private static final String KEY_EMAIL = "flip.settings.account.{0}.email";
	private static final String DEFAULT_EMAIL = "";

	// Settings->Account key string
	private static final String KEY_FREQUENCY = "flip.settings.account.{0}.frequency";
	private static final String DEFAULT_FREQUENCY = "";

	// Settings->Account key string
	private static final String KEY_NAME = "flip.settings.account.{0}.name";
	private static final String DEFAULT_NAME = " ";

	// Settings->Account key string
	private static final String KEY_TOKEN = "flip.settings.account.{0}.token";
	private static final String DEFAULT_TOKEN = "";

	private static final String KEY_REVISION_NUMBER = "flip.settings.account.{0}.revisionNumber";
	private static final int DEFAULT_REVISION = 1;

	private static final String KEY_PRIMARY_ACCOUNT = "flip.settings.account.{0}.primaryAccount";
	private static final boolean DEFAULT_PRIMARY_ACCOUNT = false;

	private static final String KEY_LOGGED = "flip.settings.account.{0}.logged";
	private static final boolean DEFAULT_LOGGED = false;

	private static final String KEY_PENDING = "flip.settings.account.{0}.pending";
	private static final boolean DEFAULT_PENDING = false;

	/**
	 * This boolean indicates this account is pending
	 */
	private boolean pending;
	/**
	 * Authorization token
	 */
	private String authorizationToken;

	/**
	 * User name
	 */
	private String name;

	/**
	 * User's e-mail address
	 */
	private String email;

	/**
	 * Notification frequency
	 */
	private NotificationFrequency frequency;

	/**
	 * the revision number of the server contact list.
	 */
	private int contactRevisionNumber;

	/**
	 * A boolean indicating if this account is the primary Flip! account for
	 * this device.
	 */
	private boolean primaryAccount;
	/**
	 * This boolean indicates this account is already log in
	 */
	private boolean logged = false;

	/**
	 * Constructor.
	 * 
	 * @param authorizationToken
	 *            This account's assigned authorization token.
	 * @param name
	 *            The given name.
	 * @param email
	 *            E-mail.
	 * 
	 * @throws FlipException
	 *             Invalid input.
	 */
	public AccountInfo(String authorizationToken, String name, String email,
			NotificationFrequency frequency, int revisionNumber,
			boolean primaryAccount, boolean logged) throws FlipException {

		// Trimming comes first, so a name made only of spaces, such as the stored default " ", is
		// rejected. A null name throws NullPointerException rather than FlipException.
		name = name.trim();
		if (name.length() == 0) {
			throw new FlipException("The name is blank");
		}
		// Token and e-mail are only validated when non-empty, so empty stored defaults load
		// without error. Null is also accepted here, but later equals and setNameAndEmail calls
		// would then fail on it.
		if (authorizationToken != null && authorizationToken.length() > 0) {
			ValidationUtils.validateGuid(authorizationToken);
		}
		if (email != null && email.length() > 0) {
			ValidationUtils.validateEmail(email);
		}
		if (frequency == null) {
			throw new FlipException(new NullPointerException(
					"Invalid notification frequency: (null)"));
		}

		this.authorizationToken = authorizationToken;
		this.name = name;
		this.email = email;
		this.frequency = frequency;
		this.contactRevisionNumber = revisionNumber;
		this.primaryAccount = primaryAccount;
		this.logged = logged;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	/**
	 * Sets a new authorization token for the user. Note: This is not saved
	 * to/updated on the server.
	 * 
	 * @param authorizationToken
	 *            The new authorization token.
	 */
	public void setAuthorizationToken(String authorizationToken) {
		// A previously null token always marks the account dirty, even when the new value is also
		// null.
		boolean dirty = this.authorizationToken == null
				|| !this.authorizationToken.equals(authorizationToken);
		this.authorizationToken = authorizationToken;
		this.setDirty(dirty);
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Updates this account's e-mail address and nick name with the input value.
	 * Note: This is not saved to/updated on the server.
	 * 
	 * @param email
	 *            This account's e-mail address.
	 */
	public void setNameAndEmail(String name, String email) {
		try {

			name = name.trim();
			if (name.length() == 0) {
				throw new FlipException("The name is blank");
			}
			ValidationUtils.validateEmail(email);
			// Validation runs before any field changes, so an invalid name or e-mail leaves the
			// account untouched and only logs the error.
			boolean dirty = !this.email.equals(email);
			this.email = email;
			this.name = name;
			this.setDirty(dirty);
		} catch (FlipException e) {
			Logger.e("Could not set account's e-mail address: " + email, e);
		}
	}

	/**
	 * Returns the current user notification frequency.
	 * 
	 * return Current user notification frequency.
	 */
	public NotificationFrequency getFrequency() {
		return this.frequency;
	}

	/**
	 * Sets/updates the current notification frequency. Note: The values are
	 * also saved to the server.
	 * 
	 * @param frequency
	 *            The new notification frequency.
	 */
	public void setFrequency(NotificationFrequency frequency) {
		// The server task is only built when the value actually changed, which avoids redundant
		// saves. The local value is kept even if that task throws.
		boolean dirty = !this.frequency.equals(frequency);
		this.frequency = frequency;
		this.setDirty(dirty);

		if (dirty) {
			// Save updated values to server
			try {
				new SetNotificationFrequencyTask(authorizationToken,
						this.frequency, null, null);
			} catch (FlipException e) {
				Logger.e("Could not set notification frequency for account: "
						+ authorizationToken, e);
			}
		}
	}

	/**
	 * Sets/updates the current notification frequency. Note: The values are
	 * also saved to the server.
	 * 
	 * @param frequency
	 *            The new notification frequency.
	 */
	public void setFrequency(NotificationFrequency.Frequency frequency) {
		try {
			setFrequency(new NotificationFrequency(frequency));
		} catch (FlipException e) {
			Logger.e("Could not set account's notification frequency: "
					+ frequency, e);
		}
	}

	/**
	 * Returns a boolean indicating whether two accounts are identical or not.
	 * 
	 * @return <code>true</code> if the two accounts are identical,
	 *         <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object object) {
		boolean result;
		if (this == object) {
			// Same object
			result = true;
		} else if (!(object instanceof AccountInfo)) {
			// Different object type
			result = false;
		} else {
			AccountInfo other = (AccountInfo) object;
			// Name, revision number and the flags are ignored, so two accounts differing only in
			// those compare equal. No matching hashCode override appears here.
			result = (this.authorizationToken.equals(other.authorizationToken)
					&& this.email.equals(other.email) && this.frequency
						.equals(other.frequency));
		}

		return result;
	}

	/**
	 * Loads a list of Flip! accounts from the given preferences.
	 * 
	 * @param preferences
	 *            Flip! preferences.
	 * @return List of accounts (can be empty).
	 */
	public static Vector<AccountInfo> load(
			SharedPreferences preferences) {

		// Get current preferences.
		SharedPreferences appPreferences = preferences;
		if (appPreferences == null) {
			String message = "Preferences have not been set.";
			Logger.e(message);
			throw new IllegalStateException(message);
		}

		// Load
		Vector<AccountInfo> accounts = new Vector<AccountInfo>();

		// A negative count is only logged. The loop below then runs zero times and an empty list
		// comes back.
		int accountCount = appPreferences.getInt(KEY_COUNT, 0);
		if (accountCount < 0) {
			Logger.w("Invalid number of accounts: " + accountCount);
		}

		// Keys are indexed from 0 to count minus 1, the same scheme save writes; for example,
		// index 2 gives "flip.settings.account.2.email".
		for (int i = 0; i < accountCount; ++i) {
			// Parse account info
			String keyEmail = MessageFormat.format(KEY_EMAIL, i);
			String keyName = MessageFormat.format(KEY_NAME, i);
			String keyToken = MessageFormat.format(KEY_TOKEN, i);
			String keyFrequency = MessageFormat.format(KEY_FREQUENCY, i);
			String keyRevision = MessageFormat.format(KEY_REVISION_NUMBER, i);
			String keyPrimaryAccount = MessageFormat.format(
					KEY_PRIMARY_ACCOUNT, i);
			String keyLogged = MessageFormat.format(KEY_LOGGED, i);
			String keyPending = MessageFormat.format(KEY_PENDING, i);

			String name = appPreferences.getString(keyName, DEFAULT_NAME);
			String email = appPreferences.getString(keyEmail, DEFAULT_EMAIL);
			String token = appPreferences.getString(keyToken, DEFAULT_TOKEN);
			String frequency = appPreferences.getString(keyFrequency,
					DEFAULT_FREQUENCY);
			int revisionNumber = appPreferences.getInt(keyRevision,
					DEFAULT_REVISION);
			boolean primaryAccount = appPreferences.getBoolean(
					keyPrimaryAccount, DEFAULT_PRIMARY_ACCOUNT);
			boolean logged = appPreferences.getBoolean(keyLogged, DEFAULT_LOGGED);
			boolean pending = appPreferences.getBoolean(keyPending, DEFAULT_PENDING);
			
			// Try and add this account to the list
			try {
				// An account whose stored values fail validation is skipped and logged. Later
				// accounts still load, so the returned list can be shorter than the stored count.
				NotificationFrequency notificationFrequency = new NotificationFrequency(
						frequency);
				AccountInfo account = new AccountInfo(token, name, email,
						notificationFrequency, revisionNumber, primaryAccount,
						logged);
				// setPending also marks the account dirty, so freshly loaded accounts are not
				// clean.
				account.setPending(pending);
				accounts.add(account);
			} catch (FlipException e) {
				// Could not validate one or more values for this account
				Logger.w(
						"Error while adding account with authorization token: "
								+ token, e);
			}
		}

		// Return success
		return accounts;
	}

	/**
	 * Saves a list of Flip! accounts in the given preference editor.
	 * 
	 * @param preferenceEditor
	 *            Flip! application preference editor.
	 * @param accounts
	 *            list of accounts (can be empty).
	 * @throws RuntimeException
	 *             Failed to save account.
	 */
	public static void save(SharedPreferences.Editor preferenceEditor,
			Vector<AccountInfo> accounts) throws RuntimeException {

		if (preferenceEditor == null) {
			String message = "Preference editor has not been set.";
			Logger.e(message);
			throw new IllegalStateException(message);
		}

		// Keys above the new size are never removed, so stale entries from a longer earlier list
		// stay in the preferences. They are unread only because load stops at the count.
		for (int i = 0; i < accounts.size(); ++i) {

			AccountInfo current = accounts.elementAt(i);

			// Save
			String keyEmail = MessageFormat.format(KEY_EMAIL, i);
			String keyName = MessageFormat.format(KEY_NAME, i);
			String keyToken = MessageFormat.format(KEY_TOKEN, i);
			String keyFrequency = MessageFormat.format(KEY_FREQUENCY, i);
			String keyRevision = MessageFormat.format(KEY_REVISION_NUMBER, i);
			String keyPrimaryAccount = MessageFormat.format(
					KEY_PRIMARY_ACCOUNT, i);
			String keyLogged = MessageFormat.format(KEY_LOGGED, i);
			String keyPending = MessageFormat.format(KEY_PENDING, i);

			preferenceEditor.putString(keyName, current.getName());
			preferenceEditor.putString(keyEmail, current.getEmail());
			preferenceEditor.putString(keyToken, current
					.getAuthorizationToken());
			preferenceEditor.putString(keyFrequency, current.getFrequency()
					.getFrequencyString());
			preferenceEditor.putInt(keyRevision, current
					.getContactRevisionNumber());
			preferenceEditor.putBoolean(keyPrimaryAccount, current
					.isPrimaryAccount());
			preferenceEditor.putBoolean(keyLogged, current
					.isLogged());
			preferenceEditor.putBoolean(keyPending, current
					.isPending());


			// Signal saved values
			current.setDirty(false);
		}

		// Store number of accounts (0 == no current accounts)
		preferenceEditor.putInt(KEY_COUNT, accounts.size());

	}

	public int getContactRevisionNumber() {
		return this.contactRevisionNumber;
	}

	public void setContactRevisionNumber(int contactRevisionNumber) {

		this.contactRevisionNumber = contactRevisionNumber;
	}

	public boolean isPrimaryAccount() {
		return this.primaryAccount;
	}

	public void setPrimaryAccount(boolean primaryAccount) {

		this.primaryAccount = primaryAccount;
		this.setDirty(true);
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
		this.setDirty(true);
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
		this.setDirty(true);
	}
	

}
