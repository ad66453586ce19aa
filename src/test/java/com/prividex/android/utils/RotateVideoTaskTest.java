/*
 * Runs RotateVideoTask on a generated 320x240 MP4 and on a PNG, with its listener bridged to a
 * CompletableFuture. The first test checks the output's track matrix and size and the orientation
 * that the library's scan records; the second checks that a file without a video track fails and
 * leaves no output.
 */
package com.prividex.android.utils;

import static com.prividex.android.JobSupport.useStub;
import static org.junit.Assert.*;

import com.prividex.android.ui.Phone;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.HttpClientTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;

/** Rotating a recorded video to portrait. */
@RunWith(HttpClientTestRunner.class)
public class RotateVideoTaskTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesAPortraitCopyThatTheScanImportsWithTheRecordingOrientation() throws Exception {
		Phone.newPhone();
		File video = dir.newFile("VID_0001.mp4");
		Files.write(video.toPath(), Phone.mp4(320, 240));
		File rotated = new File(Phone.SDCARD + "/DCIM/Camera/VID_0001_portrait.mp4");
		rotated.getParentFile().mkdirs();
		// On success the task's value is the output path; the wait is capped at 20 seconds.
		assertEquals(rotated.getPath(), rotate(video, rotated).get(20, TimeUnit.SECONDS));
		try (IsoFile iso = new IsoFile(rotated.getPath())) {
			// The first track's header matrix in the output is the 90-degree rotation.
			assertEquals(Matrix.ROTATE_90, ((TrackHeaderBox) Path.getPath(iso, "moov[0]/trak[0]/tkhd[0]")).getMatrix());
		}
		// The output has the same length as the source.
		assertEquals(video.length(), rotated.length());
		// the camera app adds the new file to the media store; the library's scan imports it
		Phone.addVideo(rotated.getPath(), "Portrait", 240, 320, 5000, System.currentTimeMillis());
		new MediaScanner(Phone.launch()).scan();
		MediaInstance media = (MediaInstance) ViewPorts.getInstance().getImported().get(0);
		// The scan records the imported video as ORIENTATION_LANDSCAPE_INVERTED.
		assertEquals(MediaInstance.ORIENTATION_LANDSCAPE_INVERTED, media.orientation_);
		Phone.quitApp();
	}

	@Test
	public void aFileWithoutAVideoTrackFails() throws Exception {
		useStub();
		File photo = Phone.photo("Hill", 8, 8);
		File rotated = new File(dir.getRoot(), "Hill_portrait.mp4");
		try {
			rotate(photo, rotated).get(20, TimeUnit.SECONDS);
			fail();
		} catch (java.util.concurrent.ExecutionException e) {
			// The failure reaches get() wrapped in an ExecutionException whose cause is the
			// FlipException given to onFailure.
			assertTrue(e.getCause() instanceof FlipException);
		}
		assertFalse(rotated.exists());
	}

	/** Runs the task as its caller would; the rotated file's path, or the failure. */
	private static CompletableFuture<Object> rotate(File from, File to) throws FlipException {
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		// Rotates by 90 degrees with "rotate" as the task id; onSuccess completes the future with
		// the value, and onFailure completes it with the exception.
		new RotateVideoTask(from.getPath(), to.getPath(), 90, new FlipShareTask.ITaskListener() {
			public void onSuccess(Object taskId, Object value) {
				result.complete(value);
			}

			public void onFailure(Object taskId, FlipException ex) {
				result.completeExceptionally(ex);
			}
		}, "rotate");
		return result;
	}
}
