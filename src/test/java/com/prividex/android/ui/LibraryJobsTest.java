/*
 * Checks the library screen (Collection) on a fresh simulated phone. Media are added as scanned
 * photos and videos, then the tests check each content filter, the thumbnails and their bitmaps,
 * and favouriting and deleting both from a thumbnail's context menu and from the Player. Each test
 * starts with newPhone plus a new account and ends with quitApp. openLibrary goes from launch
 * through the main menu's library entry and closes the first-visit bubble. titles and thumbnails
 * walk the list's view tree for the ThumbnailItems shown, and saved rereads a medium from
 * ImportedMediaProvider so assertions see what was persisted, not only the in-memory object.
 */
package com.prividex.android.ui;

import static com.prividex.android.JobSupport.*;
import static com.prividex.android.ui.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.common.soap.MediaInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The library: a media scan's photos and videos under each filter; favourites and deletes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	/**
	 * One day in milliseconds; older timestamps fix which medium the library lists first.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	@Before
	public void phone() throws Exception {
		newPhone();
		addAccount("lib" + System.nanoTime() + "@example.com");
	}

	@After
	public void quit() {
		quitApp();
	}

	@Test
	public void libraryListsScannedMediaUnderEachFilter() throws Exception {
		long now = System.currentTimeMillis();
		// Beach is three days older than Waves, so Waves is expected first.
		addPhoto("/sdcard/DCIM/Camera/IMG_0001.png", "Beach", 640, 480, now - 3 * DAY);
		addVideo("/sdcard/DCIM/Camera/VID_0002.mp4", "Waves", 320, 240, 65000, now);
		// This file is not in the camera folder and never appears in the titles waited for.
		addPhoto("/sdcard/Download/elsewhere.png", "Elsewhere", 10, 10, now);
		Collection library = openLibrary();
		assertTrue(waitFor(() -> titles(library).equals("Waves,Beach")));
		ViewGroup list = (ViewGroup) library.findViewById(android.R.id.list);
		assertEquals(2, list.getChildCount());
		ThumbnailItem video = thumbnails(library).get(0);
		// A 65000 ms video is 65 s, shown as 01:05.
		assertEquals("01:05", ((TextView) video.findViewById(R.id.MovieDuration)).getText().toString());
		// Only the video's thumbnail shows the duration footer; the photo's footer is GONE.
		assertEquals(View.VISIBLE, video.findViewById(R.id.MovieThumbnailFooter).getVisibility());
		assertEquals(View.GONE, thumbnails(library).get(1).findViewById(R.id.MovieThumbnailFooter).getVisibility());
		// Drawing the list starts thumbnail loading; each item's loaded bitmap must then be the
		// one its ImageView shows.
		draw(library.findViewById(android.R.id.list));
		for (ThumbnailItem t : thumbnails(library)) {
			assertTrue(waitFor(() -> t.currentBitmap != null));
			assertSame(t.currentBitmap, ((BitmapDrawable) ((ImageView) t.findViewById(R.id.MovieThumbnail)).getDrawable()).getBitmap());
		}
		// Filter positions as asserted here: 2 shows only videos, 3 only photos, and 1 only
		// favourites, which is empty because nothing is favourited yet.
		filter(library, 2);
		assertEquals("Waves", titles(library));
		filter(library, 3);
		assertEquals("Beach", titles(library));
		// The chosen filter is stored in FlipSettings.
		assertEquals(3, FlipSettings.GetInstance().getCollectionFilter());
		filter(library, 1);
		assertEquals("", titles(library));
		assertTrue(library.findViewById(android.R.id.empty).isShown());
	}

	@Test
	public void favouriteAndDeleteAnImportFromTheContextMenu() throws Exception {
		long now = System.currentTimeMillis();
		addPhoto("/sdcard/DCIM/Camera/IMG_0001.png", "Beach", 640, 480, now - DAY);
		addVideo("/sdcard/DCIM/Camera/VID_0002.mp4", "Waves", 320, 240, 5000, now);
		Collection library = openLibrary();
		assertTrue(waitFor(() -> titles(library).equals("Waves,Beach")));
		// Index 1 is Beach, the older medium.
		ThumbnailItem beach = thumbnails(library).get(1);
		// choose returns the context menu's entries, then picks the named one.
		assertEquals(Arrays.asList("Share", "Add to favorites", "Delete"), choose(beach, "Add to favorites"));
		assertTrue(beach.media_.favorite_);
		assertEquals(View.VISIBLE, beach.findViewById(R.id.ThumbnailFave).getVisibility());
		// The favourite flag also reaches the imported media store.
		assertTrue(saved(beach.media_).favorite_);
		filter(library, 1);
		assertEquals("Beach", titles(library));
		// Under the favourites filter, Beach is the only thumbnail, at index 0.
		choose(thumbnails(library).get(0), "Remove from favorites");
		assertFalse(saved(beach.media_).favorite_);
		// Back to position 0, which shows everything again, so index 0 is Waves.
		filter(library, 0);

		choose(thumbnails(library).get(0), "Delete");
		assertEquals("Delete this video?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Cancelling the confirmation keeps the file.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File("/sdcard/DCIM/Camera/VID_0002.mp4").exists());
		choose(thumbnails(library).get(0), "Delete");
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File("/sdcard/DCIM/Camera/VID_0002.mp4").exists());
		assertTrue(waitFor(() -> titles(library).equals("Beach")));
		// Only Beach is left in the imported media store.
		assertEquals(1, new ImportedMediaProvider(app()).loadMedia().size());
	}

	@Test
	public void favouriteAndDeleteAnImportInThePlayer() throws Exception {
		long now = System.currentTimeMillis();
		addPhoto("/sdcard/DCIM/Camera/IMG_0001.png", "Beach", 640, 480, now);
		// Waves is one second newer, so it is thumbnail 0.
		addVideo("/sdcard/DCIM/Camera/VID_0002.mp4", "Waves", 320, 240, 5000, now + 1000);
		Collection library = openLibrary();
		assertTrue(waitFor(() -> titles(library).equals("Waves,Beach")));
		MediaInstance waves = thumbnails(library).get(0).media_;
		thumbnails(library).get(0).performClick();
		Player player = start(nextStarted(library));
		MovieView movie = find(player.getWindow().getDecorView(), MovieView.class);
		// prepared gives back what the movie view was prepared with, which must be the medium's
		// local URL.
		assertEquals(waves.localUrl_, prepared(movie, 5000));
		assertTrue(waitFor(() -> movie.isPlaying()));
		// The Player formats 5000 ms as 0:05, unlike the library's 01:05 style.
		assertEquals("0:05", ((TextView) player.findViewById(R.id.PlayerDuration)).getText().toString());

		player.findViewById(R.id.IndicatorFavorite).performClick();
		assertTrue(saved(waves).favorite_);
		player.findViewById(R.id.PlayerTrash).performClick();
		// Lets the confirmation dialog appear before its button is pressed.
		idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File("/sdcard/DCIM/Camera/VID_0002.mp4").exists());
		// After the delete, the medium is no longer found in the imported media store.
		assertNull(saved(waves));
		// The Player moves on to Beach, the remaining photo, shown in its SnapshotView.
		SnapshotView photo = find(player.getWindow().getDecorView(), SnapshotView.class);
		assertTrue(waitFor(() -> photo.getDrawable() != null));
		assertEquals("Beach", player.media_.get(player.currentMediaIndex_).title_);
	}

	/** The medium as the imported media file now holds it. */
	static MediaInstance saved(MediaInstance media) {
		// Reloads the store on every call, so each result reflects the latest save.
		return (MediaInstance) new ImportedMediaProvider(app()).loadMedia().get(media.mediaInstanceId_);
	}

	/** From the start to the main menu's Videos entry, closing the bubble of a first visit. */
	static Collection openLibrary() throws Exception {
		Activity first = launch();
		shadowOf(first).clickMenuItem(MainMenuController.LIBRARY_ID);
		Collection library = start(nextStarted(first));
		// A first visit shows the library's marketing bubble, which is checked before it is
		// closed.
		assertTrue(library.findViewById(R.id.LibraryMarketingBubbleWrapper).isShown());
		library.findViewById(R.id.CloseButton).performClick();
		return library;
	}

	static void filter(Activity activity, int position) {
		((ViewGroup) activity.findViewById(R.id.ContentFilter)).getChildAt(position).performClick();
		// Runs posted work so the list reflects the new filter before callers read it.
		idle();
	}

	/** The titles of the thumbnails shown, in order. */
	static String titles(Activity activity) {
		// Pending work runs first so the titles match the current list.
		idle();
		StringBuilder sb = new StringBuilder();
		for (ThumbnailItem t : thumbnails(activity))
			sb.append(sb.length() > 0 ? "," : "").append(t.media_.title_);
		return sb.toString();
	}

	static List<ThumbnailItem> thumbnails(Activity activity) {
		List<ThumbnailItem> found = new ArrayList<ThumbnailItem>();
		collect(activity.findViewById(android.R.id.list), found);
		return found;
	}

	private static void collect(View view, List<ThumbnailItem> found) {
		// ThumbnailItems that are not VISIBLE are skipped, and the walk does not descend into a
		// ThumbnailItem.
		if (view instanceof ThumbnailItem && view.getVisibility() == View.VISIBLE)
			found.add((ThumbnailItem) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), found);
	}
}
