/*
 * Splash activity that brings the app up and routes the user to the main screens. A background
 * InitThread sets up logging, usage tracking, settings, thread pools and the view port cache. It
 * then walks the stored accounts and posts onStartUpComplete back through handler_. From there the
 * flow runs through the EULA check and startApp to startTabs, or to account entry, driven by
 * onActivityResult codes. The init thread and the activity share accountCount_, pendingAccounts_
 * and hasAuthorizedAccount_, and the static initThread_ keeps a second init from starting before
 * the previous activity's onDestroy has cleared it.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.webkit.CookieSyncManager;

import com.prividex.android.log.AndroidLogger;
import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.android.settings.ServerInfo;
import com.prividex.android.soap.ViewPortUpdateListener;
import com.prividex.android.soap.WebServiceHelperAndroid;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.android.utils.DownloadThreads;
import com.prividex.android.utils.LogOnTask;
import com.prividex.android.utils.MediaDownloadHelper;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.UpdateContactList;
import com.prividex.android.utils.ViewPortCache;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.android.youtube.YouTubeCertificate;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.DomainAuthorizationStatus;
import com.prividex.common.usage.UsageTracker;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IViewPortCache;
import com.prividex.common.utils.ThreadPool;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class Main extends Activity implements ViewPorts.IUpdateListener
{
	/**
	 * Request codes tell onActivityResult which child activity returned: EULA, account entry or
	 * the main tabs.
	 */
	private static final int REQUEST_EULA = 0;
	private static final int REQUEST_ADD_ACCOUNT = 1;
	/**
	 * Intent extra keys, copied onto this activity's intent in onNewIntent and forwarded by
	 * startTabs to the first screen.
	 */
	public static final String PARAM_NOTIFICATION_COMPLETE = "notification.complete";
	public static final String PARAM_NOTIFICATION_ID = "notification.id";
	public static final String PARAM_NOTIFICATION_MEDIA = "notification.media";
	public static final String PARAM_SEND_STREAM = "send.stream";
	public static final int REQUEST_TABS = 2;

	public static final int THUMBNAIL_WIDTH = 192;
	public static final int THUMBNAIL_HEIGHT = 192;
	/**
	 * Runs startup off the UI thread. With initCore false it skips the one-time service setup and
	 * only redoes the account pass, as onNewIntent requires.
	 */
	private class InitThread extends Thread implements FlipShareTask.ITaskListener
	{
		/**
		 * Guards the account pass and the task callbacks, so a callback cannot change the counters
		 * or pending list while run is still walking the accounts.
		 */
		private Object sync_ = new Object();
		private Main owner_;
		private Handler handler_;
		private boolean doInitCore_ = true;

		public InitThread(Main owner, Handler handler, boolean initCore)
		{
			super("Init thread");
			this.owner_ = owner;
			this.handler_ = handler;
			doInitCore_ = initCore;
		}

		/**
		 * Order matters: the logger comes first so later steps can log, and preferences are
		 * attached to the settings before the device id and server settings are read from them.
		 */
		public void initCoreThreads()
		{
			Logger.init(new AndroidLogger());
			Logger.i("-----------------------------------------------------------");

			AndroidUsageTracker.createInstance(getApplicationContext(), handler_);
			UsageTracker tracker = AndroidUsageTracker.getInstance();
			tracker.registerStartup();

			WebServiceHelperAndroid.register(new WebServiceHelperAndroid.ContextProvider()
			{
				public Context getContext()
				{
					return getApplicationContext();
				}
			});

			SharedPreferences preferences = Main.this.getPreferences(MODE_PRIVATE);
			FlipSettings.GetInstance().setPreferences(preferences);

			if (FlipSettings.GetInstance().isDirty())
			{
				System.out.println("Settings should be clean");
			}

			setDeviceId();

			try
			{
				ServerInfo server = FlipSettings.GetInstance().getServerSettings();

				// The download pool is static and created only once with three threads, so a
				// restart with the pool still alive reuses it; onDestroy clears it when finishing.
				if (DownloadThreads.pool == null)
				{
					DownloadThreads.pool = new ThreadPool(3, "Download Thread #");
				}

				FlipShareThreadPool.createInstance(server.getServerURL(), server.getServerNamespace());

				ViewPorts.getInstance().setCache(new ViewPortCache(getApplicationContext()));

				if (YouTubeCertificate.getCertificate() == null)
				{
					Logger.i("Pre-fetching YouTube certificate");
					YouTubeCertificate.init(getApplicationContext());
				}
				else
				{
					Logger.v("YouTube certificate is already available");
				}
			}
			catch (Exception ex)
			{
				// Any failure here is only logged; run still goes on to the account pass and
				// completes startup.
				Logger.e("Could not initialize application", ex);
			}
		}

		public void run()
		{
			if (doInitCore_)
			{
				initCoreThreads();
			}

            MediaImageLoader.initialize(getApplicationContext());

			// Offline, no account is contacted: authorization is inferred from cached view ports,
			// and startup completes at once with pendingAccounts_ and accountCount_ left as they
			// are.
			if (!MiscUtils.hasActiveNetwork(Main.this))
			{
				Logger.i("no active network");
				hasAuthorizedAccount_ = hasCachedAccount();
				initComplete();
				Logger.i("returning");
			}
			else
			{
				Logger.i("entering synchronized code");
				synchronized (sync_)
				{
					hasAuthorizedAccount_ = false;
					pendingAccounts_.clear();
					Logger.i("counting accounts");
					int count = FlipSettings.GetInstance().getAccountCount();
					setDeviceId();
					String deviceId = DeviceUtils.getDeviceIdAsGuid();
					// Each pending account is queued for AddAccount. Each other account is counted
					// in accountCount_: with no token it is handed to a LogOnTask reporting to
					// loginListener_, and with a token but not marked logged it is marked logged
					// and the share data is reset.
					for (int i = 0; i < count; ++i)
					{
						AccountInfo account = FlipSettings.GetInstance().getAccount(i);
						if (account.isPending())
						{
							pendingAccounts_.add(account.getEmail());
						}
						else
						{
							String token = account.getAuthorizationToken();
							if (token == null || token.length() == 0)
							{
								try
								{
									new LogOnTask(account.getEmail(), account.getName(), deviceId, loginListener_,
											account);
								}
								catch (FlipException e)
								{
									Logger.e("Main Problems logging into " + account.getEmail(), e);
								}
							}
							else if (!account.isLogged())
							{
								account.setLogged(true);
                                ShareData.Instance().reset();
							}
							++accountCount_;
						}
						Logger.i("done " + i);
					}

					// Settings are saved only if the pass changed them, then completion is posted
					// while still holding sync_.
					if (FlipSettings.GetInstance().isDirty())
					{
						FlipSettings.GetInstance().saveSettings();
					}
					initComplete();
				}
			}
		}

		/**
		 * Posting moves onStartUpComplete onto the handler's thread instead of running it on the
		 * init thread.
		 */
		private void initComplete()
		{
			Logger.i("initComplete");
			handler_.post(new Runnable()
			{
				public void run()
				{
					InitThread.this.owner_.onStartUpComplete();
				}
			});
		}

		/**
		 * Classifies an authorization result as pending, authorized or refused, records it with
		 * the usage tracker, and completes startup once accountCount_ drops to zero or below.
		 */
		public void onSuccess(final Object resultData, Object object)
		{
			synchronized (sync_)
			{
				final AccountInfo account = (AccountInfo) resultData;
				final DomainAuthorizationStatus status = (DomainAuthorizationStatus) object;

				if (status.isPending())
				{
					Logger.i("Account " + account.getEmail() + " is pending");
					pendingAccounts_.add(account.getEmail());
				}
				else if (status.isSuccess())
				{
					Logger.i("Account " + account.getEmail() + " is authorized");
					hasAuthorizedAccount_ = true;

					UsageTracker tracker = AndroidUsageTracker.getInstance();
					tracker.registerAuthorization(account.getAuthorizationToken(), true);
				}
				else
				{
					Logger.w("Account " + account.getEmail() + " is NOT authorized");
					UsageTracker tracker = AndroidUsageTracker.getInstance();
					tracker.registerAuthorization(account.getAuthorizationToken(), false);
				}

				--accountCount_;
				if (accountCount_ <= 0)
				{
					initComplete();
				}
			}
		}

		/**
		 * A failed status check still counts down, so one bad account cannot keep startup from
		 * completing.
		 */
		public void onFailure(Object resultData, FlipException ex)
		{
			synchronized (sync_)
			{
				final AccountInfo account = (AccountInfo) resultData;
				Logger.e("Could not get status for account: " + account.getEmail(), ex);
				--accountCount_;
				if (accountCount_ <= 0)
				{
					initComplete();
				}
			}
		}
	}

	/**
	 * Static, so it outlives a single activity instance; it is set when a thread starts and
	 * cleared only in onDestroy after joining.
	 */
	private static InitThread initThread_ = null;
	public static Handler handler_ = new Handler();
	private int accountCount_ = 0;
	private int loggedOutAccounts_ = 0;
	private boolean hasAuthorizedAccount_ = false;
	/**
	 * A Vector, so its add and clear calls are synchronized, since both the init thread and the UI
	 * thread use it.
	 */
	private Vector<String> pendingAccounts_ = new Vector<String>();

	/**
	 * Releases the menu controller before finishing; exitApp schedules this and onNewIntent
	 * cancels it.
	 */
	private Runnable delayedFinish_ = new Runnable()
	{
		public void run()
		{
			MainMenuController.releaseInstance();
			finish();
		}
	};

	/**
	 * If a previous init thread is still registered, this re-posts itself every 100 ms until
	 * onDestroy clears it, then starts a full init.
	 */
	private Runnable start_ = new Runnable()
	{
		public void run()
		{
			if (initThread_ != null)
			{
				// just wait for the previous thread to finish
				handler_.postDelayed(this, 100);
			}
			else
			{
				initThread_ = new InitThread(Main.this, handler_, true);
				initThread_.start();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		handler_.post(start_);
	}

	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// we need to hide whatever view we might be on and re-init the custom
		// views
		setContentView(R.layout.splash_screen);

		// if we're in the process of quitting remove the quit
		handler_.removeCallbacks(delayedFinish_);

		// remember our new intent so we can process the updates to it later
		if (intent.hasExtra(PARAM_NOTIFICATION_MEDIA))
		{
			// The new extras are copied onto the current intent because startTabs reads
			// getIntent(), which still returns the intent that started the activity.
			getIntent().putExtra(PARAM_NOTIFICATION_MEDIA, intent.getStringExtra(PARAM_NOTIFICATION_MEDIA));
		}
		if (intent.hasExtra(PARAM_NOTIFICATION_ID))
		{
			getIntent().putExtra(PARAM_NOTIFICATION_ID, intent.getIntExtra(PARAM_NOTIFICATION_ID, -1));
		}
		if (intent.hasExtra(PARAM_NOTIFICATION_COMPLETE))
		{
			getIntent().putExtra(PARAM_NOTIFICATION_COMPLETE, intent.getIntExtra(PARAM_NOTIFICATION_COMPLETE, 0));
		}

		// start our init thread again
		Logger.i("starting init thread");
		// Core services are already up, so only the account pass and MediaImageLoader setup run
		// again.
		initThread_ = new InitThread(Main.this, handler_, false);
		initThread_.start();
	}

	public void onStartUpComplete()
	{
		Logger.i("onStartupComplete");
		// Skipped if the activity is finishing or onDestroy has already cleared initThread_, so a
		// late posted callback does nothing.
		if (!isFinishing() && initThread_ != null)
		{

			// enable cookies
			CookieSyncManager.createInstance(this);

			// update contact list
			new UpdateContactList(this).execute();

			if (FlipSettings.GetInstance().isAgreeEula(this))
				startApp();
			else
				startActivityForResult(new Intent(this, EulaView.class), REQUEST_EULA);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (initThread_ != null)
		{
			try
			{
				// Waits for the init thread so that it cannot still be using the singletons torn
				// down below.
				initThread_.join();
			}
			catch (InterruptedException e)
			{
				Logger.e("Interrupted while waiting for init thread to end", e);
			}
			initThread_ = null;

			// Shared pools and singletons are torn down only when the activity is really
			// finishing, and not when it is merely destroyed and re-created.
			if (isFinishing())
			{
                MediaDownloadHelper.removeInstance();
                FlipShareThreadPool.removeInstance();

                Logger.e("Killing DownloadThread pool");
				if (DownloadThreads.pool != null)
				{
					DownloadThreads.pool.killThreads();
					DownloadThreads.pool = null;
				}
				AndroidUsageTracker.removeInstance();

				ViewPorts.removeInstance();
			}
		}
		super.onDestroy();
	}

	/**
	 * Creates a device id only once and stores it; later calls load the saved one into
	 * DeviceUtils, so the second call during init changes nothing.
	 */
	private void setDeviceId()
	{
		if (!FlipSettings.GetInstance().hasDeviceId())
		{
			String deviceId;
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = mTelephonyMgr.getDeviceId();
			String androidId = android.provider.Settings.Secure.getString(getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			// A blank Android id, a blank IMEI or the all-zero IMEI falls back to a random id.
			if (androidId != null && !androidId.equals("") &&
					imei != null && !imei.equals("") && !imei.equals("000000000000000"))
			{
				deviceId = "4" + imei + androidId;
			}
			else
			{
				// The random id is the 36-character UUID with its four hyphens removed, giving 32
				// hex characters.
				deviceId = UUID.randomUUID().toString().replaceAll("-", "");
			}

			FlipSettings.GetInstance().setDeviceId(deviceId);
			FlipSettings.GetInstance().saveSettings();
		}
		DeviceUtils.setDeviceId(FlipSettings.GetInstance().getDeviceId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result not listed here exits the app.
		switch (requestCode)
		{
		case REQUEST_ADD_ACCOUNT:
			// if account added, start main app
			if (resultCode == Activity.RESULT_OK)
			{
				startTabs();
			}
			else
				exitApp();
			break;
		// A RESULT_MAIN_MENU_CHANGE result leaves the activity running; any other result from the
		// tabs quits.
		case REQUEST_TABS:
			// Main tabs ended
			if (resultCode != MainMenuController.RESULT_MAIN_MENU_CHANGE)
				exitApp();
			break;
		case REQUEST_EULA:
			// If agreed terms, start main app
			if (resultCode == Activity.RESULT_OK)
				startApp();
			else
				exitApp();
			break;
		default:
			exitApp();
		}
	}

	/**
	 * Picks the first screen in this order: pending accounts needing confirmation while online,
	 * then a view port refresh when accounts were counted, otherwise account entry when online or
	 * the tabs when offline.
	 */
	private void startApp()
	{
		if (MiscUtils.hasActiveNetwork(this) && pendingAccounts_.size() > 0)
		{
			Logger.i("number of pending accounts is " + pendingAccounts_.size());
			Intent intent = new Intent(this, AddAccount.class);
			// Only the first pending account is offered here.
			AccountInfo account = FlipSettings.GetInstance().getAccountByEmail(pendingAccounts_.firstElement());
			intent.putExtra("email", account.getEmail());
			intent.putExtra("authToken", account.getAuthorizationToken());
			intent.putExtra("state", 3);
			startActivityForResult(intent, REQUEST_ADD_ACCOUNT);
		}
		else if (accountCount_ > 0)
		{
			// The tabs start once the logged-in accounts' view ports are in (onSuccess, onFailure).
			Vector<String> tokens = new Vector<String>();
			// Only logged-in accounts with a non-empty token are refreshed.
			for (int i = 0; i < FlipSettings.GetInstance().getAccountCount(); i++)
			{
				AccountInfo account = FlipSettings.GetInstance().getAccount(i);
				String token = account.getAuthorizationToken();
				if (account.isLogged() && token != null && token.length() > 0)
					tokens.add(token);
			}
			try
			{
				ViewPorts.getInstance().update(tokens, new ViewPortUpdateListener(this, handler_));
			}
			catch (FlipException e)
			{
				Logger.e("cannot update view ports", e);
				// A refresh that cannot even start still opens the tabs.
				startTabs();
			}
		}
		else
		{
			if (MiscUtils.hasActiveNetwork(this))
			{
				Logger.i("auth = " + hasAuthorizedAccount_ + " loggedOutAccounts_ " + loggedOutAccounts_);
				startActivityForResult(new Intent(this, AddAccount.class), REQUEST_ADD_ACCOUNT);
			}
			else
			{
				startTabs();
			}
		}
	}

	/**
	 * The empty view hides the splash during the 100 ms before finishing.
	 */
	private void exitApp()
	{
		setContentView(R.layout.empty_view);

		// finish after a short delay
		handler_.postDelayed(delayedFinish_, 100);
	}

	/**
	 * Offline, the user is left on the no-network screen; online, the tabs open despite the
	 * errors.
	 */
	@Override
	public void onFailure(Hashtable errors)
	{
		Logger.e("Error while retrieving viewport(s)", errors.elements());

		if (!MiscUtils.hasActiveNetwork(this))
			setContentView(R.layout.no_network);
		else
			startTabs();
	}

	@Override
	public void onSuccess()
	{
		Logger.i("Successfully retrieved viewport(s)");
		startTabs();
	}

	/**
	 * Loads imported media, starts the transfer service and opens the first screen, forwarding
	 * notification media or a shared stream in the intent passed to the menu controller.
	 */
	private void startTabs()
	{
		Logger.i("startTabs");
		if (!isFinishing())
		{
			// load imported images
			ImportedMediaProvider media = new ImportedMediaProvider( getApplicationContext() );
			ViewPorts.getInstance().loadImported(media);

			// start background service
			Logger.i("start service");
			Intent service = new Intent(this, TransferService.class);
			startService(service);

			Logger.i("starting initial intent");
			Intent intent = new Intent();
			if (getIntent().hasExtra(PARAM_NOTIFICATION_MEDIA))
			{
				int id = getIntent().getIntExtra(PARAM_NOTIFICATION_ID, -1);
				boolean complete = getIntent().hasExtra(PARAM_NOTIFICATION_COMPLETE);

				// A finished notification is cancelled only when the complete flag is present and
				// the id is valid, meaning not the -1 default.
				if (complete && id >= 0)
				{
					// get rid of the finished notification
					NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mgr.cancel(id);
				}

				intent.putExtra(PARAM_NOTIFICATION_MEDIA, getIntent().getStringExtra(PARAM_NOTIFICATION_MEDIA));
			}
			else if (Intent.ACTION_SEND.equals(getIntent().getAction()))
			{
				// The stream is passed on only when the SEND intent carries EXTRA_STREAM.
				Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if (stream != null)
					intent.putExtra(PARAM_SEND_STREAM, stream.toString());
			}

			// Group fetch is started and its result is ignored.
			new GetGroupsTask()
			{
				@Override
				protected void onPostExecute(Boolean result)
				{
				}			
			}.execute();
			
			boolean hasLoggedIn = false;
			int accounts = FlipSettings.GetInstance().getAccountCount();
			for (int i = 0; i < accounts; i++)
			{
				AccountInfo acc = FlipSettings.GetInstance().getAccount(i);
				if (acc.isLogged())
					hasLoggedIn = true;
			}

			// A logged-in account opens the timeline, and the library otherwise.
			int menuItemId = 0;
			if (hasLoggedIn)
				menuItemId = MainMenuController.TIMELINE_ID;
			else
				menuItemId = MainMenuController.LIBRARY_ID;

			MainMenuController controller = MainMenuController.createInstance(this);
			controller.startActivity(this, menuItemId, intent);
		}
	}

	/**
	 * Receives LogOnTask results from the account pass. A success stores the token, marks the
	 * account logged, saves the settings and resets the share data.
	 */
	FlipShareTask.ITaskListener loginListener_ = new FlipShareTask.ITaskListener()
	{
		public void onSuccess(final Object resultData, Object object)
		{
			AccountInfo account = (AccountInfo) resultData;
			account.setAuthorizationToken((String) object);
			account.setLogged(true);
			FlipSettings.GetInstance().setDirty(true);
			FlipSettings.GetInstance().saveSettings();
            ShareData.Instance().reset();
		}

		public void onFailure(Object resultData, FlipException ex)
		{
			Logger.e("loginListener: Login failed");
			// Account entry opens only if no account is stored at all.
			if (FlipSettings.GetInstance().getAccountCount() == 0)
				startActivityForResult(new Intent(Main.this, AddAccount.class), REQUEST_ADD_ACCOUNT);
		}
	};

	/**
	 * True once a logged-in account's token finds a cached view port; the loop stops at the first
	 * match. False with no cache or no match.
	 */
	private boolean hasCachedAccount()
	{
		boolean hasCachedAccount = false;
		IViewPortCache cache = ViewPorts.getInstance().getCache();
		if (cache != null)
		{
			int count = FlipSettings.GetInstance().getAccountCount();
			for (int i = 0; !hasCachedAccount && i < count; ++i)
			{
				AccountInfo account = FlipSettings.GetInstance().getAccount(i);
				if (account.isLogged())
				{
					if (cache.GetPortById(account.getAuthorizationToken()) != null)
					{
						hasCachedAccount = true;
					}
					else
					{
						hasCachedAccount = false;
					}
				}
			}
		}
		return hasCachedAccount;
	}
}
