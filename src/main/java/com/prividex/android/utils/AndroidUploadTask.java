/*
 * Supplies the Android-specific pieces of a FlipShare chunked upload. Credentials come from the
 * primary account: an authorization token, and a signature computed with AndroidMediaSignature
 * using the account email as the key. File size, file reads and MD5 checksums use the content
 * resolver and MiscUtils. postData sends one chunk as a multipart POST and returns the response
 * stream. Methods that cast getContext() need the constructor's context to be an Android Context.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.net.Uri;

import com.prividex.android.settings.AccountInfo;
import com.prividex.common.flipshare.FlipShareUploadTask;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

public class AndroidUploadTask extends FlipShareUploadTask {

	/**
	 * The context is held as Object by the superclass. The methods here cast it back to Context,
	 * so a non-Context argument fails with ClassCastException when it is used.
	 */
	public AndroidUploadTask(IUploadHelper uploadHelper,
			String uploadInfoFile, MediaInstance mi, UploadInfo ui,
			Object context, UploadTask.UploadProgressListener listener)
			throws FlipException {
		super(uploadHelper, uploadInfoFile, mi, ui, context, listener);
	}

	public AndroidUploadTask(IUploadHelper uploadHelper,
			String uploadInfoFile, MediaInstance mi, Object context,
			UploadTask.UploadProgressListener listener) throws FlipException {
		super(uploadHelper, uploadInfoFile, mi, context, listener);
	}

	@Override
	public String getAuthorizationToken(MediaInstance mi) {
		String authorizationToken = null;

		// Without a primary account the token stays null.
		AccountInfo ai = MiscUtils.getPrimaryAccount();
		if (ai != null) {
			authorizationToken = ai.getAuthorizationToken();
		}

		return authorizationToken;
	}

	@Override
	public long getFileSize(MediaInstance mi) {
		Context context = (Context) getContext();
		long size = MediaFileUtils.getFileSize(context, mi.localUrl_);
		return size;
	}

	@Override
	public String getSignature(MediaInstance mi) {
		String secret = null;
		AccountInfo ai = MiscUtils.getPrimaryAccount();
		if (ai != null) {
			// Generate the media signature for the given media instance.
			Context context = (Context) getContext();
			// The account email serves as the HMAC key. The signature is null when there is no
			// primary account, or when generation returns null.
			AndroidMediaSignature ms = new AndroidMediaSignature(mi, ai.getEmail(),
					context);
			secret = ms.generate();			
		}

		return secret;
	}

	@Override
	protected InputStream postData(UploadInfo ui, String headers, MediaInstance mi, byte [] data, int length) throws IOException {
        URL theURL = new URL(ui.uploadUrl);
        HttpURLConnection con = (HttpURLConnection) theURL.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Cache-Control", "no-cache");
        con.setRequestProperty("Connection", "Keep-alive");
        con.setRequestProperty("Content-Location", theURL.getPath());
        // The multipart boundary announced in this header comes from getBoundary.
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + getBoundary());
        con.setRequestProperty("Host", theURL.getHost());
        con.setRequestProperty("Proxy-Connection", "keep-alive");
        con.setRequestProperty("Resumable", "1");
        // This header gives the byte span of this chunk within the whole file, starting at the
        // offset already uploaded. For example, ui.size 65536 and length 32768 give
        // "bytes=65536-98303".
        con.setRequestProperty("Content-Range",
                "bytes=" + ui.size + "-" + (ui.size + length - 1));
        // The header is sent only when there is a non-empty relative file name.
        if (ui.relativeFileName != null && ui.relativeFileName.length() > 0) {
        	con.setRequestProperty("RELATIVE-FILENAME", ui.relativeFileName);
        }
        con.setUseCaches(false);

        con.setDoInput(true);
        con.setDoOutput(true);

        // writeData fills the request body. The stream is flushed and closed before
        // getResponseCode, which completes the request and reads the status.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        writeData(wr, ui, mi, headers, data, length);
        wr.flush();
        wr.close();

        int rc = con.getResponseCode();
        // Any status other than 200 fails this chunk with an IOException.
        if (rc != 200) {
        	Logger.e("Could not upload chunk: invalid http response code " + rc + " received while trying to connect to \"" + ui.uploadUrl + "\".");
        	throw new IOException("Could not write chunk");
        }

        // The caller receives the buffered response stream and is responsible for closing it.
        InputStream is = con.getInputStream();
        is = new BufferedInputStream(is);

        return is;
    }
	
	@Override
	public InputStream openReadFile(MediaInstance mi) {
		InputStream fis = null;

		try {
			Context context = (Context) getContext();
			// localUrl_ is parsed as a URI and opened through the content resolver. If the file is
			// missing, this is logged and null is returned.
			InputStream is = context.getContentResolver().openInputStream(Uri.parse(mi.localUrl_));
			fis = new BufferedInputStream(is);
		} catch (FileNotFoundException e) {
			Logger.e("Cannot not read \"" + mi.localUrl_ + "\".", e);
		}
		
		return fis;
	}
	
	@Override
	public String getChecksum(byte [] data, int length) {
		String checksum = null;

        try {
        	// Hashes only the first length bytes of data, so a partially filled buffer can be
        	// checksummed. Returns null if MD5 is unavailable.
        	checksum = MiscUtils.md5(data, length);
		} catch (NoSuchAlgorithmException e) {
			Logger.e("MD5 is not supported.", e);
		}
		
		return checksum;
	}	
	
	@Override
	public String getFileChecksum(MediaInstance mi) {
		String checksum = null;
		
		// Hashes the whole file rather than a single chunk, reading it through openReadFile.
		InputStream is = openReadFile(mi);
		try {
			checksum = MiscUtils.md5(is);	
		} catch (NoSuchAlgorithmException e) {
			// calculating the md5 hash may fail, but this error should never happen.
			Logger.e("MD5 is not supported.", e);
		} catch (IOException e) {
			Logger.e("Cannot read file \"" + mi.localUrl_ + "\" for MAC calculation.", e);
		}
		
		return checksum;
	}
}
