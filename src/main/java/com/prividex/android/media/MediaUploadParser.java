/*
 * Reads a whole upload response into one string and pulls values out by plain substring search for
 * tag pairs, storing them in the public fields. parse must run before the fields are read; a value
 * whose tags are not found keeps its earlier or default state. Each lookup takes the first start
 * tag in the text, then the first matching end tag after it.
 */
package com.prividex.android.media;

import com.prividex.common.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Parses the server response to a media upload
 */
public class MediaUploadParser {
	public String mediaId_;
	public String url_;
	public String localFile_;
	/**
	 * Stays false unless a success element holds "true" in any letter case, or "1".
	 */
	public boolean success_;

	private static final String TAG_LOCALFILE = "<localFile>";
	private static final String TAG_END_LOCALFILE = "</localFile>";
	private static final String TAG_MEDIAID = "<media_id>";
	private static final String TAG_END_MEDIAID = "</media_id>";
	private static final String TAG_CONTENT = "<content>";
	private static final String TAG_END_CONTENT = "</content>";
	private static final String TAG_URL = "<url>";
	private static final String TAG_END_URL = "</url>";
	private static final String TAG_SUCCESS = "<success>";
	private static final String TAG_END_SUCCESS = "</success>";
	private static final String TRUE = "true";
	private static final String ONE = "1";

	public MediaUploadParser() {

	}

	public void parse(InputStream is) {
		StringBuilder sb;
		int posStart = -1;
		int posEnd = -1;
		String sSuccess = "";

		sb = parseResponse(is);

		// An empty response leaves every field unchanged.
		if (sb == null || sb.length() == 0) return;

		posStart = sb.indexOf(TAG_LOCALFILE);

		if (posStart != -1) {
			// A missing end tag leaves posEnd at -1, and the value is then skipped.
			posEnd = sb.indexOf(TAG_END_LOCALFILE, posStart + TAG_LOCALFILE.length());
		}

		if (posStart != -1 && posEnd != -1) {
			localFile_ = sb.substring(posStart + TAG_LOCALFILE.length(), posEnd);
		}

		posStart = sb.indexOf(TAG_MEDIAID);

		if (posStart != -1) {
			posEnd = sb.indexOf(TAG_END_MEDIAID, posStart + TAG_MEDIAID.length());
		}

		if (posStart != -1) {
			// The content tag is searched from the start of the whole response, not only inside
			// media_id.
			int posc = sb.indexOf(TAG_CONTENT);
			int startTagLength = TAG_MEDIAID.length();

			// A nested content element holds the id when present
			if (posc != -1) {
				posStart = posc;
				startTagLength = TAG_CONTENT.length();
				posEnd = sb.indexOf(TAG_END_CONTENT, posc + TAG_CONTENT.length());
			}

			if (posEnd != -1) {
				// Example: "<media_id><content>42</content></media_id>" and
				// "<media_id>42</media_id>" both give mediaId_ "42".
				mediaId_ = sb.substring(posStart + startTagLength, posEnd);
			}
		}

		posStart = sb.indexOf(TAG_URL);

		if (posStart != -1) {
			posEnd = sb.indexOf(TAG_END_URL, posStart + TAG_URL.length());
		}

		// url, like the other values, also requires its end tag to be present.
		if (posStart != -1 && posEnd != -1) {
			url_ = sb.substring(posStart + TAG_URL.length(), posEnd);
		}

		posStart = sb.indexOf(TAG_SUCCESS);

		if (posStart != -1) {
			posEnd = sb.indexOf(TAG_END_SUCCESS, posStart + TAG_SUCCESS.length());
		}

		if (posStart != -1 && posEnd != -1) {
			sSuccess = sb.substring(posStart + TAG_SUCCESS.length(), posEnd);
			// Example: "<success>TRUE</success>" sets true, "<success>yes</success>" sets false.
			success_ = (TRUE.equalsIgnoreCase(sSuccess) || ONE.equalsIgnoreCase(sSuccess));
		}
	}

	private StringBuilder parseResponse(InputStream is) {
		String line = null;
		StringBuilder sb = new StringBuilder();
		// Lines are joined with no separator, so a tag broken across lines still matches, but line
		// breaks inside a value are lost.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			rd = new BufferedReader(new InputStreamReader(is));
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
		} catch (java.lang.OutOfMemoryError lerr) {
			Logger.e("OutOfMemoryError", lerr);
		} catch (IOException lerr) {
			Logger.i("cannot log response", lerr);
		} finally {
			try {
				// Closing the reader also closes the caller's input stream.
				rd.close();
			} catch (IOException e) {
				Logger.e("Could not close BufferedReader");
			}
		}
		return sb;
	}
}
