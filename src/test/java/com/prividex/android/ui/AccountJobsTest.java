/*
 * Exercises the account screens under Robolectric. Each test starts AddAccount, AccountList,
 * AccountSettings or Main, drives their views, and checks both the screen's result and the account
 * state, on the service through FlipShareService and locally in FlipSettings. setUp creates the
 * usage tracker on the main looper and sets the device id; tearDown closes Main when a test
 * started it, and otherwise removes the tracker itself. followMailedLink moves a service account
 * past its mailed authorization. Work done off the main thread is awaited with waitFor or a
 * polling loop.
 */
package com.prividex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.prividex.android.JobSupport.DEVICE;
import static com.prividex.android.JobSupport.addAccount;
import static com.prividex.android.JobSupport.app;
import static com.prividex.android.JobSupport.followMailedLink;
import static com.prividex.android.JobSupport.nextStarted;
import static com.prividex.android.JobSupport.start;
import static com.prividex.android.JobSupport.stub;
import static com.prividex.android.JobSupport.useStub;
import static com.prividex.android.JobSupport.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.usage.AndroidUsageTracker;
import com.prividex.common.HttpClientTestRunner;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.GetNotificationFrequencyTask;
import com.prividex.common.flipshare.SetNotificationFrequencyTask;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.soap.NotificationFrequency.Frequency;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.FlipException;

import flipstub.FlipServiceStub;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sign up by e-mail, log in with a password, finish a pending authorization, set a password, and an account's
 * settings (notification frequency, removal), on AddAccount, AccountList and AccountSettings against the stand-in.
 */
@RunWith(HttpClientTestRunner.class)
public class AccountJobsTest {
	/**
	 * Set only by startFinishesAPendingAuthorization; it decides which cleanup tearDown performs.
	 */
	private ActivityController<Main> main_;

	/** As Main's init leaves them: the settings, the usage tracker and the device id. */
	@Before
	public void setUp() throws Exception {
		useStub();
		AndroidUsageTracker.createInstance(app(), new Handler(Looper.getMainLooper()));
		// The device id is DEVICE with its hyphens removed.
		DeviceUtils.setDeviceId(DEVICE.replace("-", ""));
	}

	@After
	public void tearDown() {
		// When Main ran, it is finished and destroyed; when it did not, the tracker created in
		// setUp is removed directly.
		if (main_ != null) {
			main_.get().finish();
			main_.pause().stop().destroy();
		} else {
			AndroidUsageTracker.removeInstance();
		}
	}

	@Test
	public void signUpByEmailWaitsForTheMailedAuthorization() throws Exception {
		String email = "signup@example.com";
		AddAccount add = start(new Intent(app(), AddAccount.class));
		type(add, R.id.AccountEmail, email);
		tap(add, R.id.AccountButtonOK);
		// the pending account is saved and the mail sent; its link is followed before the screen polls
		for (int i = 0; i < 500 && FlipSettings.GetInstance().getAccountByEmail(email) == null; i++)
			Thread.sleep(20);
		// Before the link is followed, the new service account has no password.
		assertEquals(FlipShareService.ACCOUNT_NO_PASSWORD, FlipShareService.getAccountStatus(email));
		AccountInfo account = FlipSettings.GetInstance().getAccountByEmail(email);
		assertTrue(account.isPending() && !account.isLogged());
		// Following the link authorizes the account. The screen, still polling, then shows
		// AddMessage naming the address and finishes with RESULT_OK.
		followMailedLink(email);
		assertTrue(waitFor(() -> add.findViewById(R.id.AddMessage) != null));
		assertTrue(text(add, R.id.AddMessage).contains(email));
		assertTrue(waitFor(add::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The AccountInfo fetched before the link now reads as logged in and no longer pending.
		assertTrue(account.isLogged() && !account.isPending());
		assertEquals(FlipShareService.AUTH_SUCCESSFUL, FlipShareService.checkAuthByEmailStatus(account.getAuthorizationToken()));
	}

	@Test
	public void emailScreenChecksTheAddress() throws Exception {
		// The known address is typed in upper case below, so the duplicate check must ignore case.
		addAccount("known@example.com");
		AddAccount add = start(new Intent(app(), AddAccount.class));
		type(add, R.id.AccountEmail, "not-an-address");
		tap(add, R.id.AccountButtonOK);
		// The bad address is reported at once in AccountMessage, with no service call awaited.
		assertEquals(add.getString(R.string.add_account_invalid_email), text(add, R.id.AccountMessage));
		type(add, R.id.AccountEmail, "KNOWN@example.com");
		// Editing the field hides the message again.
		assertEquals(View.GONE, add.findViewById(R.id.AccountMessage).getVisibility());
		tap(add, R.id.AccountButtonOK);
		assertEquals(add.getString(R.string.add_account_duplicate_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logInWithAPasswordAfterARefusalAndAResend() throws Exception {
		String email = "member@example.com";
		// Creates the account, gives it a password and authorizes it, so AddAccount asks for the
		// password instead of waiting for a mail.
		FlipShareService.createAccount(email, email);
		FlipShareService.setPassword(email, "secret12");
		followMailedLink(email);
		AddAccount add = start(new Intent(app(), AddAccount.class));
		type(add, R.id.AccountEmail, email);
		tap(add, R.id.AccountButtonOK);
		assertTrue(waitFor(() -> add.findViewById(R.id.AddPassword) != null));
		assertEquals(email, text(add, R.id.AddEmail));
		String refused = add.getString(R.string.add_account_invalid_password);
		// An empty password is refused at once; the wrong one below is refused only after the
		// service answers, hence the waitFor.
		tap(add, R.id.AccountButtonOK);
		assertEquals(refused, text(add, R.id.AccountMessage));
		type(add, R.id.AddPassword, "wrong1");
		assertEquals(View.GONE, add.findViewById(R.id.AccountMessage).getVisibility());
		tap(add, R.id.AccountButtonOK);
		assertTrue(waitFor(() -> add.findViewById(R.id.AccountMessage).getVisibility() == View.VISIBLE));
		assertEquals(refused, text(add, R.id.AccountMessage));

		FlipServiceStub stub = stub();
		// Counts the mails before the resend so that exactly one new mail can be expected.
		int mails = stub.outbox(email).size();
		tap(add, R.id.AccountButtonResend);
		assertTrue(waitFor(() -> stub.outbox(email).size() == mails + 1));

		type(add, R.id.AddPassword, "secret12");
		tap(add, R.id.AccountButtonOK);
		assertTrue(waitFor(add::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		AccountInfo account = FlipSettings.GetInstance().getAccountByEmail(email);
		// As the only account in settings, it becomes the primary one.
		assertTrue(account.isLogged() && account.isPrimaryAccount());
		assertEquals(FlipShareService.AUTH_SUCCESSFUL, FlipShareService.checkAuthByEmailStatus(account.getAuthorizationToken()));
	}

	@Test
	public void startFinishesAPendingAuthorization() throws Exception {
		String email = "pending@example.com";
		FlipShareService.createAccount(email, email);
		// The token from logOn is stored in settings as a pending account, with the agreement
		// saved and the link followed, all before Main starts.
		String token = FlipShareService.logOn(email, email, DEVICE);
		AccountInfo account = new AccountInfo(token, email, email, new NotificationFrequency("Immediate"), 0, true, false);
		account.setPending(true);
		FlipSettings.GetInstance().AddAccount(account);
		FlipSettings.GetInstance().setAgreeEula(true, app());
		FlipSettings.GetInstance().saveSettings();
		followMailedLink(email);

		// The thread pool singleton is removed before Main is built.
		FlipShareThreadPool.removeInstance();
		main_ = Robolectric.buildActivity(Main.class).setup();
		Intent intent = nextStarted(main_.get());
		assertEquals(AddAccount.class.getName(), intent.getComponent().getClassName());
		// Main opens AddAccount in STATE_WAITING for the pending account; 0 is the default used
		// when the extra is missing.
		assertEquals(AddAccount.STATE_WAITING, intent.getIntExtra(AddAccount.PARAM_STATE, 0));
		AddAccount add = start(intent);
		assertTrue(waitFor(add::isFinishing));
		AccountInfo saved = FlipSettings.GetInstance().getAccountByEmail(email);
		assertTrue(saved.isLogged() && !saved.isPending());
		// Hands AddAccount's result back to Main, after which Main starts Timeline.
		shadowOf(main_.get()).receiveResult(intent, shadowOf(add).getResultCode(), null);
		assertEquals(com.prividex.android.timeline.Timeline.class.getName(), nextStarted(main_.get()).getComponent().getClassName());
	}

	@Test
	public void setAPassword() throws Exception {
		String email = "newpass@example.com";
		AccountInfo account = addAccount(email);
		// The e-mail, token and STATE_NEW_PASSWORD extras open the password form for an existing
		// account.
		Intent intent = new Intent(app(), AddAccount.class).putExtra(AddAccount.PARAM_EMAIL, email)
				.putExtra(AddAccount.PARAM_AUTH, account.getAuthorizationToken()).putExtra(AddAccount.PARAM_STATE, AddAccount.STATE_NEW_PASSWORD);
		AddAccount add = start(intent);
		assertEquals(email, text(add, R.id.AddEmail));
		// The match check comes before the length check: "abc" with "abd" gives no_match, and
		// "abc" with "abc" gives too_short.
		type(add, R.id.AddPassword, "abc");
		type(add, R.id.AddPasswordComfirm, "abd");
		tap(add, R.id.AccountButtonOK);
		assertEquals(add.getString(R.string.account_add_no_match), text(add, R.id.AccountMessage));
		type(add, R.id.AddPasswordComfirm, "abc");
		tap(add, R.id.AccountButtonOK);
		assertEquals(add.getString(R.string.account_add_too_short), text(add, R.id.AccountMessage));
		type(add, R.id.AddPassword, "better34");
		type(add, R.id.AddPasswordComfirm, "better34");
		tap(add, R.id.AccountButtonOK);
		assertTrue(waitFor(add::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// After success there is no pending password query left in settings.
		assertNull(FlipSettings.GetInstance().pendingPasswordQueryEmail());
		// The new password takes effect only after the mailed link is followed; after that, logOn
		// with it is expected to go through.
		assertEquals(FlipShareService.ACCOUNT_NO_PASSWORD, FlipShareService.getAccountStatus(email));
		followMailedLink(email);
		assertEquals(FlipShareService.ACCOUNT_PASSWORD, FlipShareService.getAccountStatus(email));
		FlipShareService.logOn(email, email, "better34", DEVICE);
	}

	@Test
	public void accountSettingsReadAndSetTheFrequencyAndRemoveTheAccount() throws Exception {
		AccountInfo first = addAccount("first@example.com");
		addAccount("second@example.com");
		String token = first.getAuthorizationToken();
		// Sets the first account to weekly on the service before any screen opens; answer() blocks
		// until the task reports back.
		answer(l -> new SetNotificationFrequencyTask(token, new NotificationFrequency(Frequency.WEEKLY), l, null));

		AccountList list = Robolectric.buildActivity(AccountList.class).setup().get();
		ViewGroup accounts = list.findViewById(R.id.Accounts);
		// Account rows are read at children 0 and 2 of the Accounts group.
		assertEquals("first@example.com", ((TextView) accounts.getChildAt(0).findViewById(R.id.Label)).getText().toString());
		assertEquals("second@example.com", ((TextView) accounts.getChildAt(2).findViewById(R.id.Label)).getText().toString());
		accounts.getChildAt(0).performClick();
		AccountSettings settings = start(nextStarted(list));

		String[] labels = settings.getResources().getStringArray(R.array.account_notification_labels);
		// labels[2] is the text shown for the weekly value set above; the value arrives in the
		// background, hence the wait.
		assertTrue(waitFor(() -> labels[2].equals(label(settings, 0))));
		((ViewGroup) settings.findViewById(R.id.Options)).getChildAt(0).performClick();
		ListView choices = (ListView) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
		// Choosing item 1 from the dialog's list shows labels[1] at once and stores DAILY on the
		// service.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		assertEquals(labels[1], label(settings, 0));
		// Each retry reads the frequency from the service again until the saved value is DAILY.
		assertTrue(waitFor(() -> Frequency.DAILY == ((NotificationFrequency) answer(l -> new GetNotificationFrequencyTask(token, l, null))).frequency_));

		((ViewGroup) settings.findViewById(R.id.Options)).getChildAt(2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(settings::isFinishing));
		// The removed account's token must turn invalid on the service; status() turns a refusal
		// into text so that the lambda can compare it.
		assertTrue(waitFor(() -> FlipShareService.AUTH_INVALID.equals(status(token))));
		// Reloads settings from the "Main" preferences, so the check below reads the saved state
		// and not memory only.
		FlipSettings.GetInstance().setPreferences(app().getSharedPreferences("Main", 0));
		assertNull(FlipSettings.GetInstance().getAccountByEmail("first@example.com"));
		// With the first account gone, the second becomes primary.
		assertTrue(FlipSettings.GetInstance().getAccountByEmail("second@example.com").isPrimaryAccount());
	}

	// ---- helpers

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String label(Activity a, int item) {
		return ((TextView) ((ViewGroup) a.findViewById(R.id.Options)).getChildAt(item).findViewById(R.id.Label)).getText().toString();
	}

	/**
	 * Returns the exception's text instead of throwing, so polling lambdas can call it.
	 */
	private static String status(String token) {
		try {
			return FlipShareService.checkAuthByEmailStatus(token);
		} catch (FlipException e) {
			return e.toString();
		}
	}

	/**
	 * Starts one task that reports to the given listener.
	 */
	private interface Call {
		void start(FlipShareTask.ITaskListener listener) throws FlipException;
	}

	/** A task's answer. */
	private static Object answer(Call call) {
		// Turns the listener callbacks into a future. A failure, a 20-second timeout or an
		// exception thrown on start all become an AssertionError.
		CompletableFuture<Object> answer = new CompletableFuture<Object>();
		try {
			call.start(new FlipShareTask.ITaskListener() {
				public void onSuccess(Object taskId, Object data) {
					answer.complete(data);
				}

				public void onFailure(Object taskId, FlipException ex) {
					answer.completeExceptionally(ex);
				}
			});
			return answer.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
