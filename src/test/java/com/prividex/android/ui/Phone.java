package com.prividex.android.ui;

import static com.prividex.android.JobSupport.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.prividex.android.media.MediaUploadTask;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.ShareData;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.IUploadHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.mp4parser.BasicContainer;
import org.mp4parser.Box;
import org.mp4parser.boxes.iso14496.part12.*;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

/**
 * What a phone does for the media jobs: its media store (the "media" provider's image and video tables
 * of the external volume, with the files they name under /sdcard), what its decoder reads from those
 * videos (first frame, duration) and what its player reports; the launcher's start of the app, drawing
 * a frame, long presses on the screen, and another user's app sharing media. Files are real: PNG photos
 * and small MP4 videos.
 */
public class Phone extends ContentProvider {
	public static final String SDCARD = "/sdcard";
	private static final String[] COLUMNS = { "_id", "title", "datetaken", "date_added", "orientation", "duration", "_data",
			"mime_type", "_size" };
	/** "images" or "video" to its rows, each a value per column. */
	private static final Map<String, List<Object[]>> tables_ = new HashMap<String, List<Object[]>>();
	/**
	 * Never reset by install, so ids keep rising across tests and a URI kept from an earlier test
	 * matches no row.
	 */
	private static int nextId_ = 1;
	private static ActivityController<Main> main_;
	private static final List<ServiceController<Service>> services_ = new ArrayList<ServiceController<Service>>();
	/**
	 * The descriptors handed out, held for good: the app leaves its media streams open, and a
	 * descriptor that the garbage collector finalizes closes its number twice, under a file opened later.
	 */
	private static final List<ParcelFileDescriptor> opened_ = new ArrayList<ParcelFileDescriptor>();

	/** A phone as before a first start: an empty media store, no media held by the app, settings as after the EULA. */
	public static void newPhone() throws Exception {
		ViewPorts.removeInstance();
		ShareData.Instance().reset();
		freshSettings();
		install();
	}

	/** A fresh, empty media store. */
	public static void install() {
		tables_.clear();
		tables_.put("images", new ArrayList<Object[]>());
		tables_.put("video", new ArrayList<Object[]>());
		Robolectric.buildContentProvider(Phone.class).create(MediaStore.AUTHORITY);
	}

	/** What the phone's player reports once it has opened a video view's video: its length, then ready; the URI. */
	public static String prepared(VideoView view, int durationMs) {
		ShadowVideoView player = Shadow.extract(view);
		player.setDuration(durationMs);
		player.getOnPreparedListener().onPrepared(new MediaPlayer());
		return player.getVideoURIString();
	}

	/** A photo taken at that time, written as a PNG of that size; its media store URI. */
	public static Uri addPhoto(String path, String title, int width, int height, long taken) throws IOException {
		writePng(file(path), width, height);
		return add("images", path, title, taken, 0, "image/png");
	}

	/** A video taken at that time, written as an MP4 of that size, whose first frame the decoder gives. */
	public static Uri addVideo(String path, String title, int width, int height, int durationMs, long taken) throws IOException {
		write(file(path), mp4(width, height));
		// -1 is the time of the decoder's "any representative frame" call; 0 and 1 cover asking
		// for the first frame by position.
		for (long time : new long[] { -1, 0, 1 })
			ShadowMediaMetadataRetriever.addFrame(path, time, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
		return add("video", path, title, taken, durationMs, "video/mp4");
	}

	private static Uri add(String table, String path, String title, long taken, int extra, String mime) {
		int id = nextId_++;
		// One value per COLUMNS entry, in that order. date_added is in seconds (taken 12345 ms
		// gives 12), orientation is set only for images, duration only for videos, and _size is
		// read from the file just written.
		tables_.get(table).add(new Object[] { id, title, taken, taken / 1000, table.equals("images") ? 0 : null,
				table.equals("video") ? extra : null, path, mime, new File(path).length() });
		return Uri.parse("content://media/external/" + table + "/media/" + id);
	}

	private static File file(String path) {
		File f = new File(path);
		// Paths under /sdcard have no directories yet.
		f.getParentFile().mkdirs();
		return f;
	}

	static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	public static byte[] mp4(int width, int height) throws IOException {
		return mp4(width, height, 100);
	}

	/** A minimal MP4: one video track ("vide" handler) of one sample of that many bytes in the mdat. */
	public static byte[] mp4(int width, int height, int sampleBytes) throws IOException {
		BasicContainer file = new BasicContainer();
		file.addBox(new FileTypeBox("isom", 0, Arrays.asList("isom", "mp42")));
		MovieBox moov = new MovieBox();
		MovieHeaderBox mvhd = new MovieHeaderBox();
		// A timescale of 1000 with a duration of 1000 gives one second; the track and media
		// headers use the same numbers.
		mvhd.setTimescale(1000);
		mvhd.setDuration(1000);
		mvhd.setCreationTime(new Date());
		mvhd.setModificationTime(new Date());
		mvhd.setNextTrackId(2);
		moov.addBox(mvhd);
		TrackBox trak = new TrackBox();
		TrackHeaderBox tkhd = new TrackHeaderBox();
		tkhd.setTrackId(1);
		tkhd.setDuration(1000);
		tkhd.setCreationTime(new Date());
		tkhd.setModificationTime(new Date());
		tkhd.setWidth(width);
		tkhd.setHeight(height);
		trak.addBox(tkhd);
		MediaBox mdia = new MediaBox();
		MediaHeaderBox mdhd = new MediaHeaderBox();
		mdhd.setTimescale(1000);
		mdhd.setDuration(1000);
		mdhd.setCreationTime(new Date());
		mdhd.setModificationTime(new Date());
		mdia.addBox(mdhd);
		HandlerBox hdlr = new HandlerBox();
		hdlr.setHandlerType("vide");
		hdlr.setName("VideoHandler");
		mdia.addBox(hdlr);
		MediaInformationBox minf = new MediaInformationBox();
		minf.addBox(new VideoMediaHeaderBox());
		DataInformationBox dinf = new DataInformationBox();
		DataReferenceBox dref = new DataReferenceBox();
		DataEntryUrlBox url = new DataEntryUrlBox();
		// Flag 1 marks the media data as being in this same file, so the URL entry needs no
		// location.
		url.setFlags(1);
		dref.addBox(url);
		dinf.addBox(dref);
		minf.addBox(dinf);
		SampleTableBox stbl = new SampleTableBox();
		SampleDescriptionBox stsd = new SampleDescriptionBox();
		VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
		avc1.setWidth(width);
		avc1.setHeight(height);
		avc1.setDataReferenceIndex(1);
		stsd.addBox(avc1);
		stbl.addBox(stsd);
		TimeToSampleBox stts = new TimeToSampleBox();
		// One sample lasting 1000 units, so it spans the whole second.
		stts.setEntries(Arrays.asList(new TimeToSampleBox.Entry(1, 1000)));
		stbl.addBox(stts);
		SampleToChunkBox stsc = new SampleToChunkBox();
		// Chunk 1 holds 1 sample and uses sample description 1 (the avc1 entry).
		stsc.setEntries(Arrays.asList(new SampleToChunkBox.Entry(1, 1, 1)));
		stbl.addBox(stsc);
		SampleSizeBox stsz = new SampleSizeBox();
		stsz.setSampleSizes(new long[] { sampleBytes });
		stbl.addBox(stsz);
		StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
		stbl.addBox(stco);
		minf.addBox(stbl);
		mdia.addBox(minf);
		trak.addBox(mdia);
		moov.addBox(trak);
		file.addBox(moov);
		// The mdat is written after every box in the container, so the sample starts after their
		// sizes plus the mdat's 8-byte header. This sum must be taken once moov holds all its
		// boxes.
		long offset = 0;
		for (Box b : file.getBoxes())
			offset += b.getSize();
		stco.setChunkOffsets(new long[] { offset + 8 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		file.writeContainer(Channels.newChannel(out));
		// The mdat header: a 4-byte big-endian size that covers the header and the sample (100
		// bytes gives 108), then "mdat". The sample bytes are left zero.
		out.write(ByteBuffer.allocate(sampleBytes + 8).putInt(sampleBytes + 8).put("mdat".getBytes()).array());
		return out.toByteArray();
	}

	/** Settings as after a first start whose EULA was accepted, pointed at the stand-in. */
	public static void freshSettings() throws Exception {
		FlipSettings settings = useStub();
		settings.setAgreeEula(true, app());
		settings.saveSettings();
	}

	/** Main brought up as the launcher does; the screen it opens. */
	public static Activity startApp() throws Exception {
		main_ = Robolectric.buildActivity(Main.class).setup();
		return start(nextStarted(main_.get()));
	}

	/** As startApp, and the services that Main started brought up as the system does. */
	@SuppressWarnings("unchecked")
	public static Activity launch() throws Exception {
		Activity first = startApp();
		// Takes every service that Main asked to start and creates each one once, with start ids
		// 1, 2, …
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;)
			services_.add(Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
					.create().startCommand(0, services_.size() + 1));
		return first;
	}

	/** Main and its services leave (their static state with them), so that the next test starts the app afresh. */
	public static void quitApp() {
		// Does nothing for Main when this test never called startApp or launch.
		if (main_ != null) {
			main_.get().finish();
			main_.destroy();
			main_ = null;
		}
		for (ServiceController<Service> service : services_)
			service.destroy();
		services_.clear();
	}

	/** Draws the view as the screen's next frame would. */
	public static void draw(View view) {
		// A view that has not been laid out has width or height 0, which createBitmap rejects, so
		// the bitmap is at least 1 by 1.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	/** Lets that much time pass on the screen of the activity, drawing a frame every 50 ms (for animations). */
	public static void watch(Activity activity, int ms) {
		// One frame per 50 ms step: 3000 ms draws 60 frames.
		for (int t = 0; t < ms; t += 50) {
			draw(activity.getWindow().getDecorView());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/**
	 * Starts the animations of a change of the activity's view flipper, as the platform's flipper
	 * does (Robolectric's changes the child without them); watch then runs them.
	 */
	public static void animateFlip(Activity activity) {
		ViewFlipper flipper = find(activity.getWindow().getDecorView(), ViewFlipper.class);
		for (int i = 0; i < flipper.getChildCount(); i++)
			flipper.getChildAt(i).startAnimation(i == flipper.getDisplayedChild() ? flipper.getInAnimation() : flipper.getOutAnimation());
	}

	/** Long-presses the view and taps that entry of the context menu that shows; all the entries' titles. */
	public static List<String> choose(View view, String title) {
		view.performLongClick();
		idle();
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
		int i = titles.indexOf(title);
		// An unknown title taps nothing. The titles are still returned, so a test can check that
		// an entry is absent.
		if (i >= 0)
			list.performItemClick(null, i, list.getAdapter().getItemId(i));
		idle();
		return titles;
	}

	/** Taps a button of the dialog shown last. */
	public static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Another user's app: that new account shares the files (share); the shared media's ids. The settings are then fresh again. */
	public static Vector<String> shareFrom(String friend, String to, String title, File... files) throws Exception {
		Vector<String> ids = share(addAccount(friend), to, title, files);
		freshSettings();
		return ids;
	}

	/**
	 * The app of that account, the primary one of the settings, uploads the files and shares them by
	 * e-mail with the address under that title; the shared media's ids.
	 */
	public static Vector<String> share(AccountInfo account, String to, String title, File... files) throws Exception {
		Vector<String> ids = new Vector<String>();
		// Every method of this helper returns null.
		IUploadHelper noState = (IUploadHelper) Proxy.newProxyInstance(IUploadHelper.class.getClassLoader(),
				new Class<?>[] { IUploadHelper.class }, (proxy, method, args) -> null);
		for (File file : files) {
			MediaInstance media = new MediaInstance();
			media.mediaInstanceId_ = UUID.randomUUID().toString();
			// Any file not ending in .png is taken as a video.
			media.type_ = file.getName().endsWith(".png") ? MediaInstance.TYPE_IMAGE : MediaInstance.TYPE_VIDEO;
			// The title is the name up to its first dot; a name with no dot makes substring throw.
			media.title_ = file.getName().substring(0, file.getName().indexOf('.'));
			media.width_ = 320;
			media.height_ = 240;
			media.duration_ = 5;
			media.created_ = media.shared_ = new Date();
			media.localFile_ = true;
			media.localUrl_ = "file://" + file.getPath();
			MediaUploadTask upload = new MediaUploadTask(noState, file.getPath() + ".upload", media, app(), null);
			upload.run();
			assertTrue(upload.isCompleted());
			ids.add(media.getAssetId());
		}
		// All the files go into one e-mail share, with an empty message.
		FlipShareService.createEmailShare(account.getAuthorizationToken(), new Vector<String>(Arrays.asList(to)), title, "", true, ids);
		return ids;
	}

	/** A PNG photo of that size in the app's cache, named title.png. */
	public static File photo(String title, int width, int height) throws IOException {
		return writePng(new File(app().getCacheDir(), title + ".png"), width, height);
	}

	private static File writePng(File file, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xff8000);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** An MP4 video of that size in the app's cache, named title.mp4. */
	public static File video(String title, int width, int height) throws IOException {
		return video(title, width, height, 100);
	}

	/** As video, with a sample of that many bytes. */
	public static File video(String title, int width, int height, int sampleBytes) throws IOException {
		File file = new File(app().getCacheDir(), title + ".mp4");
		write(file, mp4(width, height, sampleBytes));
		return file;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The rows of content://media/external/{images,video}/media[/id]; other volumes are empty. */
	private static List<Object[]> rows(Uri uri) {
		List<String> seg = uri.getPathSegments();
		List<Object[]> found = new ArrayList<Object[]>();
		// Path segments are external, table, media and an optional id. Another volume or table
		// name leaves the table null, so no rows are found.
		List<Object[]> table = seg.size() >= 3 && seg.get(0).equals("external") ? tables_.get(seg.get(1)) : null;
		if (table != null)
			for (Object[] row : table)
				if (seg.size() == 3 || row[0].toString().equals(seg.get(3)))
					found.add(row);
		return found;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows(uri)) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<Object[]> rows = rows(uri);
		// Only a URI that names a single row opens, so a table URI without an id fails.
		if (rows.size() != 1)
			throw new FileNotFoundException(uri.toString());
		// Always opened read-only, whatever mode is asked for.
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File((String) rows.get(0)[6]), ParcelFileDescriptor.MODE_READ_ONLY);
		opened_.add(fd);
		return fd;
	}

	/** As the media store does, a deleted row takes its file with it. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<Object[]> rows = rows(uri);
		for (Object[] row : rows) {
			tables_.get(uri.getPathSegments().get(1)).remove(row);
			new File((String) row[6]).delete();
		}
		return rows.size();
	}

	@Override
	public String getType(Uri uri) {
		List<Object[]> rows = rows(uri);
		return rows.size() == 1 ? (String) rows.get(0)[7] : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting into this store fails loudly.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates change nothing and report 0 rows.
		return 0;
	}
}
