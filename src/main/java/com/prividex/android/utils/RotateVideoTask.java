package com.prividex.android.utils;

import com.prividex.android.camcorder.Camcorder;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.FlipException;

/**
 * This class represents the <code>RotateVideoTask</code>,
 * which takes as a parameter the path of a video file
 * and creates another one with the video converted to portrait
 */
public class RotateVideoTask extends FlipShareTask
{
	//-----------------------------------------------------------------------------
	String	nonRotatedFile_;
	/**
	 * Output path; the rotated video is written here and reported back as the success result.
	 */
	String	rotatedFile_;
	int		recordingOrientation_;

	//-----------------------------------------------------------------------------
	/**
	 * Constructs a new <code>RotateVideoTask</code>
	 * @param nonRotatedFile the file path of the video to be rotated
	 * @param rotatedFile the file path of the rotated video
	 * @param listener keeps track of the finishing of the task
	 *
	 */
	public RotateVideoTask( 
			final String 				nonRotatedFile, 
			final String 				rotatedFile,
			final int					recordingOrientation,		
			final ITaskListener 		listener, 
			final Object				taskId 
			) 
		throws FlipException 
	{
		super( listener, taskId );

		nonRotatedFile_ = nonRotatedFile;
		rotatedFile_ = rotatedFile;
		
		recordingOrientation_ = recordingOrientation;

		// Queued from the constructor, so run may start before the caller holds the reference.
		queue();
	}

 	//-----------------------------------------------------------------------------
    /**
     * Runs the task and notifies the listener of success or failure.
     */
	@Override
	public void run()
	{
		try
		{
			// The rotated file is registered with the media scanner only after conversion
			// succeeds, so a failed rotation leaves no pending entry.
			Camcorder.convertToPortrait(nonRotatedFile_,rotatedFile_);
			
			Logger.i("rotating video");
			// The recording orientation is kept as a pending scanner parameter for the new file.
			MediaScanner.addPendingParameter( rotatedFile_, recordingOrientation_ );
			Logger.i("rotated OK");
	        
			notifySuccess( rotatedFile_ );
		}
		catch ( FlipException e)
		{
			Logger.i("rotation failed");
			notifyFailure( e );
		}
	}
}
