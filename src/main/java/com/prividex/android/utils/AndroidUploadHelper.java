/*
 * Builds upload tasks for Android and stores their resumable state. createUploadTask maps an
 * integer upload type to one of four task classes and hands each one the stored Context. The three
 * UploadInfo methods delete, load and save that state through the injected file provider, using
 * Java object streams. The field order written by saveUploadInfo must be the order read by
 * loadUploadInfo, or later fields are misread.
 */
package com.prividex.android.utils;

import android.content.Context;

import com.prividex.android.facebook.AndroidMediaUploadTask;
import com.prividex.android.media.MediaUploadTask;
import com.prividex.android.youtube.AndroidYouTubeServerUploadTask;
import com.prividex.android.youtube.AndroidYouTubeUploadTask;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IFileAccessProvider;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class AndroidUploadHelper implements IUploadHelper {

	private Context context_;
	private IFileAccessProvider fileProvider_;	
	
	public AndroidUploadHelper(Context context, IFileAccessProvider fileProvider) {
		context_ = context;
		fileProvider_ = fileProvider;
	}
	
	@Override
	public UploadTask createUploadTask(IUploadHelper uploadHelper, String uploadInfoFile,
			MediaInstance mi, UploadTask.UploadProgressListener listener, int uploadType) throws FlipException {
		UploadTask ut = null;
		
		// Types 0 to 3 choose the task class. Any other value leaves ut null, so the caller gets
		// null rather than an error.
		switch (uploadType) {
			case 0:
				ut = new MediaUploadTask(uploadHelper, uploadInfoFile, mi, context_, listener);
				break;
			case 1:
				ut = new AndroidMediaUploadTask(uploadHelper, uploadInfoFile, mi, context_, listener);
				break;
			case 2:
				ut = new AndroidYouTubeUploadTask(uploadHelper, uploadInfoFile, mi, context_, listener);
				break;
			case 3:
				ut = new AndroidYouTubeServerUploadTask(uploadHelper, uploadInfoFile, mi, context_, listener);
				break;
		}
			
		return ut;
	}

	/**
	 * Uses the same type mapping as the overload above, but also passes the given UploadInfo to
	 * each task constructor.
	 */
	@Override
	public UploadTask createUploadTask(IUploadHelper uploadHelper, String uploadInfoFile,
			MediaInstance mi, UploadInfo uploadInfo, UploadTask.UploadProgressListener listener, int uploadType) throws FlipException {
		UploadTask ut = null;
		
		switch (uploadType) {
			case 0:
				ut = new MediaUploadTask(uploadHelper, uploadInfoFile, mi, uploadInfo, context_, listener);
				break;
			case 1:
				ut = new AndroidMediaUploadTask(uploadHelper, uploadInfoFile, mi, uploadInfo, context_, listener);
				break;
			case 2:
				ut = new AndroidYouTubeUploadTask(uploadHelper, uploadInfoFile, mi, uploadInfo, context_, listener);
				break;
			case 3:
				ut = new AndroidYouTubeServerUploadTask(uploadHelper, uploadInfoFile, mi, uploadInfo, context_, listener);
				break;
		}
			
		return ut;
	}	
	
	@Override
	public void deleteUploadInfo(String uploadInfoFile) throws IOException {
		fileProvider_.deleteFile(uploadInfoFile);
	}

	@Override
	public UploadInfo loadUploadInfo(String uploadInfoFile) throws IOException {
        // A missing file returns null rather than throwing, so callers can tell "nothing saved"
        // apart from a read error.
        if (fileProvider_.fileExists(uploadInfoFile) == false) {
        	return null;
        }

        UploadInfo ui = new UploadInfo();
		
		InputStream fis = fileProvider_.openReadFile(uploadInfoFile);
		
		InputStream ois = new BufferedInputStream(fis);
		// The reads below must mirror the writes in saveUploadInfo one for one: four objects, one
		// long, then two flag-guarded optional strings.
		ObjectInputStream o = new ObjectInputStream(ois);

		try {
			ui.authorizationToken = (String) o.readObject();
			ui.signature = (String) o.readObject();
			ui.uploadUrl = (String) o.readObject();
			ui.headers = (String) o.readObject();
			ui.size = o.readLong();
			// The flag written before each optional field says whether a string follows. When it
			// is false, nothing more is read for that field.
			if (o.readBoolean()) {
				ui.relativeFileName = (String) o.readObject();
			} else {
				ui.relativeFileName = null;
			}
			if (o.readBoolean()) {
				ui.state = (String) o.readObject();
			} else {
				ui.state = null;
			}
		} catch (ClassNotFoundException e) {
			// The ClassNotFoundException is wrapped so the method only ever reports IOException,
			// as its signature declares.
			throw new IOException(e.toString());
		}
		
		o.close();

		return ui;
	}

	@Override
	public void saveUploadInfo(String uploadInfoFile, UploadInfo ui) throws IOException {
		OutputStream fos = fileProvider_.openWriteFile(uploadInfoFile);
		OutputStream bos = new BufferedOutputStream(fos);
		ObjectOutputStream o = new ObjectOutputStream(bos);

		// These four are written without a flag. writeObject records null as a null reference, so
		// a null comes back as null when loaded.
		o.writeObject(ui.authorizationToken);
		o.writeObject(ui.signature);
		o.writeObject(ui.uploadUrl);
		o.writeObject(ui.headers);
		o.writeLong(ui.size);
		// Writing a presence flag first lets the loader skip the string entirely when the value is
		// null.
		o.writeBoolean(ui.relativeFileName != null);
		if (ui.relativeFileName != null) {
			o.writeObject(ui.relativeFileName);
		}
		o.writeBoolean(ui.state != null);
		if (ui.state != null) {
			o.writeObject(ui.state);
		}
		// Flushing pushes the buffered object data through to the provider's stream before it is
		// closed.
		o.flush();
		o.close();
	}
}
