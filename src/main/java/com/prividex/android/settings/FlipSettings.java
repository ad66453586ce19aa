/*
 * Keeps the app's settings in memory as one shared instance: accounts, server addresses, sharing
 * history, user pictures, Facebook, Twitter and YouTube session data, device id, filters,
 * notification counter and flag, and per-account display flags. Nothing is read until
 * setPreferences supplies a SharedPreferences store. loadSettings then resets every field to its
 * default and fills it from stored keys and from the load methods of the child settings classes.
 * Setters raise the dirty flag, and isDirty also asks the child objects; saveSettings rewrites the
 * whole store only while something is dirty. The notification id and flag, main menu id and
 * pending password email skip that path and are committed to the store at once.
 */
package com.prividex.android.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.prividex.android.timeline.ShareData;
import com.prividex.android.twitter.AndroidTwitterSession;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.android.youtube.AndroidYouTubeAuthSubSession;
import com.prividex.common.facebook.FacebookSession;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.twitter.TwitterSession;
import com.prividex.common.youtube.YouTubeSession;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Its own dirty flag comes from FlipSetting through super.setDirty and super.isDirty, while
 * ServerInfo, SharingHistory, UserPictures and each AccountInfo keep separate flags that isDirty
 * combines.
 */
public class FlipSettings extends FlipSetting
{
	/**
	 * These defaults are what loadSettings uses when a key is absent from the store.
	 */
	private static final String DEFAULT_SECRET = "";
	private static final String DEFAULT_UID = "";
	private static final String DEFAULT_SIG = "";
	private static final String DEFAULT_ACCESS_TOKEN = "";
	private static final long DEFAULT_EXPIRES = 0;
	private static final String DEFAULT_SESSION_KEY = "";
	private static final String DEFAULT_FACEBOOK_PERMISSIONS = "";
	private static final String DEFAULT_TWITTER_TOKEN = "";
	private static final String DEFAULT_TWITTER_SECRET = "";
	private static final String DEFAULT_TWITTER_USERNAME = "";
	private static final String DEFAULT_YOUTUBE_TOKEN = "";
	private static final String DEFAULT_YOUTUBE_USERNAME = "";	
	
	private static final String DEFAULT_DEVICE_ID = "";
	/**
	 * Returned by getMainMenuId when no menu id has been stored.
	 */
	private static final int DEFAULT_MAIN_MENU_ID = -1;
	public static final int DEFAULT_COLLECTION_FILTER = 0;
	public static final int DEFAULT_CHANNEL_FILTER = 0;
	private static final boolean DEFAULT_SEEN_MARKETING_BUBBLE = false;
	private static final String DEFAULT_AGREED_EULA_VERSION = "";
	private static final int DEFAULT_NOTIFICATION_ID = 0;
	/**
	 * Notifications count as enabled until the store says otherwise.
	 */
	private static final boolean DEFAULT_NOTIFICATION_ENABLED = true;
	private static final String DEFAULT_FACEBOOK_USERNAME = "";

	private static final String KEY_SECRET = "flip.settings.facebook.secret";
	private static final String KEY_UID = "flip.settings.facebook.uid";
	private static final String KEY_SIG = "flip.settings.facebook.sig";
	private static final String KEY_FACEBOOK_ACCESS_TOKEN = "flip.settings.facebook.access_token";
	private static final String KEY_EXPIRES = "flip.settings.facebook.expires";
	private static final String KEY_SESSION_KEY = "flip.settings.facebook.session_key";
	private static final String KEY_FACEBOOK_PERMISSIONS = "flip.settings.facebook.permissions";
	private static final String KEY_FACEBOOK_USERNAME = "flip.settings.facebook.username";
	private static final String KEY_PENDING_PASSWORD_EMAIL = "flip.settings.account.pending";
	private static final String KEY_TWITTER_TOKEN = "flip.settings.twitter.token";
	private static final String KEY_TWITTER_SECRET = "flip.settings.twitter.secret";
	private static final String KEY_TWITTER_USERNAME = "flip.settings.twitter.username";
	private static final String KEY_YOUTUBE_TOKEN = "flip.settings.youtube.token";
	private static final String KEY_YOUTUBE_USERNAME = "flip.settings.youtube.username";

	private static final String KEY_DEVICE_ID = "flip.settings.device_id";
	private static final String KEY_MAIN_MENU_ID = "flip.settings.mainmenu.id";
	private static final String KEY_COLLECTION_FILTER = "flip.settings.collection.filter";
	private static final String KEY_CHANNEL_FILTER = "flip.settings.channel.filter";
	private static final String KEY_SEEN_MARKETING_BUBBLE = "flip.settings.seen.marketing";
	private static final String KEY_SEEN_LIBRARY_MARKETING_BUBBLE = "flip.settings.seen.library.marketing";
	private static final String KEY_AGREED_EULA_VERSION = "flip.settings.agreed_eula.version";
	private static final String KEY_NOTIFICATION_ID = "flip.settings.notification.id";
	private static final String KEY_NOTIFICATION_ENABLED = "flip.settings.notification.enabled";

	private static final String KEY_DISPLAY_STATUS_COUNT = "flip.settings.display_status.count";
	/**
	 * MessageFormat replaces {0} with the entry index, so each display flag is stored as an id key
	 * and a state key sharing one number, plus a single count key.
	 */
	private static final String KEY_DISPLAY_STATUS_ID = "flip.settings.display_status.{0}.id";
	private static final String KEY_DISPLAY_STATUS_STATE = "flip.settings.display_status.{0}.name_state";

	/**
	 * Created on the first GetInstance call and reused afterwards.
	 */
	private static FlipSettings flipSettingsInstance = null;
	private SharingHistory history_;
	private FacebookSession fbSession;
	private TwitterSession twitterSession_;
	private YouTubeSession youTubeSession_;
	private String deviceId;
	private int collectionFilter;
	private int channelFilter;
	private int notificationId;
	private boolean notificationEnabled;
	private boolean seenMarketingBubble;
	private boolean seenLibraryMarketingBubble;
	private String agreedEulaVersion;
	private UserPictures pictures_;
	/**
	 * Maps an account id to whether it is shown; an id with no entry counts as shown, see
	 * getDisplayStatus.
	 */
	private Hashtable<String, Boolean> displayStatus_;

	// All class members should be cleared on loadSettings!
	private SharedPreferences preferences;
	/**
	 * loadSettings replaces this vector with the one returned by AccountInfo.load, so a reference
	 * held from before a reload points at the old list.
	 */
	private Vector<AccountInfo> accounts			= new Vector<AccountInfo>();
	private ServerInfo serverInfo					= new ServerInfo();


	/**
	 * Field initializers have already run, so serverInfo holds the defaults here and
	 * FlipShareService gets the default REST URL before any store is loaded; the other fields take
	 * the same defaults that loadSettings resets to.
	 */
	private FlipSettings()
	{
		FlipShareService.setServer(serverInfo.getServerRestURL());

		seenMarketingBubble = DEFAULT_SEEN_MARKETING_BUBBLE;
		seenLibraryMarketingBubble = false;
		agreedEulaVersion = DEFAULT_AGREED_EULA_VERSION;
		history_ = new SharingHistory();
		fbSession = new FacebookSession();
		twitterSession_ = new AndroidTwitterSession();
		youTubeSession_ = new AndroidYouTubeAuthSubSession();
		pictures_ = new UserPictures();
		deviceId = "";
		collectionFilter = DEFAULT_COLLECTION_FILTER;
		channelFilter = DEFAULT_CHANNEL_FILTER;
		notificationId = DEFAULT_NOTIFICATION_ID;
		notificationEnabled = DEFAULT_NOTIFICATION_ENABLED;
		displayStatus_ = new Hashtable<String, Boolean>();

		preferences	= null;
	}

	/**
	 * The instance returned has no store until setPreferences is called, so methods that read
	 * preferences must wait until then.
	 */
	public static FlipSettings GetInstance()
	{
		if (flipSettingsInstance == null)
		{
			flipSettingsInstance = new FlipSettings();
		}

		return flipSettingsInstance;
	}

	/**
	 * The device id starts as the empty string in both the constructor and loadSettings, and that
	 * value is what counts as no id.
	 */
	public boolean hasDeviceId()
	{
		return !deviceId.equals("");
	}

	/**
	 * Null is rejected so deviceId stays non-null for hasDeviceId and saveSettings; the flag
	 * handed to setDirty is whether the id actually changed.
	 */
	public void setDeviceId(String value)
	{
		if (value == null)
		{
			throw new NullPointerException("Device ID must not be null!");
		}

		boolean dirty = !deviceId.equals(value);

		deviceId = value;

		super.setDirty(dirty);
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	/**
	 * Every call triggers a full reload, which discards unsaved in-memory changes and leaves the
	 * instance clean.
	 */
	public void setPreferences(SharedPreferences preferences)
	{
		this.preferences = preferences;

		loadSettings();
	}

	/**
	 * True when this object or any child settings object has unsaved changes; the account loop
	 * stops at the first dirty account.
	 */
	public boolean isDirty()
	{
		boolean dirty = super.isDirty() || pictures_.isDirty() || serverInfo.isDirty() || history_.isDirty();

		for (int i = 0; !dirty && i < accounts.size(); i++)
		{
			AccountInfo acc = accounts.elementAt(i);

			dirty = dirty || acc.isDirty();
		}

		return dirty;
	}

	public ServerInfo getServerSettings()
	{
		return serverInfo;
	}

	public SharingHistory getSharingHistory()
	{
		return history_;
	}

	/**
	 * The change test compares references, not contents: passing the current object again gives
	 * false, while an equal but distinct object gives true. FlipShareService switches to the new
	 * REST URL at once, before any save.
	 */
	public void setServerSettings(ServerInfo serverInfo)
	{
		boolean dirty = this.serverInfo != serverInfo;

		this.serverInfo	= serverInfo;
		FlipShareService.setServer(serverInfo.getServerRestURL());
		super.setDirty(dirty);
	}

	public FacebookSession getFacebookSession()
	{
		return fbSession;
	}
	
	public TwitterSession getTwitterSession()
	{
		return twitterSession_;
	}
	
	public YouTubeSession getYouTubeSession()
	{
		return youTubeSession_;
	}

	/**
	 * Dirty only when FacebookSession.equals says the new session differs from the current one.
	 */
	public void setFacebookSession(FacebookSession value)
	{
		boolean dirty = !fbSession.equals(value);

		fbSession = value;

		super.setDirty(dirty);
	}
	
	/**
	 * Marks dirty on every call, even when the same session object is passed again.
	 */
	public void setTwitterSession(TwitterSession session)
	{
		twitterSession_ = session;
		
		super.setDirty(true);
	}
	
	public void setYouTubeSession(YouTubeSession session)
	{
		youTubeSession_ = session;
		
		super.setDirty(true);
	}

	public UserPictures getUserPictures()
	{
		return pictures_;
	}

	/**
	 * Agreement is kept as the app version string it was given for, and declining stores the
	 * default. Example: agreeing while the app reports version V stores V. isAgreeEula is true
	 * only while the app still reports V, so after a version change it returns false until the
	 * user agrees again.
	 */
	public void setAgreeEula(boolean value, Context context)
	{
		String eulaVersion = DEFAULT_AGREED_EULA_VERSION;

		if (value)
		{
			eulaVersion = MiscUtils.getFlipShareVersion(context);
		}

		boolean dirty = !agreedEulaVersion.equals(eulaVersion);

		agreedEulaVersion = eulaVersion;

		super.setDirty(dirty);
	}

	public boolean isAgreeEula(Context context)
	{
		String version = MiscUtils.getFlipShareVersion(context);

		return version.equals(agreedEulaVersion);
	}

	/**
	 * Marks dirty on every call, whether or not the value changed.
	 */
	public void setSeenMarketingBubble(boolean value)
	{
		seenMarketingBubble = value;

		super.setDirty(true);
	}

	public boolean seenMarketingBubble()
	{
		return seenMarketingBubble;
	}

	public boolean isSeenLibraryMarketingBubble()
	{
		return seenLibraryMarketingBubble;
	}

	public void setSeenLibraryMarketingBubble(boolean seenLibraryMarketingBubble)
	{
		this.seenLibraryMarketingBubble = seenLibraryMarketingBubble;

		super.setDirty(true);
	}

	public void setCollectionFilter(int value)
	{
		boolean dirty = collectionFilter != value;

		collectionFilter = value;

		super.setDirty(dirty);
	}

	public int getCollectionFilter()
	{
		return collectionFilter;
	}

	public void setChannelFilter(int value)
	{
		boolean dirty = channelFilter != value;

		channelFilter = value;

		super.setDirty(dirty);
	}

	public int getChannelFilter()
	{
		return channelFilter;
	}

	public boolean areNotificationsEnabled()
	{
		return notificationEnabled;
	}

	/**
	 * Written and committed to the store straight away, not through saveSettings, so
	 * setPreferences must have been called first; the dirty flag is not touched.
	 */
	public void setNotificationsEnabled(boolean notificationEnabled)
	{
		this.notificationEnabled = notificationEnabled;

		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(
			KEY_NOTIFICATION_ENABLED, this.notificationEnabled);

		editor.commit();
	}

	/**
	 * Returns the current counter and persists the next value at once, so ids keep increasing
	 * across restarts. Example: with 5 stored it returns 5 and stores 6. After Integer.MAX_VALUE
	 * the int wraps to a negative value.
	 */
	public int getNotificationId()
	{
		int value = notificationId;

		notificationId++;

		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(KEY_NOTIFICATION_ID, notificationId);
		editor.commit();

		return value;
	}

	/**
	 * Does nothing when there is no store or when the value equals the stored id; otherwise it
	 * writes the new id straight to the store.
	 */
	public void setMainMenuId(Activity activity, int value)
	{
		if (this.preferences != null)
		{
			// Save the current id as old last activity
			if (getMainMenuId() != value)
			{
				// The previous id must be read before the commit below, because getMainMenuId
				// reads the store; reading it afterwards would return the new id.
				MainMenuController.getInstance(activity).lastActivityId = getMainMenuId();

				SharedPreferences.Editor editor = preferences.edit();

				editor.putInt(KEY_MAIN_MENU_ID, value);

				editor.commit();
			}
		}
	}

	/**
	 * Read from the store on each call rather than cached in a field, giving -1 when nothing is
	 * stored; this needs a store to be set.
	 */
	public int getMainMenuId()
	{
		return preferences.getInt(KEY_MAIN_MENU_ID, DEFAULT_MAIN_MENU_ID);
	}

	/**
	 * The index must be valid, or Vector.removeElementAt throws ArrayIndexOutOfBoundsException;
	 * the shared ShareData instance is reset as well.
	 */
	public void removeAccount(int index)
	{
		accounts.removeElementAt(index);
		ShareData.Instance().reset();
		setDirty(true);
	}

	/**
	 * Removes only the first account whose email matches, ignoring case; later matches stay. Every
	 * account scanned before a match must have a non-null email.
	 */
	public void removeAccountByEmail(String email)
	{
		for (int j = 0; j < accounts.size(); j++)
		{
			AccountInfo account = accounts.elementAt(j);

			if (account.getEmail().equalsIgnoreCase(email))
			{
				removeAccount(j);
				break;
			}

		}
	}

	/**
	 * Returns 0 if the accounts vector is null.
	 */
	public int getAccountCount()
	{
		int result = 0;

		if (accounts != null)
		{
			result = accounts.size();
		}

		return result;
	}

	/**
	 * Returns null for an index out of range instead of throwing.
	 */
	public AccountInfo getAccount(int index)
	{
		AccountInfo result = null;

		if ((index >= 0) && (index < accounts.size()))
		{
			result = accounts.elementAt(index);
		}

		return result;
	}

	/**
	 * Returns the first account whose authorization token matches ignoring case, or null when none
	 * does.
	 */
	public AccountInfo getAccountByToken(String token)
	{
		AccountInfo result = null;

		for (int j = 0; j < accounts.size(); j++)
		{
			AccountInfo account = accounts.elementAt(j);

			if (account.getAuthorizationToken().equalsIgnoreCase(token))
			{
				result = account;
				break;
			}

		}

		return result;
	}

	public AccountInfo getAccountByEmail(String email)
	{
		AccountInfo result = null;

		for (AccountInfo current : accounts)
		{
			if (current.getEmail().equalsIgnoreCase(email))
			{
				result = current;
				break;
			}

		}

		return result;
	}

	/**
	 * Duplicates are found with Vector.contains, which uses AccountInfo.equals; a null or already
	 * present account is ignored and leaves the dirty flag alone.
	 */
	public void AddAccount(AccountInfo account)
	{
		if (account	!= null)
		{
			boolean exists = accounts.contains(account);

			if (!exists)
			{
				accounts.add(account);
				setDirty(true);
			}

		}

	}

	/**
	 * A change is detected by comparing the table's hashCode before and after the put. Example:
	 * with {a=true}, setting a to false changes the hash and marks dirty, while setting a to true
	 * again leaves the flag untouched. Hashtable rejects a null accountId with
	 * NullPointerException.
	 */
	public void setDisplayStatus(String accountId, boolean status)
	{
		int hashcode = this.displayStatus_.hashCode();

		this.displayStatus_.put(accountId, new Boolean(status));

		if (hashcode != this.displayStatus_.hashCode())
		{
			setDirty(true);
		}
	}

	/**
	 * Accounts with no stored entry count as shown, so the result defaults to true.
	 */
	public boolean getDisplayStatus(String accountId)
	{
		boolean result = true;

		Boolean status = this.displayStatus_.get(accountId);

		if (status != null)
		{
			result = status;
		}

		return result;
	}

	/**
	 * Returns null when no pending email is stored.
	 */
	public String pendingPasswordQueryEmail()
	{
		String result = preferences.getString(KEY_PENDING_PASSWORD_EMAIL, null);

		return result;
	}

	/**
	 * Only the first pending email is kept: while one is stored, further calls do nothing until
	 * pendingPasswordReset removes it.
	 */
	public void pendingPasswordSet(String email)
	{
		String result = preferences.getString(KEY_PENDING_PASSWORD_EMAIL, null);

		if (result == null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			editor.putString(KEY_PENDING_PASSWORD_EMAIL, email);
			editor.commit();
		}
	}

	public void pendingPasswordReset()
	{
		SharedPreferences.Editor editor = preferences.edit();

		editor.remove(KEY_PENDING_PASSWORD_EMAIL);
		editor.commit();
	}

	/**
	 * First resets the fields to defaults, so with a null store the instance holds those defaults.
	 * With a store it then replaces them with stored values and with child objects built by their
	 * own load methods.
	 */
	private void loadSettings()
	{
		accounts.clear();
		seenMarketingBubble = DEFAULT_SEEN_MARKETING_BUBBLE;
		agreedEulaVersion = DEFAULT_AGREED_EULA_VERSION;
		deviceId = DEFAULT_DEVICE_ID;
		collectionFilter = DEFAULT_COLLECTION_FILTER;
		channelFilter = DEFAULT_CHANNEL_FILTER;
		notificationId = DEFAULT_NOTIFICATION_ID;
		notificationEnabled = DEFAULT_NOTIFICATION_ENABLED;
		serverInfo = new ServerInfo();
		history_ = new SharingHistory();
		fbSession = new FacebookSession();
		twitterSession_ = new AndroidTwitterSession();
		youTubeSession_ = new AndroidYouTubeAuthSubSession();
		pictures_ = new UserPictures();
		displayStatus_.clear();

		if (preferences != null)
		{
			accounts = AccountInfo.load(preferences);
			serverInfo = ServerInfo.load(preferences);
			// The REST endpoint switches as soon as the stored server is known, as it does in
			// setServerSettings.
			FlipShareService.setServer(serverInfo.getServerRestURL());
			history_ = SharingHistory.load(preferences);

			// Facebook settings.
			String secret = preferences.getString(KEY_SECRET, DEFAULT_SECRET);
			String uid = preferences.getString(KEY_UID, DEFAULT_UID);
			String sig = preferences.getString(KEY_SIG, DEFAULT_SIG);
			String accessToken = preferences.getString(KEY_FACEBOOK_ACCESS_TOKEN, DEFAULT_ACCESS_TOKEN);
			long expires = preferences.getLong(KEY_EXPIRES, DEFAULT_EXPIRES);
			String sessionKey = preferences.getString(KEY_SESSION_KEY, DEFAULT_SESSION_KEY);
			String facebookPermissions = preferences.getString(KEY_FACEBOOK_PERMISSIONS, DEFAULT_FACEBOOK_PERMISSIONS);
			String facebookUserName = preferences.getString(KEY_FACEBOOK_USERNAME, DEFAULT_FACEBOOK_USERNAME);

			fbSession = new FacebookSession(secret, uid, sig, expires, sessionKey);
			fbSession.setPermissions(facebookPermissions);
			fbSession.setUsername(facebookUserName);
			fbSession.setAccessToken(accessToken);

			String twitterToken = preferences.getString(KEY_TWITTER_TOKEN, DEFAULT_TWITTER_TOKEN);
			String twitterSecret = preferences.getString(KEY_TWITTER_SECRET, DEFAULT_TWITTER_SECRET);
			String twitterUsername = preferences.getString(KEY_TWITTER_USERNAME, DEFAULT_TWITTER_USERNAME);

			// The Twitter and YouTube sessions are the fresh objects created above, filled from
			// stored keys, while the Facebook session is rebuilt through its constructor.
			twitterSession_.setTokenWithSecret(twitterToken, twitterSecret);
			twitterSession_.setUserName(twitterUsername);
			
			String youTubeToken = preferences.getString(KEY_YOUTUBE_TOKEN, DEFAULT_YOUTUBE_TOKEN);
			String youTubeUsername = preferences.getString(KEY_YOUTUBE_USERNAME, DEFAULT_YOUTUBE_USERNAME);
			
			youTubeSession_.setToken(youTubeToken);
			youTubeSession_.setUserName(youTubeUsername);
			
			deviceId = preferences.getString(KEY_DEVICE_ID, DEFAULT_DEVICE_ID);
			seenMarketingBubble = preferences.getBoolean(KEY_SEEN_MARKETING_BUBBLE, DEFAULT_SEEN_MARKETING_BUBBLE);
			seenLibraryMarketingBubble = preferences.getBoolean(KEY_SEEN_LIBRARY_MARKETING_BUBBLE, false);
			agreedEulaVersion = preferences.getString(KEY_AGREED_EULA_VERSION, DEFAULT_AGREED_EULA_VERSION);
			collectionFilter = preferences.getInt(KEY_COLLECTION_FILTER, DEFAULT_COLLECTION_FILTER);
			channelFilter = preferences.getInt(KEY_CHANNEL_FILTER, DEFAULT_CHANNEL_FILTER);
			notificationId = preferences.getInt(KEY_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
			notificationEnabled = preferences.getBoolean(KEY_NOTIFICATION_ENABLED, DEFAULT_NOTIFICATION_ENABLED);

			{
				// Reads the numbered pairs written by saveSettings; an entry whose id key is
				// missing is skipped, and a missing state key counts as shown.
				int count = preferences.getInt(KEY_DISPLAY_STATUS_COUNT, 0);

				for (int j = 0; j < count; j++)
				{
					// Example: j = 2 gives flip.settings.display_status.2.id and
					// flip.settings.display_status.2.name_state.
					String keyId = MessageFormat.format(KEY_DISPLAY_STATUS_ID, j);
					String keyState = MessageFormat.format(KEY_DISPLAY_STATUS_STATE, j);
					String id = preferences.getString(keyId, null);
					boolean state = preferences.getBoolean(keyState, true);

					if (id != null)
					{
						displayStatus_.put(id, new Boolean(state));
					}

				}
			}
			pictures_ = UserPictures.load(preferences);
		}

		// Settings load sets the instance to non dirty state
		setDirty(false);
	}

	/**
	 * Synchronized on the instance, and does nothing when nothing is dirty. With a store it clears
	 * every key and rewrites the whole state in one editor, so any key not written here is lost.
	 * Without a store it only clears the dirty flags.
	 */
	public void saveSettings()
	{
		synchronized(this)
		{
			if (isDirty())
			{
				if (preferences != null)
				{
					// These two values live only in the store, so they are read before the editor
					// commits its clear, then written back below.
					int mainMenuId = getMainMenuId();
					String pendingEmail = pendingPasswordQueryEmail();

					// Save the current main menu id if we are about to clear everything
					SharedPreferences.Editor editor = preferences.edit();

					editor.clear();

					// Save accounts
					AccountInfo.save(editor, accounts);
					// ServerInfo.save also clears the server settings' own dirty flag.
					ServerInfo.save(editor, serverInfo);
					SharingHistory.save(editor, history_);

					// Facebook settings.
					editor.putString(KEY_SECRET, fbSession.getSecret());
					editor.putString(KEY_UID, fbSession.getUid());
					editor.putString(KEY_SIG, fbSession.getSig());
					editor.putString(KEY_FACEBOOK_ACCESS_TOKEN, fbSession.getAccessToken());
					editor.putLong(KEY_EXPIRES, fbSession.getExpires());
					editor.putString(KEY_SESSION_KEY, fbSession.getSessionKey());
					editor.putString(KEY_FACEBOOK_USERNAME, fbSession.getUsername());
					editor.putString(KEY_FACEBOOK_PERMISSIONS, fbSession.getPermissions());
					
					// Twitter settings
					editor.putString(KEY_TWITTER_TOKEN, twitterSession_.getToken());
					editor.putString(KEY_TWITTER_SECRET, twitterSession_.getTokenSecret());
					editor.putString(KEY_TWITTER_USERNAME, twitterSession_.getUserName());
					
					// YouTube settings
					editor.putString(KEY_YOUTUBE_TOKEN, youTubeSession_.getToken());
					editor.putString(KEY_YOUTUBE_USERNAME, youTubeSession_.getUserName());

					editor.putString(KEY_DEVICE_ID, deviceId);
					editor.putBoolean(KEY_SEEN_MARKETING_BUBBLE, seenMarketingBubble);
					editor.putBoolean(KEY_SEEN_LIBRARY_MARKETING_BUBBLE, seenLibraryMarketingBubble);
					editor.putString(KEY_AGREED_EULA_VERSION, agreedEulaVersion);
					editor.putInt(KEY_COLLECTION_FILTER, collectionFilter);
					editor.putInt(KEY_CHANNEL_FILTER, channelFilter);
					editor.putInt(KEY_NOTIFICATION_ID, notificationId);
					editor.putBoolean(KEY_NOTIFICATION_ENABLED, notificationEnabled);
					editor.putInt(KEY_MAIN_MENU_ID, mainMenuId);

					// A null pending email is left absent rather than stored.
					if (pendingEmail != null)
					{
						editor.putString(KEY_PENDING_PASSWORD_EMAIL, pendingEmail);
					}

					// Save pictures.
					UserPictures.save(editor, pictures_);

					{
						// Hashtable enumeration order is not fixed, so indexes are reassigned from
						// 0 on every save, and the count written afterwards equals the number of
						// pairs written.
						Enumeration<String> keys = displayStatus_.keys();
						int index = 0;

						while (keys.hasMoreElements())
						{
							String id = keys.nextElement();
							Boolean state = displayStatus_.get(id);
                            String keyId = MessageFormat.format(KEY_DISPLAY_STATUS_ID, index);
                            String keyState = MessageFormat.format(KEY_DISPLAY_STATUS_STATE, index);

                            editor.putString(keyId, id);
                            editor.putBoolean(keyState, state);
                            index++;
						}

						editor.putInt(KEY_DISPLAY_STATUS_COUNT, displayStatus_.size());
					}

					// Clear the flag as settings now reflect the saved state
					super.setDirty(false);

					// The commit comes after the own flag is cleared and writes everything queued
					// on this editor in one go.
					editor.commit();
				}
				else
				{
					// No preferences have been set
					// Clear the flag as settings have not changed from the last save
					super.setDirty(false);

					// No save method runs on this path, so the child flags are cleared by hand
					// here.
					serverInfo.setDirty(false);
					history_.setDirty(false);
					pictures_.setDirty(false);

					for (int i = 0; i < accounts.size(); i++)
					{
						accounts.elementAt(i).setDirty(false);
					}

				}

			}

		}
	}
}
