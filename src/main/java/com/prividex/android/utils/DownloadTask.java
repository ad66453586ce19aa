package com.prividex.android.utils;

import com.prividex.common.log.Logger;
import com.prividex.common.utils.DownloadedFile;
import com.prividex.common.utils.WorkerTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tasks used to download a file from internet.
 * 
 */
public final class DownloadTask implements WorkerTask {

	/**
	 * The local file to which we should save the downloaded file.
	 */
	private DownloadedFile			destFile		= null;

	private boolean					stop			= false;

	HttpURLConnection				contentLoader	= null;

	public DownloadTask(DownloadedFile destFile) {
		this.destFile = destFile;

		if (destFile == null) {
			throw new IllegalArgumentException("Destination cannot be null.");
		}
	}

	@Override
	public void requestStop() {
		stop = true;
	}

	/**
	 * The validator for If-Range that a response names: its ETag, falling back to Last-Modified and
	 * then Date when no ETag is sent.
	 */
	private String getETag(HttpURLConnection uc) {

		String eTag = uc.getHeaderField("ETag");

		if (eTag == null || eTag.length() == 0) {
			eTag = uc.getHeaderField("Last-Modified");
		}

		if (eTag == null || eTag.length() == 0) {
			eTag = uc.getHeaderField("Date");
		}

		return eTag;

	}

	@Override
	public void run() {
		try {
			// A positive resume position means part of the file is already on disk, so only the
			// remaining bytes are requested, of the version named by the validator kept when those
			// bytes came; without one the whole file is requested.
			String etag = destFile.validator;
			boolean bIsResuming = (0 < destFile.GetResumePos() && etag != null) ? true : false;

			// Create URL connection, setup parameters
			contentLoader = (HttpURLConnection) (new URL(destFile.getSourceUrl())).openConnection();
			contentLoader.setUseCaches(false);
			contentLoader.setDoInput(true);

			if (bIsResuming) {
				// With If-Range, a changed file makes the server answer 200 with the full body
				// instead of 206.
				contentLoader.setRequestProperty("If-Range", etag);
				contentLoader.setRequestProperty("Range", "bytes=" + destFile.GetResumePos() + "-");
			}

			int rc = contentLoader.getResponseCode();

			switch (rc) {
			case HttpURLConnection.HTTP_OK:
				// On 200 the whole file is sent, so the size is the full Content-Length; it replaces
				// the bytes already on disk, and its validator is kept for a later resume.
				destFile.setFileSize(contentLoader.getContentLength());
				if (0 < destFile.GetResumePos()) {
					destFile.restart();
				}
				destFile.validator = getETag(contentLoader);
				break;

			case HttpURLConnection.HTTP_PARTIAL:

				String s = contentLoader.getHeaderField("Content-Range");
				// On 206 Content-Length covers only the remaining range; the total comes from the
				// Content-Range header.
				destFile.setFileSize(getContentRangeTotalLength(s));

				break;

			default:
				Logger.e("Error while connecting to \"" + destFile.getSourceUrl() + "\": http response code is " + rc
						+ ".");
				destFile.setStatus(DownloadedFile.STATUS_BADURL);
				return;
			}
		}
		catch (IOException ex) {
			Logger.e("Error while connecting to \"" + destFile.getSourceUrl() + "\".", ex);
			destFile.setStatus(DownloadedFile.STATUS_BADURL);
			return;
		}

		// Then download content
		InputStream input = null;

		destFile.setStatus(DownloadedFile.STATUS_DOWNLOADING);

		try {
			input = new DataInputStream(contentLoader.getInputStream());
			input = new BufferedInputStream(input);

			byte[] buff = new byte[32 * 1024];
			int len = 0;

			// stop is checked only after each chunk is written, so a stop request still lets the
			// current buffer of up to 32 KB land.
			while (-1 != (len = input.read(buff))) {
				destFile.write(buff, len);
				if (stop) {
					destFile.setStatus(DownloadedFile.STATUS_CANCELLED);
					input.close();
					return;
				}
			}

			input.close();
		}
		catch (InterruptedIOException ex) {
			Logger.e("Network error: the download is interrupted.", ex);
			destFile.setStatus(DownloadedFile.STATUS_CANCELLED);
			return;
		}
		catch (IOException ex) {
			Logger.e("Network error while downloading \"" + destFile.getSourceUrl() + "\".", ex);
			destFile.setStatus(DownloadedFile.STATUS_FAILED);
			return;
		}
		catch (Exception ex) {
			Logger.e("Problems downloading \"" + destFile.getSourceUrl() + "\".", ex);
			destFile.setStatus(DownloadedFile.STATUS_FAILED);
			return;
		}
		catch (OutOfMemoryError ex) {
			Logger.e("OutOfMemoryError downloading \"" + destFile.getSourceUrl() + "\".", ex);
			destFile.setStatus(DownloadedFile.STATUS_FAILED);
			return;
		}

		destFile.setStatus(DownloadedFile.STATUS_COMPLETED);
	}

	/**
	 * Reads the total after the last slash, for example "bytes 100-999/1000" gives 1000; a missing
	 * slash or a non-numeric total such as "*" gives -1.
	 */
	public static int getContentRangeTotalLength(String s) {
		int pos = s.lastIndexOf('/');
		int len = -1;
		if (-1 != pos) {
			s = s.substring(pos + 1);
			try {
				len = Integer.parseInt(s);
			}
			catch (NumberFormatException ex) {
				Logger.e("HTTP Content-Range header has incorrect format.", ex);
			}
		}

		return len;
	}
}
