/*
 * Drives the app's playback and details screens under Robolectric against the service. Each test
 * puts shares or local photos in place, opens a screen, acts on its views, then checks both what
 * the screen shows and what the service records: view counts, titles and descriptions. newPhone()
 * runs before each test and quitApp() after it. The static helpers at the end read the service or
 * poll views, and turn checked failures into AssertionError so they can sit inside waitFor
 * conditions.
 */
package com.prividex.android.ui;

import static com.prividex.android.JobSupport.*;
import static com.prividex.android.ui.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.common.rest.FlipShareService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Playing media: a shared video from the timeline, a slide show of photos; their details. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
	/**
	 * The account on the phone; friend_ is the other party of each share.
	 */
	private String me_;
	private String friend_;

	@Before
	public void phone() throws Exception {
		newPhone();
		// Each address carries the current nanoTime, so every test works with addresses of its own
		// rather than fixed ones.
		me_ = "me" + System.nanoTime() + "@example.com";
		friend_ = "friend" + System.nanoTime() + "@example.com";
	}

	@After
	public void quit() {
		quitApp();
	}

	@Test
	public void aSharedVideoPlaysFromTheTimelineAndItsViewIsCountedButNotOffline() throws Exception {
		File clip = video("Clip", 320, 240);
		// shareFrom returns the ids of the shared media in order; with one clip, index 0 is the
		// clip's id, used later to find its view count.
		String id = shareFrom(friend_, me_, "Holiday", clip).get(0);
		AccountInfo me = addAccount(me_);
		Activity timeline = launch();
		View thumbnail = shareThumbnail(timeline, 0);
		thumbnail.performClick();
		Player player = start(nextStarted(timeline));
		MovieView movie = find(player.getWindow().getDecorView(), MovieView.class);
		// The video address arrives after the player starts, so the test polls until the MovieView
		// shadow holds a URI before reading it.
		assertTrue(waitFor(() -> shadowOf(movie).getVideoURIString() != null));
		String url = prepared(movie, 5000);
		// The bytes served at the player's address must equal the local clip file byte for byte.
		assertArrayEquals(Files.readAllBytes(clip.toPath()), get(url));
		assertTrue(waitFor(() -> movie.isPlaying()));
		// Polled because the count is read back from the service; viewCount gives -1 until the id
		// appears in a share, so the wait only ends on exactly one view.
		assertTrue(waitFor(() -> viewCount(me, id) == 1));

		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the app sees no connection: the second tap must start
		// nothing and show a "No network" dialog, so the video is not played offline.
		shadowOf(network).setActiveNetworkInfo(null);
		thumbnail.performClick();
		assertNull(shadowOf(timeline).getNextStartedActivity());
		assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aSharedVideoClosedBeforeItsAddressArrivesDoesNotStart() throws Exception {
		shareFrom(friend_, me_, "Holiday", video("Clip", 320, 240));
		addAccount(me_);
		Activity timeline = launch();
		shareThumbnail(timeline, 0).performClick();
		Intent intent = nextStarted(timeline);
		// A paused executor holds the player's AsyncTask work until runAll, so the screen can be
		// destroyed before its address lookup finishes.
		PausedExecutorService lookups = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(lookups);
		ActivityController<Player> screen = Robolectric.buildActivity(Player.class, intent).setup();
		MovieView movie = find(screen.get().getWindow().getDecorView(), MovieView.class);
		// The player goes through pause, stop and destroy while its lookup is still queued.
		screen.pause().stop().destroy();
		lookups.runAll();
		idle();
		// The lookup only completes after destroy, so no URI may reach the MovieView; a value here
		// would mean a late result started a closed player.
		assertNull(shadowOf(movie).getVideoURIString());
	}

	@Test
	public void aSlideShowOfSharedPhotosMovesToTheNextPhoto() throws Exception {
		Vector<String> ids = shareFrom(friend_, me_, "Walk", photo("Hill", 64, 48), photo("Lake", 48, 64));
		AccountInfo me = addAccount(me_);
		Activity timeline = launch();
		// Called only to wait until the timeline has read its shares; the returned view is not
		// used.
		shareThumbnail(timeline, 0);
		Intent intent = new Intent(timeline, Player.class);
		IntentUtils.setIntentMedia(intent, new ArrayList<String>(ids));
		intent.putExtra(Player.PARAM_MODE, Player.DIPLAY_SLIDESHOW);
		Player player = start(intent);
		// The first photo is 64x48, so a shown bitmap wider than tall means photo 0 is on screen;
		// the second, 48x64, is later told apart by being taller than wide.
		assertTrue(waitFor(() -> shown(player) != null && shown(player).getWidth() > shown(player).getHeight()));
		assertEquals(0, player.currentMediaIndex_);
		// Watching 3000 ms lets the show advance once, so currentMediaIndex_ goes from 0 to 1.
		watch(player, 3000);
		assertEquals(1, player.currentMediaIndex_);
		animateFlip(player);
		assertTrue(waitFor(() -> shown(player) != null && shown(player).getWidth() < shown(player).getHeight()));
		// Another 3500 ms past the last photo must end the show and finish the player, after which
		// each photo carries one view.
		watch(player, 3500);
		assertTrue(player.isFinishing());
		assertTrue(waitFor(() -> viewCount(me, ids.get(0)) == 1 && viewCount(me, ids.get(1)) == 1));
	}

	@Test
	public void detailsEditALocalMediumAndMoveToTheNextAndBack() throws Exception {
		long now = System.currentTimeMillis();
		// Beach is one second newer than Dunes; the library lists them as "Beach,Dunes", so Beach
		// is index 0 and the details screen opens at "1 of 2".
		addPhoto("/sdcard/DCIM/Camera/IMG_0001.png", "Beach", 64, 48, now);
		addPhoto("/sdcard/DCIM/Camera/IMG_0002.png", "Dunes", 64, 48, now - 1000);
		addAccount(me_);
		Collection library = LibraryJobsTest.openLibrary();
		assertTrue(waitFor(() -> LibraryJobsTest.titles(library).equals("Beach,Dunes")));
		ThumbnailItem beach = LibraryJobsTest.thumbnails(library).get(0);
		MediaFileUtils.showDetails(library, beach.getMediaGroup(), beach.media_, 0);
		Details details = start(nextStarted(library));
		assertEquals("1 of 2", text(details, R.id.DetailsPosition));
		assertEquals("Beach", text(details, R.id.MovieTitle));
		// On the first of two media the DetailsLast button is disabled; on the second, DetailsNext
		// is.
		assertFalse(details.findViewById(R.id.DetailsLast).isEnabled());
		((EditText) details.findViewById(R.id.MovieTitle)).setText("Sunset");
		((EditText) details.findViewById(R.id.MovieDescription)).setText("Red sky");
		// Moving on must save the edits of the medium left behind; the description is polled
		// because the save lands later, then the title is checked.
		details.findViewById(R.id.DetailsNext).performClick();
		assertEquals("2 of 2", text(details, R.id.DetailsPosition));
		assertEquals("Dunes", text(details, R.id.MovieTitle));
		assertFalse(details.findViewById(R.id.DetailsNext).isEnabled());
		assertTrue(waitFor(() -> "Red sky".equals(LibraryJobsTest.saved(beach.media_).description_)));
		assertEquals("Sunset", LibraryJobsTest.saved(beach.media_).title_);
		details.findViewById(R.id.DetailsLast).performClick();
		// Going back shows the saved title, not the original "Beach".
		assertEquals("Sunset", text(details, R.id.MovieTitle));
	}

	@Test
	public void detailsEditASharedMediumOnTheService() throws Exception {
		AccountInfo me = addAccount(me_);
		String mine = share(me, friend_, "Mine", photo("Lake", 64, 48)).get(0);
		Activity timeline = launch();
		choose(shareThumbnail(timeline, 0), "Details");
		ActivityController<Details> screen = Robolectric.buildActivity(Details.class, nextStarted(timeline)).setup();
		Details details = screen.get();
		// For the account's own share the title field is editable.
		assertTrue(details.findViewById(R.id.MovieTitle).isEnabled());
		((EditText) details.findViewById(R.id.MovieTitle)).setText("Lake at noon");
		((EditText) details.findViewById(R.id.MovieDescription)).setText("Still water");
		// Pausing the screen must send the edits to the service; the description is polled, then
		// the title is read back from the account's first share.
		screen.pause();
		assertTrue(waitFor(() -> "Still water".equals(description(me, mine))));
		assertEquals("Lake at noon", FlipShareService.readShares(me.getAuthorizationToken(), 0, 0).get(0).media_.get(0).title_);
	}

	static String text(Activity activity, int id) {
		// Works for EditText too, since it is a TextView; both the editable fields and the
		// position label are read through it.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String description(AccountInfo account, String id) {
		try {
			return FlipShareService.getAssetDescription(account.getAuthorizationToken(), id);
		} catch (Exception e) {
			// Wraps the service's checked failure so this can run inside a waitFor lambda and
			// still fail the test.
			throw new AssertionError(e);
		}
	}

	/** The photo that the player shows, null while none. */
	static Bitmap shown(Player player) {
		// Looks only inside the flipper's current child, so a photo on a hidden page is never
		// returned.
		SnapshotView view = find(((ViewFlipper) player.findViewById(R.id.PlayerFlipper)).getCurrentView(), SnapshotView.class);
		return view != null && view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** The first thumbnail of the timeline's share in that row, once the shares are read. */
	static View shareThumbnail(Activity timeline, int row) throws InterruptedException {
		ListView list = (ListView) timeline.findViewById(R.id.ShareList);
		// Waits until the list has a child at that row holding a first thumbnail; ListView has
		// such children only once the shares are read and laid out.
		assertTrue(waitFor(() -> list.getChildCount() > row && list.getChildAt(row).findViewById(R.id.ShareThumbnail0) != null));
		return list.getChildAt(row).findViewById(R.id.ShareThumbnail0);
	}

	/** The account's view count of the medium, as the service tells it. */
	static int viewCount(AccountInfo account, String id) {
		try {
			// Scans each medium of each share the account reads and returns the view count of the
			// first medium with that id.
			for (com.prividex.android.timeline.Share share : FlipShareService.readShares(account.getAuthorizationToken(), 0, 0))
				for (com.prividex.common.soap.MediaInstance media : share.media_)
					if (media.mediaInstanceId_.equals(id))
						return media.viewCount_;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// -1 means the id is in no share; no expected count equals it, so a waitFor on viewCount
		// keeps polling.
		return -1;
	}
}
