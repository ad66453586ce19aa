/*
 * Checks where Main's start leads. Without EULA agreement it leads to EulaView; agreeing records
 * the agreement, leads to AddAccount and, after "Later", to Collection, while declining finishes
 * Main. With a logged-in account, Main opens Timeline and TransferService and logs back in an
 * account that lacks a token. Offline, Main opens Collection, and a failed view-port fetch shows
 * the no-network view. startMain clears the shared thread pool before each build, and finishMain
 * tears Main down. Results from EulaView and AddAccount are handed to Main with receiveResult.
 */
package com.prividex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prividex.android.JobSupport.addAccount;
import static com.prividex.android.JobSupport.app;
import static com.prividex.android.JobSupport.nextStarted;
import static com.prividex.android.JobSupport.start;
import static com.prividex.android.JobSupport.useStub;
import static com.prividex.android.JobSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.HttpClientTestRunner;

import java.time.Duration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start (Main's splash and init, then the EULA, AddAccount or the main menu's screen) and the EULA. */
@RunWith(HttpClientTestRunner.class)
public class MainTest {
	/**
	 * Set by startMain; null if a test never started Main.
	 */
	private ActivityController<Main> main_;

	/** Main's init thread and pools are static: a finished Main clears them for the next start. */
	@After
	public void finishMain() {
		if (main_ != null) {
			main_.get().finish();
			main_.pause().stop().destroy();
		}
	}

	private Main startMain() {
		return startMain(null);
	}

	private Main startMain(Intent intent) {
		FlipShareThreadPool.removeInstance();
		// setup drives Main through create, start and resume.
		main_ = Robolectric.buildActivity(Main.class, intent).setup();
		return main_.get();
	}

	/** The EULA agreed to, no account and no network. */
	private static void agreedAndOffline() throws Exception {
		useStub();
		FlipSettings.GetInstance().setAgreeEula(true, app());
		// Saved so the agreement is in the stored settings that Main reads.
		FlipSettings.GetInstance().saveSettings();
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void firstStartShowsTheEula() throws Exception {
		// No agreement has been recorded, so Main's first step is the EULA.
		Main main = startMain();
		Intent next = nextStarted(main);
		assertNotNull(next);
		assertEquals(EulaView.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void agreeingToTheEulaRecordsItAndLeadsToAddAccountThenTheLibrary() throws Exception {
		useStub();
		Main main = startMain();
		Intent eula = nextStarted(main);
		EulaView view = start(eula);
		view.findViewById(R.id.AgreeButton).performClick();
		assertTrue(view.isFinishing());
		assertTrue(FlipSettings.GetInstance().isAgreeEula(main));
		// The result is delivered by hand, as the system would deliver EulaView's result to Main.
		shadowOf(main).receiveResult(eula, shadowOf(view).getResultCode(), null);
		Intent addAccount = nextStarted(main);
		assertEquals(AddAccount.class.getName(), addAccount.getComponent().getClassName());
		// Pointing the settings at Main's private preferences and asserting again shows the
		// agreement is read from there too.
		FlipSettings.GetInstance().setPreferences(main.getPreferences(Context.MODE_PRIVATE));
		assertTrue(FlipSettings.GetInstance().isAgreeEula(main));
		// "Later" on AddAccount: the main menu opens the library
		AddAccount add = start(addAccount);
		add.findViewById(R.id.AccountButtonLater).performClick();
		shadowOf(main).receiveResult(addAccount, shadowOf(add).getResultCode(), null);
		assertEquals(Collection.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void decliningTheEulaEndsTheApp() throws Exception {
		useStub();
		Main main = startMain();
		Intent eula = nextStarted(main);
		EulaView view = start(eula);
		view.findViewById(R.id.DisagreeButton).performClick();
		// Declining reports RESULT_CANCELED to Main.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
		shadowOf(main).receiveResult(eula, shadowOf(view).getResultCode(), null);
		// Runs main-looper work due within 200 ms before checking that Main is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(main.isFinishing());
		assertFalse(FlipSettings.GetInstance().isAgreeEula(main));
	}

	@Test
	public void loggedInStartOpensTheTimelineAndTheTransferService() throws Exception {
		useStub();
		FlipSettings.GetInstance().setAgreeEula(true, app());
		String token = addAccount("start@example.com").getAuthorizationToken();
		AccountInfo noToken = addAccount("again@example.com");
		// This account has an empty token and is logged out; the start is expected to log it back
		// in, as the later waitFor checks.
		noToken.setAuthorizationToken("");
		noToken.setLogged(false);
		FlipSettings.GetInstance().saveSettings();
		Main main = startMain();
		Intent next = nextStarted(main);
		assertEquals(com.prividex.android.timeline.Timeline.class.getName(), next.getComponent().getClassName());
		// Besides Timeline, the start also launches TransferService.
		assertEquals(TransferService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		AccountInfo again = FlipSettings.GetInstance().getAccountByEmail("again@example.com");
		assertTrue(waitFor(() -> again.isLogged() && again.getAuthorizationToken().length() > 0));
		// the view ports fetched at the start are cached
		assertTrue(waitFor(() -> ViewPorts.getInstance().getCache().GetPortById(token) != null));
	}

	@Test
	public void withoutNetworkTheLibraryOpensAndAFailedViewPortFetchShowsTheNoNetworkScreen() throws Exception {
		agreedAndOffline();
		Main main = startMain();
		assertEquals(Collection.class.getName(), nextStarted(main).getComponent().getClassName());
		// An empty failure table stands for the failed view-port fetch.
		main.onFailure(new Hashtable<String, Object>());
		assertNotNull(main.findViewById(R.id.NoNetworkTextView));
	}

	@Test
	public void aSharedTextWithoutAStreamStillOpensTheLibrary() throws Exception {
		agreedAndOffline();
		// ACTION_SEND carries only EXTRA_TEXT here, with no stream.
		Main main = startMain(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Look"));
		assertEquals(Collection.class.getName(), nextStarted(main).getComponent().getClassName());
	}
}
