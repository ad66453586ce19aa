package com.prividex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ServerInfo;
import com.prividex.android.soap.WebServiceHelperAndroid;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

import flipstub.FlipServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the job tests: the stubs/ stand-in for the service (one per test JVM), the settings
 * pointed at it through the preferences that Main hands FlipSettings, and waits on the main looper.
 */
public final class JobSupport {
	/**
	 * One random device id per test JVM, used by every logOn.
	 */
	public static final String DEVICE = UUID.randomUUID().toString();
	private static FlipServiceStub stub_;

	private JobSupport() {
	}

	/** An upload helper that keeps no upload state, for uploads the test drives itself. */
	public static final IUploadHelper NO_SAVE = new IUploadHelper() {
		// No task is made, so nothing is queued behind the test's back.
		public UploadTask createUploadTask(IUploadHelper h, String f, MediaInstance mi, UploadTask.UploadProgressListener l, int type) {
			return null;
		}

		public UploadTask createUploadTask(IUploadHelper h, String f, MediaInstance mi, UploadInfo ui, UploadTask.UploadProgressListener l, int type) {
			return null;
		}

		public void deleteUploadInfo(String f) {
		}

		public UploadInfo loadUploadInfo(String f) {
			return null;
		}

		public void saveUploadInfo(String f, UploadInfo ui) {
		}
	};

	public static FlipServiceStub stub() throws IOException {
		// Started on first use and reused by every later test in the JVM.
		if (stub_ == null)
			stub_ = FlipServiceStub.start(0);
		return stub_;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Fresh settings in Main's preferences, with the server URLs set to the stand-in, as the Servers
	 * screen saves them; the SOAP pool is made from them as Main's init does.
	 */
	public static FlipSettings useStub() throws Exception {
		final Context context = app();
		WebServiceHelperAndroid.register(() -> context);
		// Cleared first so that no accounts or servers from an earlier test carry over. commit,
		// unlike apply, writes before the preferences are read again.
		context.getSharedPreferences("Main", Context.MODE_PRIVATE).edit().clear().commit();
		FlipSettings settings = FlipSettings.GetInstance();
		settings.setPreferences(context.getSharedPreferences("Main", Context.MODE_PRIVATE));
		ServerInfo server = settings.getServerSettings();
		server.setServerInfo(stub().getSoapUrl(), stub().getRestUrl(), server.getServerNamespace());
		settings.setServerSettings(server);
		settings.saveSettings();
		// The pool of an earlier test is dropped before one is made for these URLs.
		FlipShareThreadPool.removeInstance();
		FlipShareThreadPool.createInstance(server.getServerURL(), server.getServerNamespace());
		return settings;
	}

	/** An account made, confirmed and logged on at the stand-in; its token. */
	public static String signUp(String email, String password) throws Exception {
		// The e-mail address serves as both arguments. Order: create, set the password, confirm by
		// mail, then log on.
		FlipShareService.createAccount(email, email);
		FlipShareService.setPassword(email, password);
		followMailedLink(email);
		return FlipShareService.logOn(email, email, password, DEVICE);
	}

	/** As signUp, and saved as a logged-in account in the settings. */
	public static AccountInfo addAccount(String email) throws Exception {
		AccountInfo account = new AccountInfo(signUp(email, "secret12"), email, email,
				new NotificationFrequency("Immediate"), 0, FlipSettings.GetInstance().getAccountCount() == 0, true);
		FlipSettings.GetInstance().AddAccount(account);
		FlipSettings.GetInstance().saveSettings();
		return account;
	}

	/** Follows the link of the last mail the stand-in sent to this address, as its reader would. */
	public static void followMailedLink(String email) throws IOException {
		List<String> mails = stub().outbox(email);
		// The latest mail wins, so older mails to the same address are ignored. An empty outbox
		// throws IndexOutOfBoundsException.
		String mail = mails.get(mails.size() - 1);
		String link = mail.substring(mail.indexOf("Confirm: ") + 9).split("\\s")[0];
		assertEquals("confirmed", new String(get(link)));
	}

	public static byte[] get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (20 s at most); whether it held. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 20000 ms at most, with 20 ms between passes. The looper is idled before each check, so
		// posted work runs first.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** The next activity this one starts, waiting for background work to post it; null if none. */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		// A one-element array, because the lambda can only capture effectively final locals.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Brings up the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
		// setup() takes the activity through its creation lifecycle to resumed. The cast is
		// unchecked: a class that is not an Activity fails only where the result is used.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}
}
