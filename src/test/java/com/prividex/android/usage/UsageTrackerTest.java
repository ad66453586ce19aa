/*
 * Follows the usage tracker through one first run of the app. Singletons are cleared as for a new
 * process, and the EULA and a sign-in produce an event that is written to the tracker's state file
 * while no log host is running. Once the host starts and the main looper's clock is advanced, the
 * saved event is posted and the file empties. Sharing by email and to a contact group then posts
 * two more payloads, and after the improvement-program box is unchecked, a further share leaves
 * nothing saved and nothing posted.
 */
package com.prividex.android.usage;

import static com.prividex.android.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.ui.AddAccount;
import com.prividex.android.ui.EulaView;
import com.prividex.android.ui.ImprovementProgram;
import com.prividex.android.ui.Main;
import com.prividex.android.ui.Phone;
import com.prividex.android.ui.R;
import com.prividex.android.ui.ShareByEmail;
import com.prividex.android.ui.TransferService;
import com.prividex.android.ui.UploadJobsTest;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaScanner;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.HttpClientTestRunner;

import flipstub.OutsideServices;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Usage events recorded from the app's start (start-up and installation are not reported), saved,
 * posted to the usage-log host's stand-in, retried after a failed post, and none recorded while usage is off.
 */
@RunWith(HttpClientTestRunner.class)
public class UsageTrackerTest {
	private ActivityController<Main> main_;
	private ServiceController<TransferService> service_;
	/**
	 * Started partway through the test, so shutDown checks it for null like the other fields.
	 */
	private OutsideServices logHost_;

	@After
	public void shutDown() {
		// Each field is checked because the test can fail before it is set.
		if (logHost_ != null)
			logHost_.stop();
		if (service_ != null)
			service_.destroy();
		if (main_ != null) {
			main_.get().finish();
			main_.pause().stop().destroy();
		}
	}

	@Test
	public void eventsArePostedRetriedAndNotRecordedWhileUsageIsOff() throws Exception {
		// Points the app at the stub service; the token from signUp is used later to create a
		// contact group.
		useStub();
		String token = signUp("usage@example.com", "secret12");
		Phone.install();
		ViewPorts.removeInstance();
		Phone.addPhoto("/sdcard/DCIM/Camera/USE_0001.png", "Garden", 64, 48, System.currentTimeMillis());

		// the app's process starts afresh, with none of an earlier run's singletons
		FlipShareThreadPool.removeInstance();
		// The thread pool, transfer manager and tracker singletons are all cleared before Main is
		// built, so the tracker starts with no earlier state.
		FileTransferManager.DestroyTransferManager();
		AndroidUsageTracker.removeInstance();
		main_ = Robolectric.buildActivity(Main.class).setup();
		Intent eula = nextStarted(main_.get());
		EulaView view = start(eula);
		view.findViewById(R.id.AgreeButton).performClick();
		// Accepting the EULA and returning its result to Main makes Main start the add-account
		// screen.
		shadowOf(main_.get()).receiveResult(eula, shadowOf(view).getResultCode(), null);
		Intent addIntent = nextStarted(main_.get());
		AddAccount add = start(addIntent);
		((EditText) add.findViewById(R.id.AccountEmail)).setText("usage@example.com");
		add.findViewById(R.id.AccountButtonOK).performClick();
		// The password field appears only after the email is submitted.
		assertTrue(waitFor(() -> add.findViewById(R.id.AddPassword) != null));
		((EditText) add.findViewById(R.id.AddPassword)).setText("secret12");
		add.findViewById(R.id.AccountButtonOK).performClick();
		// The sign-in event is kept in the state file because no log host is running yet; it
		// reports authError false.
		assertTrue(waitFor(() -> saved().size() == 1));
		assertTrue(saved().get(0).contains("<authError>false</authError>"));

		logHost_ = OutsideServices.start(80, 443);
		// With the host now up, advancing the main looper's clock by a minute runs the tracker's
		// delayed work, after which the saved event reaches the host.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(waitFor(() -> logHost_.usage_.payloads().size() == 1));
		// The payload carries the account's authorization token as authUser.
		assertTrue(logHost_.usage_.payloads().get(0).contains("<authUser>" + FlipSettings.GetInstance().getAccount(0).getAuthorizationToken()));
		assertTrue(waitFor(() -> saved().isEmpty()));

		// Returning AddAccount's result lets Main go on and start its next screen and the
		// TransferService.
		shadowOf(main_.get()).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		assertNotNull(nextStarted(main_.get()));
		service_ = Robolectric.buildService(TransferService.class, shadowOf(app()).getNextStartedService()).create();
		// The scan imports the Garden photo so that it can be shared.
		new MediaScanner(main_.get()).scan();
		MediaInstance garden = UploadJobsTest.imported("Garden");
		Intent intent = new Intent(app(), ShareByEmail.class);
		IntentUtils.setIntentMedia(intent, IntentUtils.vectorize(garden));
		ShareByEmail byEmail = start(intent);
		((TextView) byEmail.findViewById(R.id.SharingTargetName)).setText("friend@example.com");
		byEmail.findViewById(R.id.SharingAction).performClick();
		// An empty contact group for UploadJobsTest.share to share into.
		String group = FlipShareService.createContactGroup(token, "Pals", new ArrayList<String>());
		UploadJobsTest.share(group, garden);
		// Two more payloads: the email share, then the group share.
		assertTrue(waitFor(() -> logHost_.usage_.payloads().size() == 3));
		assertTrue(logHost_.usage_.payloads().get(1).contains("<sharingPartner>EMAIL</sharingPartner>"));
		assertTrue(logHost_.usage_.payloads().get(2).contains("<channelName>Holiday</channelName>"));

		ImprovementProgram program = Robolectric.buildActivity(ImprovementProgram.class).setup().get();
		// Clicking the box unchecks it, which turns usage off.
		program.findViewById(R.id.CheckBox).performClick();
		assertFalse(((CheckBox) program.findViewById(R.id.CheckBox)).isChecked());
		UploadJobsTest.share(group, garden);
		// After opting out, the same share leaves the state file empty and the host's count at 3.
		idle();
		assertTrue(saved().isEmpty());
		assertEquals(3, logHost_.usage_.payloads().size());
	}

	/** The events the tracker keeps in its state file (enabled flag, count, payloads) until they are posted. */
	private static List<String> saved() {
		// The file holds a boolean flag, an int count, then that many UTF strings; a missing file
		// gives an empty list, and other IO errors are rethrown unchecked so the method can run in
		// waitFor lambdas.
		List<String> events = new ArrayList<String>();
		File state = new File(app().getFilesDir(), "usage_state");
		try (DataInputStream in = new DataInputStream(new FileInputStream(state))) {
			in.readBoolean();
			for (int n = in.readInt(); n > 0; n--)
				events.add(in.readUTF());
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return events;
	}
}
