/*
 * Sends SOAP requests over HTTP POST and turns the responses into DOM nodes for the shared
 * WebServiceHelper. register stores an optional context provider used for a network check,
 * registers this class by name and turns off HTTP keep-alive. executeRequestAsIS writes the UTF-8
 * body, then a ConnectionThread reads the response code while the caller waits on it; a 200 yields
 * the response stream, wrapped in a GZIPInputStream when the server reports gzip encoding.
 * executeRequest parses that stream with the single DocumentBuilder made in the constructor and
 * closes it afterwards.
 */
package com.prividex.android.soap;

import android.content.Context;

import com.prividex.android.utils.MiscUtils;
import com.prividex.common.soap.WebServiceHelper;
import com.prividex.common.utils.FlipException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class WebServiceHelperAndroid extends WebServiceHelper {
	protected static final String GZIP = "gzip";
	private DocumentBuilder docBuilder_;

	// plug in context provider here
	public interface ContextProvider {
		Context getContext();
	};

	/**
	 * Stays null until register is called; while it is null, executeRequestAsIS skips the network
	 * check.
	 */
	private static ContextProvider contextProvider_ = null;

	// registers this helper and disables HTTP keep-alive
	public static void register(ContextProvider contextProvider) {
		contextProvider_ = contextProvider;
		// The class is named as a string, so this must match the full name of this class.
		WebServiceHelper.registerPlatformHelper("com.prividex.android.soap.WebServiceHelperAndroid");
		System.setProperty("http.keepAlive", "false");
	}

	public WebServiceHelperAndroid() throws FlipException {
		try {
			docBuilder_ = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new FlipException(ex);
		} catch (FactoryConfigurationError ex) {
			throw new FlipException(ex);
		}
	}

	public InputStream executeRequestAsIS(String url, String action, String request) throws FlipException {
		try {

			// A missing network is raised as an IOException so the catch below wraps it in
			// FlipException like any other I/O failure.
			if (contextProvider_ != null
					&& !MiscUtils.hasActiveNetwork(contextProvider_.getContext())) {
				throw new IOException("No network!");
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();

			// Content-Length comes from this byte count rather than request.length(), since UTF-8
			// may use several bytes per character; "é" is one char but two bytes.
			byte[] body = request.getBytes("UTF-8");

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", action);
			connection.setRequestProperty("Content-Length", "" + body.length);
			connection.setRequestProperty("Accept-Encoding", "gzip");

			// no writing to web cache
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());

			wr.write(body);

			wr.flush();
			wr.close();

			String contentEncoding = connection.getContentEncoding();
			// Compared without case, so "GZIP" and "gzip" both turn on decompression; with no
			// header the raw stream is returned.
			boolean gzip = (null != contentEncoding)
					&& (contentEncoding.equalsIgnoreCase(GZIP));

			// The constructor starts the thread and getInputStream joins it, so this call blocks
			// until the response code is read; a non-200 code or a connection error comes out here
			// as FlipException.
			InputStream is = (new ConnectionThread(connection)).getInputStream();
			if (gzip != false) {
				is = new GZIPInputStream(is);
			}
			return new BufferedInputStream(is);
		} catch (IOException ex) {
			throw new FlipException(ex);
		}
	}

	
	
	private class ConnectionThread extends Thread {
		private HttpURLConnection connection_;
		private InputStream stream_ = null;
		private Exception exception_ = null;

		public ConnectionThread(HttpURLConnection connection) {
			super("Android HTTP Connection Thread");
			connection_ = connection;
			this.start();
		}

		public void run() {
			try {
				int rc = connection_.getResponseCode();
				// Only exactly 200 counts as success; other 2xx codes such as 204 are errors too.
				if (rc != 200) {
					exception_ = new FlipException("Invalid result code: " + rc);
				} else {
					stream_ = connection_.getInputStream();
				}
			} catch (Exception e) {
				// Kept instead of thrown because run cannot throw checked exceptions;
				// getInputStream rethrows it after the join.
				exception_ = e;
			}
		}

		public InputStream getInputStream() throws FlipException {
			try {
				// Joining also makes the values run wrote to stream_ and exception_ visible to the
				// calling thread.
				this.join();
			} catch (InterruptedException e) {
				throw new FlipException("interrupted");
			}
			if (exception_ != null) {
				throw new FlipException(exception_);
			}
			return stream_;
		}
	}

	public Node executeRequest(String url, String action, String request) throws FlipException {
		InputStream is = null;
		try {
			is = executeRequestAsIS(url, action, request);
			return docBuilder_.parse(is);
		} catch (IOException ex) {
			throw new FlipException(ex);
		} catch (SAXException ex) {
			throw new FlipException(ex);
		} finally {
			if (is != null) {
				// A failed close is ignored so it never replaces the parsed result or the
				// exception already thrown.
				try { is.close(); } catch (IOException e) { }
			}
		}
	}

	public String format(String pattern, Object[] arguments) {
		return MessageFormat.format(pattern, arguments);
	}

	public Node nodeFromString(String resultXml) throws FlipException {
		try {
			// getBytes() encodes with the platform default charset before the bytes are parsed.
			return docBuilder_.parse(new ByteArrayInputStream(resultXml.getBytes()));
		} catch (SAXException ex) {
			throw new FlipException(ex);
		} catch (IOException ex) {
			throw new FlipException(ex);
		}
	}

	public Date parseDate(String date) throws FlipException {
		return MiscUtils.getDate(date);
	}

	public String formatDate(Date date) throws FlipException {
		return MiscUtils.getTimeStampString(date);
	}

}
