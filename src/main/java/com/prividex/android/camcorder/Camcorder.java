package com.prividex.android.camcorder;

import com.prividex.common.utils.FlipException;

import java.io.FileOutputStream;
import java.io.IOException;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.support.Matrix;
import org.mp4parser.tools.Path;

/**
 * Video helpers for the camcorder's recordings.
 */
public class Camcorder
{
	private static final String HANDLER_VIDEO = "vide";

	/**
	 * Writes a copy of the MP4/3GP video with its video track marked as portrait: the track
	 * header's matrix is set to a 90 degree rotation, the samples are left as they are.
	 */
	public static void convertToPortrait(String from, String to) throws FlipException
	{
		try
		{
			IsoFile isoFile = new IsoFile(from);
			try
			{
				boolean rotated = false;
				if (isoFile.getMovieBox() != null)
				{
					for (TrackBox track : isoFile.getMovieBox().getBoxes(TrackBox.class))
					{
						// Only the first media box and its first handler are looked at; a track
						// without them is skipped.
						HandlerBox handler = Path.getPath(track, "mdia[0]/hdlr[0]");
						if (handler != null && HANDLER_VIDEO.equals(handler.getHandlerType()) && track.getTrackHeaderBox() != null)
						{
							// Each video track gets the same fixed 90 degree matrix, replacing
							// whatever matrix it had before.
							track.getTrackHeaderBox().setMatrix(Matrix.ROTATE_90);
							rotated = true;
						}
					}
				}
				// Checked before the output stream is opened, so no file is created at the
				// destination when there is nothing to rotate.
				if (!rotated)
				{
					throw new FlipException("No video track in " + from);
				}
				FileOutputStream out = new FileOutputStream(to);
				try
				{
					isoFile.writeContainer(out.getChannel());
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				// Runs after the copy is written, and also when no video track was found.
				isoFile.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			// the parser throws unchecked exceptions for files that are not MP4/3GP
			throw new FlipException("Could not rotate " + from + " to " + to, e);
		}
	}
}
