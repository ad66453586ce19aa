/*
 * Drives the timeline screens end to end under Robolectric. setUp adds a reader account on the
 * phone and signs up a sender on the service; the sender uploads one video and makes a contact
 * group that holds the reader. Each test then has the sender create shares for that group before
 * it opens Timeline or TimelinePost. The process-wide ShareData is cleared before and after each
 * test so that loaded shares and a listener don't carry over. Comments go through comment(), and
 * background loading is awaited with waitFor rather than read at once.
 */
package com.prividex.android.timeline;

import static com.prividex.android.JobSupport.addAccount;
import static com.prividex.android.JobSupport.app;
import static com.prividex.android.JobSupport.idle;
import static com.prividex.android.JobSupport.nextStarted;
import static com.prividex.android.JobSupport.signUp;
import static com.prividex.android.JobSupport.start;
import static com.prividex.android.JobSupport.useStub;
import static com.prividex.android.JobSupport.waitFor;
import static com.prividex.android.JobSupport.NO_SAVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.prividex.android.media.MediaUploadTask;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.ui.Main;
import com.prividex.android.ui.R;
import com.prividex.android.utils.MiscUtils;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;
import com.prividex.common.HttpClientTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The timeline of shares, a share's comments, posting one from the share and from the player. */
@RunWith(HttpClientTestRunner.class)
public class TimelineJobsTest {
	/**
	 * E-mail of the account added to the phone's settings. The sender's contact points at this
	 * address, so shares to groupId_ reach this account.
	 */
	private String reader_;
	private String sender_;
	/**
	 * Authorizes every service call made as the sender: the upload, the contact, the group and
	 * each share().
	 */
	private String senderToken_;
	private String groupId_;
	/**
	 * The one uploaded video that every share() attaches, which is why each row reads "1 item".
	 */
	private String assetId_;
	/**
	 * Set only by startTimeline(); tearDown closes Main only when this is non-null.
	 */
	private ActivityController<Main> main_;

	@Before
	public void setUp() throws Exception {
		// Runs before any service call below, including signUp, the upload and the contact calls.
		useStub();
		// ShareData is a singleton shared across tests, so it is emptied before the new accounts
		// exist.
		ShareData.Instance().reset();
		String id = UUID.randomUUID().toString().substring(0, 8);
		reader_ = "reader" + id + "@example.com";
		addAccount(reader_);
		// The agreement is stored and saved before any screen starts; startTimeline then expects
		// Main's next screen to be Timeline.
		FlipSettings.GetInstance().setAgreeEula(true, app());
		FlipSettings.GetInstance().saveSettings();
		sender_ = "sender" + id + "@example.com";
		senderToken_ = signUp(sender_, "secret12");
		// The upload runs to completion on this thread before any share is made, because share()
		// needs assetId_.
		assetId_ = uploadVideo(senderToken_, sender_);
		// The reader becomes the only contact of the "Readers" group, whose id every share()
		// targets.
		String contact = FlipShareService.createContact(senderToken_, reader_, "Rita Reader");
		groupId_ = FlipShareService.createContactGroup(senderToken_, "Readers", new ArrayList<String>(Arrays.asList(contact)));
	}

	@After
	public void tearDown() {
		// main_ stays null in tests that build Timeline or TimelinePost directly.
		if (main_ != null) {
			// The activity is finished first, and then its lifecycle is stepped down through
			// pause, stop and destroy.
			main_.get().finish();
			main_.pause().stop().destroy();
		}
		ShareData.Instance().reset();
		// The listener is cleared explicitly after reset, so the next test starts with none set.
		ShareData.Instance().listener_ = null;
	}

	@Test
	public void timelineShowsSharesNewestFirstWithPicturesAndPages() throws Exception {
		// Makes 21 shares, oldest first (Post 1 to Post 21). That is one more than the 20 the
		// first load waits for, so the last share needs a second page.
		for (int i = 1; i <= 21; i++)
			share("Post " + i);
		Timeline timeline = startTimeline();
		ListView list = (ListView) timeline.findViewById(R.id.ShareList);
		// The first page holds 20 shares; waiting for isLoading() to be false as well makes sure
		// the load has finished and is not just partly applied.
		assertTrue(waitFor(() -> ShareData.Instance().shares_.size() == 20 && !ShareData.Instance().isLoading()));
		View row = list.getAdapter().getView(0, null, list);
		// Shares are listed newest first, so Post 21, the last one created, is row 0.
		assertEquals("Post 21", text(row, R.id.ShareTitle));
		assertEquals("1 item", text(row, R.id.ShareCount));
		// Images load in the background; loaded() passes only once both ImageViews hold bitmaps
		// that were not made from a resource.
		assertTrue(waitFor(() -> loaded(list, R.id.ShareAvatar) && loaded(list, R.id.ShareThumbnail0)));

		// The list's first footer acts as the "more" row. It is clicked at the last position,
		// count - 1.
		View footer = shadowOf(list).getFooterViews().get(0);
		list.performItemClick(footer, list.getCount() - 1, 0);
		// The second page adds the one remaining share, giving 21 in all, with the oldest (Post 1)
		// at index 20.
		assertTrue(waitFor(() -> ShareData.Instance().shares_.size() == 21 && !ShareData.Instance().isLoading()));
		assertEquals("Post 1", ShareData.Instance().shares_.get(20).title_);
		// Asking for more when none are left removes the footer, which ends paging.
		list.performItemClick(footer, list.getCount() - 1, 0);
		assertTrue(waitFor(() -> shadowOf(list).getFooterViews().isEmpty()));
	}

	@Test
	public void commentOnAShareFromItsPostAndFromThePlayersTitleBar() throws Exception {
		share("Holiday");
		// Reads the sender's only share and adds a comment to it before the reader's screens open.
		FlipShareService.postComment("Welcome", FlipShareService.readShares(senderToken_, 0, 0).get(0));
		Timeline timeline = startTimeline();
		ListView shares = (ListView) timeline.findViewById(R.id.ShareList);
		assertTrue(waitFor(() -> ShareData.Instance().shares_.size() == 1 && !ShareData.Instance().isLoading()));
		// Clicking row 0 starts TimelinePost; nextStarted captures its intent and start() brings
		// it up.
		shares.performItemClick(shares.getAdapter().getView(0, null, shares), 0, 0);
		Intent postIntent = nextStarted(timeline);
		TimelinePost post = start(postIntent);
		ListView list = (ListView) post.findViewById(R.id.ShareList);
		// Two rows: the share header at 0 and the one comment at 1. Comment rows read "<author
		// e-mail> - <text>".
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(sender_ + " - Welcome", text(list.getAdapter().getView(1, null, list), R.id.CommentText));

		post.findViewById(R.id.ShareCommentButton).performClick();
		// The "&" checks that the text survives the round trip through the service unchanged.
		comment(post, "Nice & warm");
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
		assertEquals(reader_ + " - Nice & warm", text(list.getAdapter().getView(2, null, list), R.id.CommentText));
		Share share = ShareData.Instance().shares_.get(0);
		// The new comment is index 1 on the service because "Welcome" is index 0.
		assertEquals("Nice & warm", FlipShareService.readShareComments(share).get(1).text_);

		// The thumbnail lives in the header's ViewSwitcher; clicking the current view's first
		// thumbnail opens the player.
		View header = list.getAdapter().getView(0, null, list);
		((ViewSwitcher) header.findViewById(R.id.Thumbnails)).getCurrentView().findViewById(R.id.ShareThumbnail0).performClick();
		Intent playerIntent = nextStarted(post);
		Activity player = start(playerIntent);
		player.findViewById(R.id.PlayerComment).performClick();
		comment(player, "Again");
		// The player sets result code 1 after posting. The test hands that result to the post
		// screen as the system would, and the list then grows to 4 rows.
		assertTrue(waitFor(() -> shadowOf(player).getResultCode() == 1));
		shadowOf(post).receiveResult(playerIntent, 1, null);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 4));
		assertEquals(reader_ + " - Again", text(list.getAdapter().getView(3, null, list), R.id.CommentText));
	}

	@Test
	public void reopeningKeepsTheSharesReadAndRefreshReadsAgain() throws Exception {
		share("First");
		// Builds Timeline directly without Main; setup() takes it through create, start and
		// resume.
		ActivityController<Timeline> screen = Robolectric.buildActivity(Timeline.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.ShareList);
		assertTrue(waitFor(() -> ShareData.Instance().shares_.size() == 1 && !ShareData.Instance().isLoading()));
		// This share is created after the first load has finished.
		share("Later");
		// After pause and resume, with queued main-looper work run by idle(), the count stays at
		// 1: resuming does not read the shares again.
		screen.pause().resume();
		idle();
		assertFalse(ShareData.Instance().isLoading());
		assertEquals(1, ShareData.Instance().shares_.size());
		// The refresh button reads the shares again; "Later" is the newest, so it takes row 0.
		screen.get().findViewById(R.id.RefreshButton).performClick();
		assertTrue(waitFor(() -> ShareData.Instance().shares_.size() == 2));
		assertEquals("Later", text(list.getAdapter().getView(0, null, list), R.id.ShareTitle));
	}

	@Test
	public void emptyCommentPostsNothingAndRefusedCallsAreShown() throws Exception {
		share("Holiday");
		ActivityController<Timeline> screen = Robolectric.buildActivity(Timeline.class).setup();
		assertTrue(waitFor(() -> ShareData.Instance().shares_.size() == 1 && !ShareData.Instance().isLoading()));
		Share share = ShareData.Instance().shares_.get(0);
		// The share to show is passed as the "share.id" extra.
		TimelinePost post = Robolectric.buildActivity(TimelinePost.class, new Intent().putExtra("share.id", share.id_)).setup().get();
		post.findViewById(R.id.ShareCommentButton).performClick();
		// A comment of only spaces leaves the service with 0 comments.
		comment(post, "   ");
		idle();
		assertEquals(0, FlipShareService.readShareComments(share).size());

		// Logs the reader's token out on the service, so the reader's later calls are refused.
		FlipShareService.logOut(FlipSettings.GetInstance().getAccountByEmail(reader_).getAuthorizationToken());
		screen.get().findViewById(R.id.RefreshButton).performClick();
		// The refused refresh still ends loading and keeps the one share read earlier.
		assertTrue(waitFor(() -> !ShareData.Instance().isLoading()));
		assertEquals(1, ShareData.Instance().shares_.size());
		post.findViewById(R.id.ShareCommentButton).performClick();
		comment(post, "Hello");
		// A refused comment post is reported with the timeline_post_fail toast.
		assertTrue(waitFor(() -> app().getString(R.string.timeline_post_fail).equals(ShadowToast.getTextOfLatestToast())));

		// An id that matches no share makes the screen finish itself and show
		// timeline_display_error.
		TimelinePost unknown = Robolectric.buildActivity(TimelinePost.class, new Intent().putExtra("share.id", "none")).setup().get();
		assertTrue(unknown.isFinishing());
		assertEquals(app().getString(R.string.timeline_display_error), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers

	/** Types the comment in the editor that the screen opened and hands its result back, as the system does. */
	private static void comment(Activity screen, String text) throws Exception {
		// The screen must have started TimelineComment20; that editor is then brought up from the
		// captured intent.
		Intent intent = nextStarted(screen);
		assertEquals(TimelineComment20.class.getName(), intent.getComponent().getClassName());
		Activity editor = start(intent);
		((EditText) editor.findViewById(R.id.CommentText)).setText(text);
		editor.findViewById(R.id.CommentOK).performClick();
		// Pressing OK finishes the editor; its result code and intent are passed back to the
		// screen that opened it.
		assertTrue(editor.isFinishing());
		shadowOf(screen).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	private Timeline startTimeline() throws Exception {
		// Main is set up and kept in main_ so tearDown can close it; its first started intent must
		// name Timeline.
		main_ = Robolectric.buildActivity(Main.class).setup();
		Intent next = nextStarted(main_.get());
		assertEquals(Timeline.class.getName(), next.getComponent().getClassName());
		return start(next);
	}

	/**
	 * Builds row 0 afresh on each call so that images loaded since the last poll are seen.
	 */
	private static boolean loaded(ListView list, int id) {
		View row = list.getAdapter().getView(0, null, list);
		ImageView image = (ImageView) row.findViewById(id);
		// getCreatedFromResId() <= 0 means the drawable was not made from a resource, so it came
		// from loaded bitmap data.
		return image.getDrawable() instanceof BitmapDrawable && shadowOf(image.getDrawable()).getCreatedFromResId() <= 0;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String share(String title) throws Exception {
		// Creates a share of the single uploaded video for the reader's group as the sender, and
		// returns the new share's id.
		return FlipShareService.createShare(senderToken_, groupId_, title, "Look", true, new Vector<String>(Arrays.asList(assetId_)));
	}

	/** A video uploaded by the sender, as the upload task sends it from the phone. */
	private static String uploadVideo(String token, String email) throws Exception {
		// 30000 bytes from a fixed seed (7), so the video content is the same on every run.
		final byte[] video = new byte[30000];
		new Random(7).nextBytes(video);
		MediaInstance media = new MediaInstance();
		media.mediaInstanceId_ = UUID.randomUUID().toString();
		media.type_ = "Video";
		media.title_ = "Clip";
		media.duration_ = 5;
		media.width_ = 320;
		media.height_ = 240;
		media.localFile_ = true;
		media.localUrl_ = "file:///sdcard/DCIM/Clip.3gp";
		UploadInfo info = new UploadInfo();
		info.authorizationToken = token;
		// The signature carries the byte count and the MD5 of the same array; both must agree with
		// what getFileSize and openReadFile below report.
		info.signature = "1,0,5,0," + video.length + "," + MiscUtils.md5(video, video.length) + "," + email;
		// The anonymous subclass makes the task read its size and content from the in-memory
		// array. run() executes the upload on this thread.
		new MediaUploadTask(NO_SAVE, "upload", media, info, app(), null) {
			public long getFileSize(MediaInstance m) {
				return video.length;
			}

			public InputStream openReadFile(MediaInstance m) {
				return new ByteArrayInputStream(video);
			}
		}.run();
		// The asset id is read from media after run() has returned.
		return media.getAssetId();
	}

}
