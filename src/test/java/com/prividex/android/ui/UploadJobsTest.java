/*
 * Checks uploads from the phone to the service. The first test shares a scanned photo and video to
 * a contact group, cuts the network part-way so the upload fails and leaves saved progress, then
 * shares again. It checks that the upload continues from the saved offset, that one share with
 * both media results, and that done notifications were posted. The second test drives
 * AndroidUploadTask directly through a refused start, a stop after its first progress report and a
 * resume. Setup resets shared instances and installs the Network proxy selector; shutDown restores
 * the earlier selector, closes the hang-up socket and destroys any TransferService the test
 * started.
 */
package com.prividex.android.ui;

import static com.prividex.android.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.Share;
import com.prividex.android.utils.AndroidUploadHelper;
import com.prividex.android.utils.AndroidUploadTask;
import com.prividex.android.utils.FileAccessProvider;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaScanner;
import com.prividex.common.flipshare.FlipShareThreadPool;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;
import com.prividex.common.HttpClientTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Uploads to the service through TransferService and FileTransferManager (MediaUploadTask), resumed
 * after the network drops from the saved upload info, with their notifications; MultiShare shares a
 * batch once all of it is up. The SOAP upload path (AndroidUploadTask), stopped and resumed.
 */
@RunWith(HttpClientTestRunner.class)
public class UploadJobsTest {
	/**
	 * Folder of saved upload info files, named after the medium id; the tests read them to see how
	 * far an upload got.
	 */
	private static final String CACHE = "/sdcard/FlipShare/content/";
	private ServiceController<TransferService> service_;
	/**
	 * Installed as the JVM-wide ProxySelector in phone(), so URL connections the app opens are
	 * routed through it.
	 */
	private final Network network_ = new Network();

	@Before
	public void phone() throws Exception {
		// The transfer manager and the ViewPorts instance are dropped before the phone is set up,
		// so each test starts from new ones.
		FileTransferManager.DestroyTransferManager();
		Phone.install();
		ViewPorts.removeInstance();
		FlipSettings settings = useStub();
		settings.setAgreeEula(true, app());
		settings.saveSettings();
		ProxySelector.setDefault(network_);
	}

	@After
	public void shutDown() throws IOException {
		// The selector saved at construction is put back before the dead socket closes, so no
		// later connection is routed to a closed port.
		ProxySelector.setDefault(network_.direct_);
		network_.dead_.close();
		// service_ is only set by startApp, so a test that never starts the app skips this.
		if (service_ != null)
			service_.destroy();
		Phone.quitApp();
	}

	@Test
	public void batchUploadsInChunksResumesAfterADropAndIsSharedOnceAllAreUp() throws Exception {
		AccountInfo me = addAccount("uploader@example.com");
		String token = me.getAuthorizationToken();
		String pal = FlipShareService.createContact(token, "pal@example.com", "Pal");
		String group = FlipShareService.createContactGroup(token, "Pals", new ArrayList<String>(Arrays.asList(pal)));
		long now = System.currentTimeMillis();
		Phone.addPhoto("/sdcard/DCIM/Camera/UPL_0001.png", "Beach", 4000, 3000, now);
		Phone.addVideo("/sdcard/DCIM/Camera/UPL_0002.mp4", "Waves", 320, 240, 5000, now);
		new MediaScanner(startApp()).scan();
		MediaInstance photo = imported("Beach"), video = imported("Waves");
		// The photo must exceed 32 KiB, the size saved after one chunk, so its upload needs more
		// than one connection and can be cut between chunks.
		assertTrue(new File("/sdcard/DCIM/Camera/UPL_0001.png").length() > 32 * 1024);

		// From the second upload connection on, every connection goes to the hang-up socket: the
		// photo's first chunk gets through, later ones fail, and both media are reported by toast
		// as not shared.
		network_.dropFrom_ = 2;
		share(group, photo, video);
		assertTrue(waitFor(() -> ShadowToast.showedToast("Could not share Beach.") && ShadowToast.showedToast("Could not share Waves.")));
		// The photo's saved info records 32 KiB, the one chunk that got through before the drop.
		assertEquals(32 * 1024, new AndroidUploadHelper(app(), new FileAccessProvider()).loadUploadInfo(CACHE + photo.mediaInstanceId_ + "_0.upload").size);
		network_.dropFrom_ = 0;
		// No share exists yet, since the batch is only shared once all of it is up.
		assertEquals(0, shares(token));
		share(group, photo, video);
		assertTrue(waitFor(() -> shares(token) > 0));
		Share shared = FlipShareService.readShares(token, 0, 0).get(0);
		// The share keeps the media in the order given: photo first, video second.
		assertEquals(Arrays.asList(photo.getAssetId(), video.getAssetId()), Arrays.asList(shared.media_.get(0).mediaInstanceId_, shared.media_.get(1).mediaInstanceId_));
		assertArrayEquals(Files.readAllBytes(new File("/sdcard/DCIM/Camera/UPL_0001.png").toPath()), get(photo.url_));
		// Three upload connections in all: the one let through before the drop and two after it,
		// so the chunk saved before the drop is not sent again.
		assertEquals(3, network_.sent_);
		// The upload info file is gone once the upload completes.
		assertFalse(new File(CACHE + photo.mediaInstanceId_ + "_0.upload").exists());
		List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// One notification per medium, each with the upload-done icon and a content intent marked
		// as a completed notification.
		assertEquals(2, shown.size());
		for (Notification n : shown) {
			assertEquals(android.R.drawable.stat_sys_upload_done, n.icon);
			assertTrue(shadowOf(n.contentIntent).getSavedIntent().hasExtra(Main.PARAM_NOTIFICATION_COMPLETE));
		}
		assertEquals(1, shares(token));

		// Sharing the already uploaded photo again makes a second share with no new upload
		// connection, so sent_ stays at 3.
		share(group, photo);
		assertTrue(waitFor(() -> shares(token) == 2));
		assertEquals(photo.getAssetId(), FlipShareService.readShares(token, 0, 0).get(0).media_.get(0).mediaInstanceId_);
		assertEquals(3, network_.sent_);
	}

	@Test
	public void soapUploadStopsAndResumesFromItsSavedInfo() throws Exception {
		AccountInfo me = addAccount("soap@example.com");
		String png = "/sdcard/DCIM/Camera/UPL_0003.png";
		Phone.addPhoto(png, "Lake", 4000, 3000, System.currentTimeMillis());
		new MediaScanner(Robolectric.buildActivity(Activity.class).get()).scan();
		MediaInstance lake = imported("Lake");
		new File(CACHE).mkdirs();
		String infoFile = CACHE + lake.mediaInstanceId_ + "_soap.upload";
		AndroidUploadHelper helper = new AndroidUploadHelper(app(), new FileAccessProvider());

		String token = me.getAuthorizationToken();
		// With an empty token the task ends with a FlipException result and saves no upload info;
		// the real token is put back after.
		me.setAuthorizationToken("");
		AndroidUploadTask refused = new AndroidUploadTask(helper, infoFile, lake, app(), null);
		refused.run();
		assertTrue(refused.getResult() instanceof FlipException);
		assertNull(helper.loadUploadInfo(infoFile));
		me.setAuthorizationToken(token);

		// The array lets the progress callback reach its own task; it asks for a stop at the first
		// report, after which 32 KiB is saved.
		UploadTask[] first = new UploadTask[1];
		first[0] = new AndroidUploadTask(helper, infoFile, lake, app(), (media, percent) -> first[0].requestStop());
		first[0].run();
		// A stopped task has no error result, yet is not completed.
		assertNull(first[0].getResult());
		assertFalse(first[0].isCompleted());
		UploadInfo saved = helper.loadUploadInfo(infoFile);
		assertEquals(32 * 1024, saved.size);
		List<Integer> progress = new ArrayList<Integer>();
		// Built from the saved info, the resumed task reports progress once, at 100, and ends with
		// no error.
		AndroidUploadTask resumed = new AndroidUploadTask(helper, infoFile, lake, saved, app(), (media, percent) -> progress.add(percent));
		resumed.run();
		assertNull(resumed.getResult());
		assertEquals(Arrays.asList(100), progress);
		MediaInstance onService = new MediaInstance();
		onService.mediaInstanceId_ = lake.mediaInstanceId_;
		onService.authorizationToken_ = lake.uploadToken_;
		// The bytes served for the medium's image must equal the local file, so the resumed upload
		// joined both parts correctly.
		assertArrayEquals(Files.readAllBytes(new File(png).toPath()), get(FlipShareService.getImageUrl(onService, true)));
	}

	// ---- helpers

	/** Main's start up to its first screen, and the TransferService it starts. */
	private Activity startApp() throws Exception {
		// The thread pool is dropped so this app start gets a new one.
		FlipShareThreadPool.removeInstance();
		Activity first = Phone.startApp();
		// Robolectric records started services without running them, so TransferService is built
		// and created by hand from the intent Main started.
		service_ = Robolectric.buildService(TransferService.class, shadowOf(app()).getNextStartedService()).create();
		return first;
	}

	/** The medium that the media scan imported under that title. */
	public static MediaInstance imported(String title) {
		// Matches on title only; the first imported medium with that title wins, and a missing one
		// fails the test.
		for (Object m : ViewPorts.getInstance().getImported())
			if (title.equals(((MediaInstance) m).title_))
				return (MediaInstance) m;
		throw new AssertionError("not imported: " + title);
	}

	/** Shares the media to the group "Pals" on ChannelReview, as the share targets list opens it, and taps its share button. */
	public static void share(String group, MediaInstance... media) throws Exception {
		Intent intent = new Intent(app(), ChannelReview.class);
		IntentUtils.setIntentMedia(intent, new Vector<MediaInstance>(Arrays.asList(media)));
		intent.putExtra(GroupEdit.PARAM_GROUP, group);
		intent.putExtra(GroupEdit.PARAM_GROUP_NAME, "Pals");
		ChannelReview review = start(intent);
		((EditText) review.findViewById(R.id.ShareTitle)).setText("Holiday");
		review.findViewById(R.id.SharingAction).performClick();
		// Tapping share must finish the screen; the upload and share go on without it.
		assertTrue(review.isFinishing());
	}

	private static int shares(String token) {
		try {
			return FlipShareService.readShares(token, 0, 0).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The phone's network: from the dropFrom_-th upload connection on, every connection goes to a
	 * gateway that hangs up; counts the upload connections that got through.
	 */
	private static final class Network extends ProxySelector {
		/**
		 * Taken before this selector is installed, so it is the selector normal connections go
		 * through and the one shutDown restores.
		 */
		final ProxySelector direct_ = ProxySelector.getDefault();
		/**
		 * A server socket on a free local port that accepts each connection and closes it at once,
		 * so a request routed there fails without waiting for a timeout.
		 */
		final ServerSocket dead_;
		/**
		 * Set on the test thread and read on the app's connection threads, hence volatile; 0 lets
		 * every connection through.
		 */
		volatile int dropFrom_;
		volatile int sent_;
		/**
		 * Only touched inside the synchronized select, so it needs no volatile.
		 */
		private int uploads_;

		Network() {
			try {
				dead_ = new ServerSocket(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Accepts in a loop until the socket is closed; closing it in shutDown makes accept
			// throw and the loop end.
			new Thread(() -> {
				while (!dead_.isClosed())
					try (Socket s = dead_.accept()) {
					} catch (IOException e) {
					}
			}).start();
		}

		@Override
		public synchronized List<Proxy> select(URI uri) {
			// Only /upload/ paths raise the count, but once it reaches dropFrom_ every connection,
			// upload or not, goes to the dead socket.
			boolean upload = uri.getPath().startsWith("/upload/");
			if (upload)
				uploads_++;
			// With dropFrom_ 2 the first upload gets count 1, passes and adds to sent_; the second
			// gets 2 and is routed to the dead socket. Setting dropFrom_ to 0 lifts the drop while
			// uploads_ keeps counting.
			if (dropFrom_ > 0 && uploads_ >= dropFrom_)
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", dead_.getLocalPort())));
			if (upload)
				sent_++;
			// Whatever is not dropped uses the selector that was the default before.
			return direct_.select(uri);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	}
}
