/*
 * Runs the shared-video download through the app screens and checks the files in the content
 * directory and the notifications at each step. The SlowNetwork listener is registered with the
 * transfer manager so that the download thread blocks in the first progress event. While it is
 * blocked, the test pauses or stops the download, then releases it so the job can finish as
 * paused. After that, the test resumes the download, checks the complete ".mp4" and then deletes
 * it.
 */
package com.prividex.android.ui;

import static com.prividex.android.JobSupport.*;
import static com.prividex.android.ui.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.timeline.ShareData;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.utils.ITransferListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Downloading a shared video: start, pause, resume (also after the file changed on the service) and delete, with the transfer notifications. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
	/**
	 * The directory that receives the "<id>.part" file while a download runs and "<id>.mp4" once
	 * it completes.
	 */
	private static final String CONTENT = "/sdcard/FlipShare/content/";

	@Before
	public void phone() throws Exception {
		newPhone();
	}

	@After
	public void quit() {
		quitApp();
	}

	@Test
	public void downloadASharedVideoPauseResumeAndDeleteIt() throws Exception {
		File clip = video("Clip", 320, 240, 300000);
		// The nanoTime suffix gives each run new account addresses.
		String me = "me" + System.nanoTime() + "@example.com";
		String id = shareFrom("friend" + System.nanoTime() + "@example.com", me, "Holiday", clip).get(0);
		addAccount(me);
		Activity timeline = launch();
		SlowNetwork network = new SlowNetwork();
		// The manager calls listeners on its download thread, so the blocking onProgress below
		// holds the transfer after its first bytes.
		FileTransferManager.Instance().AddDownloadListener(network);

		assertEquals("Download", choose(PlayerJobsTest.shareThumbnail(timeline, 0), "Download").get(3));
		// The first progress event fires only after the percent rises above its stored value, so
		// some bytes are already in the part file here.
		assertTrue(network.firstBytes.await(20, TimeUnit.SECONDS));
		MediaInstance media = ShareData.Instance().mediaMap_.get(id);
		assertEquals(android.R.drawable.stat_sys_download, notification(media).icon);
		choose(PlayerJobsTest.shareThumbnail(timeline, 0), "Details");
		Details details = start(nextStarted(timeline));
		ImageView indicator = (ImageView) details.findViewById(R.id.IndicatorDownload);
		assertEquals(R.drawable.details_download_progress, shadowOf(indicator.getDrawable()).getCreatedFromResId());

		// Stops the blocked transfer and removes its notification. The thread can only reach the
		// paused state once go is released on the next line.
		indicator.performClick();
		assertNull(notification(media));
		network.go.countDown();
		assertTrue(waitFor(() -> shadowOf(indicator.getDrawable()).getCreatedFromResId() == R.drawable.details_download_paused));
		// A pause keeps the part file, and its length becomes the resume position of the next run.
		// Any size strictly between empty and the whole clip shows a partial download.
		long part = new File(CONTENT + id + ".part").length();
		assertTrue(part > 0 && part < clip.length());

		indicator.performClick();
		// On completion the part file is renamed to the id plus the extension taken from the URL,
		// or ".mp4" by default for a video.
		assertTrue(waitFor(() -> new File(CONTENT + id + ".mp4").exists() && notification(media) != null
				&& notification(media).icon == android.R.drawable.stat_sys_download_done));
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(CONTENT + id + ".mp4").toPath()));
		assertFalse(new File(CONTENT + id + ".part").exists());
		assertTrue(waitFor(() -> shadowOf(indicator.getDrawable()).getCreatedFromResId() == R.drawable.details_download_on));

		indicator.performClick();
		// Lets the confirmation dialog appear before its positive button is pressed.
		idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(CONTENT + id + ".mp4").exists());
		assertEquals(R.drawable.details_download_off, shadowOf(indicator.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aDownloadResumedAfterItsFileChangedOnTheServiceHoldsTheNewFile() throws Exception {
		String me = "me" + System.nanoTime() + "@example.com";
		String id = shareFrom("friend" + System.nanoTime() + "@example.com", me, "Holiday", video("Clip", 320, 240, 300000)).get(0);
		addAccount(me);
		Activity timeline = launch();
		SlowNetwork network = new SlowNetwork();
		FileTransferManager.Instance().AddDownloadListener(network);
		choose(PlayerJobsTest.shareThumbnail(timeline, 0), "Download");
		assertTrue(network.firstBytes.await(20, TimeUnit.SECONDS));
		MediaInstance media = ShareData.Instance().mediaMap_.get(id);
		// Stops the download while its thread is held in onProgress.
		MediaFileUtils.pauseDownload(timeline, media);
		network.go.countDown();
		// The job clears dowloadActive_ just before it finishes, so the pause has been handled
		// once this holds.
		assertTrue(waitFor(() -> !media.dowloadActive_));
		byte[] changed = mp4(240, 320, 300000);
		// Replaces the content on the service, so the validator saved with the part file no longer
		// matches the source.
		stub().changeFile(id, changed);

		MediaFileUtils.resumeDownload(timeline, media);
		assertTrue(waitFor(() -> notification(media) != null && notification(media).icon == android.R.drawable.stat_sys_download_done));
		// The result must be the new file as a whole, not the old bytes followed by the rest of
		// the new file.
		assertArrayEquals(changed, Files.readAllBytes(new File(CONTENT + id + ".mp4").toPath()));
	}

	@Test
	public void aDownloadFromAChannelShowsInTheLibraryAndIsDeletedThere() throws Exception {
		File clip = video("Clip", 320, 240);
		String me = "me" + System.nanoTime() + "@example.com";
		AccountInfo friend = addAccount("friend" + System.nanoTime() + "@example.com");
		String id = share(friend, me, "Holiday", clip).get(0);
		String channel = FlipShareService.createChannel(friend.getAuthorizationToken(), "Family", "Trips", true, true);
		FlipShareService.addRecipientToChannel(friend.getAuthorizationToken(), channel, me, "Me");
		FlipShareService.addAssetToChannel(friend.getAuthorizationToken(), channel, id);
		freshSettings();
		addAccount(me);
		Activity timeline = launch();
		choose(PlayerJobsTest.shareThumbnail(timeline, 0), "Download");
		// Waits for the file on disk and for its listing among the downloads, which the library
		// screen shows.
		assertTrue(waitFor(() -> new File(CONTENT + id + ".mp4").exists() && !ViewPorts.getInstance().getDownloads().isEmpty()));

		shadowOf(timeline).clickMenuItem(MainMenuController.LIBRARY_ID);
		Collection library = start(nextStarted(timeline));
		library.findViewById(R.id.CloseButton).performClick();
		assertTrue(waitFor(() -> LibraryJobsTest.titles(library).equals(ViewPorts.getInstance().getMediaById(id).title_)));
		ThumbnailItem download = LibraryJobsTest.thumbnails(library).get(0);
		download.performClick();
		Player player = start(nextStarted(library));
		MovieView movie = find(player.getWindow().getDecorView(), MovieView.class);
		assertEquals(CONTENT + id + ".mp4", prepared(movie, 5000));
		// After a player error, the movie must still point at the local file.
		shadowOf(movie).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		watch(player, 500);
		assertEquals(CONTENT + id + ".mp4", shadowOf(movie).getVideoURIString());
		assertEquals(View.GONE, player.findViewById(R.id.PlayerTrash).getVisibility());

		assertEquals(Arrays.asList("Share", "Add to favorites", "Delete"), choose(download, "Delete"));
		assertEquals("Delete this download?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(CONTENT + id + ".mp4").exists());
		assertEquals("", LibraryJobsTest.titles(library));
	}

	/** The notification shown for the medium's transfer, or null. */
	static Notification notification(MediaInstance media) {
		// Matches on ticker text against the media title and returns the first notification that
		// matches.
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (media.title_.equals(n.tickerText.toString()))
				return n;
		return null;
	}

	/** A network that stalls after the first bytes of a download until let go. */
	static class SlowNetwork implements ITransferListener {
		final CountDownLatch firstBytes = new CountDownLatch(1);
		final CountDownLatch go = new CountDownLatch(1);

		public void onProgress(MediaInstance media, int percent, int active, int total) {
			firstBytes.countDown();
			try {
				// The timeout keeps a test that never releases go from holding the download thread
				// for good.
				go.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}

		public void onPaused(MediaInstance media, int active, int total) {
		}

		public void onStarted(MediaInstance media, int active, int total) {
		}

		public void onCompleted(MediaInstance media, int active, int total) {
		}

		public void onError(MediaInstance media, Exception exception, int active, int total) {
		}
	}
}
