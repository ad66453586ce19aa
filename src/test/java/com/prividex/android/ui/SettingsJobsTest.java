/*
 * Drives the Settings hub, the Improvement Program screen and the Servers screen under
 * Robolectric, checking the figures each hub entry shows and which activity a click on it starts.
 * Each test begins from useStub's settings, builds activities directly with Robolectric and
 * follows the intents they start with the JobSupport helpers. The private helpers find hub entries
 * by child position inside a section, where items sit at even indexes with dividers between them.
 * tearDown drops the usage tracker singleton that the improvement test creates, so later tests
 * start without one.
 */
package com.prividex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prividex.android.JobSupport.addAccount;
import static com.prividex.android.JobSupport.app;
import static com.prividex.android.JobSupport.nextStarted;
import static com.prividex.android.JobSupport.start;
import static com.prividex.android.JobSupport.stub;
import static com.prividex.android.JobSupport.useStub;
import static com.prividex.android.JobSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ServerInfo;
import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.common.HttpClientTestRunner;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.HasPasswordTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Settings hub and its entries, and the Servers screen. */
@RunWith(HttpClientTestRunner.class)
public class SettingsJobsTest {

	@After
	public void tearDown() {
		// The tracker is a singleton, and removing it after every test, failed or not, keeps one
		// test's enabled flag from carrying into the next.
		AndroidUsageTracker.removeInstance();
	}

	@Test
	public void settingsHubShowsItsFiguresAndOpensEachEntry() throws Exception {
		useStub();
		AccountInfo account = addAccount("hub@example.com");
		// A Twitter token and user name make the second Accounts row read logged in at 530, while
		// the Facebook and YouTube rows stay logged out.
		FlipSettings.GetInstance().getTwitterSession().setTokenWithSecret("tw-token", "tw-secret");
		FlipSettings.GetInstance().getTwitterSession().setUserName("hubber");
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// No contact groups exist yet, so the Channels entry reads 0 and a tap only toasts
		// settings_no_groups without starting an activity.
		assertEquals("0", data(settings, R.id.SettingsChannels, 0));
		item(settings, R.id.SettingsChannels, 0).performClick();
		assertEquals(settings.getString(R.string.settings_no_groups), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());

		String token = account.getAuthorizationToken();
		String contact = FlipShareService.createContact(token, "pal@example.com", "Pal");
		FlipShareService.createContactGroup(token, "Pals", new ArrayList<String>(Arrays.asList(contact)));
		// A second hub is built because the first already showed 0; the group created just above
		// should now be counted.
		Settings hub = Robolectric.buildActivity(Settings.class).setup().get();
		// The count is awaited rather than read at once, since it may be filled in after setup
		// returns.
		assertTrue(waitFor(() -> "1".equals(data(hub, R.id.SettingsChannels, 0))));
		// One account: the one added at 514.
		assertEquals("1", data(hub, R.id.SettingsAccounts, 0));
		String in = hub.getString(R.string.settings_flip_logged_in), out = hub.getString(R.string.settings_flip_logged_out);
		assertEquals(Arrays.asList(out, in, out), Arrays.asList(data(hub, R.id.SettingsAccounts, 1), data(hub, R.id.SettingsAccounts, 2),
				data(hub, R.id.SettingsAccounts, 3)));
		// Each opens call clicks the entry and resolves the class of the activity it started, so
		// the four Accounts rows map in order to AccountList, FacebookConnect, TwitterSettings and
		// YouTubeAuthSubLogin.
		assertEquals(ChannelListSettings.class, opens(hub, item(hub, R.id.SettingsChannels, 0)));
		assertEquals(AccountList.class, opens(hub, item(hub, R.id.SettingsAccounts, 0)));
		assertEquals(FacebookConnect.class, opens(hub, item(hub, R.id.SettingsAccounts, 1)));
		assertEquals(TwitterSettings.class, opens(hub, item(hub, R.id.SettingsAccounts, 2)));
		assertEquals(YouTubeAuthSubLogin.class, opens(hub, item(hub, R.id.SettingsAccounts, 3)));

		item(hub, R.id.SettingsMiscellaneous, 0).performClick();
		// Help passes its page as the "url" extra, and the started WebInfoView is checked to load
		// that same page.
		Intent help = shadowOf(hub).getNextStartedActivity();
		assertEquals(hub.getString(R.string.WebPage_Help), help.getStringExtra("url"));
		WebInfoView helpView = start(help);
		assertEquals(hub.getString(R.string.WebPage_Help), shadowOf((WebView) helpView.findViewById(R.id.ContentWebView)).getLastLoadedUrl());

		item(hub, R.id.SettingsMiscellaneous, 1).performClick();
		AboutList about = start(shadowOf(hub).getNextStartedActivity());
		ListView items = about.findViewById(android.R.id.list);
		// Position 2, the third About row, opens the third-party notices screen.
		items.performItemClick(null, 2, 2);
		ThirdParty notices = start(shadowOf(about).getNextStartedActivity());
		assertEquals(notices.getString(R.string.third_party_notices_url),
				shadowOf((WebView) notices.findViewById(R.id.third_party_text)).getLastLoadedUrl());
	}

	@Test
	public void improvementProgramSwitchesUsageLoggingOffAndOn() throws Exception {
		useStub();
		// A tracker must exist before the screen opens; the box starting checked shows logging is
		// on by default.
		AndroidUsageTracker.createInstance(app(), new Handler(Looper.getMainLooper()));
		Settings hub = Robolectric.buildActivity(Settings.class).setup().get();
		item(hub, R.id.SettingsImprovement, 0).performClick();
		ImprovementProgram program = start(shadowOf(hub).getNextStartedActivity());
		CheckBox box = program.findViewById(R.id.CheckBox);
		assertTrue(box.isChecked());
		box.performClick();
		assertFalse(box.isChecked());
		assertFalse(AndroidUsageTracker.getInstance().isEnabled());
		// Recreating the tracker checks that the off choice was stored, not just held in the old
		// instance.
		AndroidUsageTracker.removeInstance();
		AndroidUsageTracker.createInstance(app(), new Handler(Looper.getMainLooper()));
		assertFalse(AndroidUsageTracker.getInstance().isEnabled());
		box.performClick();
		assertTrue(box.isChecked() && AndroidUsageTracker.getInstance().isEnabled());

		program.findViewById(R.id.Privacy).performClick();
		assertEquals(program.getString(R.string.WebPage_PrivacyPolicy), shadowOf(program).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void serversSavesNewUrlsThatTheNextCallsUse() throws Exception {
		useStub();
		String email = "servers@example.com";
		FlipShareService.createAccount(email, email);
		ServerInfo server = FlipSettings.GetInstance().getServerSettings();
		// Saving the default URLs first lets the Servers screen be checked to show DEFAULT_URL
		// before the stub's URLs are typed over it.
		server.setServerInfo(ServerInfo.DEFAULT_URL, ServerInfo.DEFAULT_REST_URL, server.getServerNamespace());
		FlipSettings.GetInstance().setServerSettings(server);
		FlipSettings.GetInstance().saveSettings();

		Servers screen = Robolectric.buildActivity(Servers.class).setup().get();
		assertEquals(ServerInfo.DEFAULT_URL, ((EditText) screen.findViewById(R.id.DemoServerEditText)).getText().toString());
		((EditText) screen.findViewById(R.id.DemoServerEditText)).setText(stub().getSoapUrl());
		((EditText) screen.findViewById(R.id.DemoRestServerEditText)).setText(stub().getRestUrl());
		screen.findViewById(R.id.DemoChangeSettingsOK).performClick();
		assertTrue(screen.isFinishing());
		// After OK, the REST call finds the account created at 579 and reports
		// ACCOUNT_NO_PASSWORD.
		assertEquals(FlipShareService.ACCOUNT_NO_PASSWORD, FlipShareService.getAccountStatus(email));

		// the next start builds the SOAP pool from the saved URLs
		FlipShareThreadPool.removeInstance();
		// Main is awaited until it starts its first screen before HasPasswordTask runs, so the
		// task uses the pool this start built.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		assertTrue(waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null));
		// The future carries the listener's result or FlipException back to the test thread; get
		// waits up to 20 seconds.
		CompletableFuture<Object> hasPassword = new CompletableFuture<Object>();
		new HasPasswordTask(email, new FlipShareTask.ITaskListener() {
			public void onSuccess(Object taskId, Object data) {
				hasPassword.complete(data);
			}

			public void onFailure(Object taskId, FlipException ex) {
				hasPassword.completeExceptionally(ex);
			}
		}, null);
		// FALSE matches the account having no password, as the REST status said at 591.
		assertEquals(Boolean.FALSE, hasPassword.get(20, TimeUnit.SECONDS));
		// Main is finished and destroyed so its state does not reach the next test.
		main.get().finish();
		main.pause().stop().destroy();
	}

	// ---- helpers

	/** The n-th settings item of a section (dividers between them). */
	private static View item(Activity a, int section, int n) {
		// Items alternate with dividers, so entry n is child 2n; for n = 1 that is child 2,
		// skipping the divider at 1.
		return ((ViewGroup) a.findViewById(section)).getChildAt(2 * n);
	}

	private static String data(Activity a, int section, int n) {
		// The figure is the text of the item's R.id.Data view.
		return ((TextView) item(a, section, n).findViewById(R.id.Data)).getText().toString();
	}

	private static Class<?> opens(Activity a, View entry) throws Exception {
		entry.performClick();
		// Only the next started intent is read, so each call must follow exactly one click that
		// starts an activity.
		return Class.forName(nextStarted(a).getComponent().getClassName());
	}
}
