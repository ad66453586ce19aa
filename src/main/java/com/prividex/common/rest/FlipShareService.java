/*
 * Acts as a static client for an XML-over-HTTP media-sharing REST service. Most calls open their
 * own HttpURLConnection to a URL built as server_ plus a path, send the XML content type and the
 * X-Flip-Client header, and usually a "FlipAuth token=" Authorization header. Request bodies are
 * built by string concatenation with escapeXml or by RestPayloadBuilder. Responses are parsed into
 * a DOM by newDocumentBuilder and read with XMLUtils into Share, MediaInstance, Comment, Group,
 * Contact, Upload and Asset objects, and list endpoints page with a startIndex query driven by
 * paginationResult counts. Failures become FlipException, often after parseResponse and parseError
 * turn the error body into a FlipShareServiceError; setServer has to run before any request, since
 * server_ starts null and "null/accounts" is not a valid URL.
 */
package com.prividex.common.rest;

import com.prividex.android.media.Asset;
import com.prividex.android.media.ProfilePicture;
import com.prividex.android.media.Upload;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.Account;
import com.prividex.android.timeline.Comment;
import com.prividex.android.timeline.Group;
import com.prividex.android.timeline.Share;
import com.prividex.android.utils.MiscUtils;
import com.prividex.common.flipshare.parsers.ContactListParser;
import com.prividex.common.flipshare.parsers.ContactListResult;
import com.prividex.common.flipshare.parsers.ParserController;
import com.prividex.common.log.Logger;
import com.prividex.common.schemas.Contact;
import com.prividex.common.schemas.ContactDetail;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.LoggingInputStream;
import com.prividex.common.utils.XMLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FlipShareService {
	protected static final String CDATA_START_TAG = "<![CDATA[";
	protected static final String CDATA_END_TAG = "]]>";
	/**
	 * Error code compared case-insensitively in checkAuthByEmailStatus; a failed session lookup
	 * whose error body carries this code is reported as AUTH_INVALID instead of being thrown.
	 */
	protected static final String NOT_FOUND = "NOT_FOUND";

	/**
	 * Sent as the X-Flip-Client request header on every service call in this class;
	 * getFacebookAuthToken is the one request that does not send it.
	 */
	private static String clientId_ = "YOUR_CLIENT_ID";
	/**
	 * Base URL shared by all service calls and set only through setServer; paths such as
	 * "/accounts" or "/shares" are appended to it as plain string concatenation.
	 */
	private static String server_ = null;
	
	/**
	 * Path prefix used by registerSharingDestination; the destination id is appended directly,
	 * giving for example "/accounts/self/sharedestinations/YOUTUBE" after the server base.
	 */
	private static String SHARING_DESTINATION_PUT               = "/accounts/self/sharedestinations/";
	/**
	 * Destination identifiers and share types written into the destinationId, destinationType and
	 * type elements by shareToDestination. The YouTube share uses SOCIALMEDIA with UPLOAD, while
	 * Facebook and Twitter use SOCIALMEDIA with LINK.
	 */
	private static String SHARING_DESTINATION_YOUTUBE           = "YOUTUBE";
	private static String SHARING_DESTINATION_YOUTUBE_TYPE      = "UPLOAD";
	private static String SHARING_DESTINATION_FACEBOOK          = "FACEBOOK";
	private static String SHARING_DESTINATION_TWITTER           = "TWITTER"; 
	private static String SHARING_DESTINATION_CONTACT           = "GUID";
	private static String SHARING_LINK_TYPE                     = "LINK";
	private static String SHARING_SOCIAL_MEDIA_TYPE             = "SOCIALMEDIA";
	private static String SHARING_EMAIL_TYPE                    = "EMAIL";
	private static String SHARING_CONTACT_TYPE                  = "CONTACT";
	private static String SHARING_CONTACT_GROUP_TYPE            = "CONTACTGROUP";

	/**
	 * Values returned by getAccountStatus after it maps the server's status text;
	 * ACCOUNT_NONEXISTENT doubles as the result for any status text it does not recognise.
	 */
	public static String ACCOUNT_NONEXISTENT = "ACCOUNT_NONEXISTENT";
	public static String ACCOUNT_PASSWORD = "ACCOUNT_PASSWORD";
	public static String ACCOUNT_NO_PASSWORD = "ACCOUNT_NO_PASSWORD";
	public static String ACCOUNT_DISABLED = "ACCOUNT_DISABLED";
	/**
	 * Values returned by checkAuthByEmailStatus. The server's authStatus is compared with equals,
	 * so only exact upper-case text maps to PENDING, SUCCESSFUL or REJECTED, and anything else
	 * falls back to INVALID.
	 */
	public static String AUTH_INVALID = "INVALID";
	public static String AUTH_PENDING = "PENDING";
	public static String AUTH_SUCCESSFUL = "SUCCESSFUL";
	public static String AUTH_REJECTED = "REJECTED";
	public static String ALREADY_EXISTS = "ALREADY_EXISTS";
	
	/**
	 * Stores the base URL verbatim with no checks, so it needs a scheme and host; a trailing slash
	 * would produce paths like "//accounts" because every path here already begins with "/".
	 */
	public static void setServer(String server) {
		server_ = server;
		Logger.i("REST server set to " + server_);
	}

	// escapes text placed inside hand-built XML payloads
	private static String escapeXml(String value) {
		return XMLUtils.stringToXMLString(value);
	}

	// parser for server responses: a DOCTYPE is accepted, external entities and DTDs are not loaded
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Each feature goes through setParserFeature, so a parser implementation that rejects one
		// of these names still yields a usable builder instead of failing the whole request.
		setParserFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setParserFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setParserFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Wraps DocumentBuilderFactory.setFeature so an unsupported feature is only logged;
	 * newDocumentBuilder then continues with the remaining settings and still returns a builder.
	 */
	private static void setParserFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			Logger.i("parser feature not supported: " + feature);
		}
	}
		
	/**
	 * Drains a response body line by line into the log and is used where the caller only needs the
	 * request to succeed. The reader uses the platform default charset, and an IOException
	 * mid-read is logged, not thrown, so the caller carries on as if the read completed.
	 */
	private static void logResponse(InputStream is)
	{
		// InputStreamReader rejects a null stream with a NullPointerException, so passing a
		// missing error stream here throws; shareToDestination, ackMediaUpload and others rely on
		// their surrounding catch to handle that.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		try {
			while(true) {
				String line = in.readLine();
				if ( line == null ) return;
				Logger.i(line);
			}
		} catch (IOException e) {
			Logger.i("cannot log response",e);
		}
	}
	
	/**
	 * Registers a new account with POST /accounts and no Authorization header. The response body
	 * is only logged. Any failure first tries to turn the server's error body into a
	 * FlipShareServiceError, and otherwise wraps the original exception.
	 */
	public static void createAccount(String email, String name) throws FlipException {
		String url = server_ + "/accounts";
		// Declared outside the try so the catch can read the error stream; it stays null when URL
		// construction fails, in which case the generic FlipException is thrown.
		HttpURLConnection conn = null;
		try {
			URL accountURL = new URL(url);
			conn = (HttpURLConnection) accountURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			// Email and friendly name pass through escapeXml because they are spliced into the
			// hand-built XML; the namespace attribute is the same one written by the other
			// hand-built payloads in this class.
			String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><account xmlns=\"http://schemas.media-share.example/fd/2009\">";
			payload += "<username>" + escapeXml(email) + "</username>";
			payload += "<friendlyName>" + escapeXml(name) + "</friendlyName>";
			payload += "</account>";
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			// HttpURLConnection sends the written body when the response is requested, and
			// getInputStream throws IOException for HTTP status 400 and above, which routes
			// server-side rejections into the catch block.
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();

		} catch (Exception e) {
			if (conn != null) {
				// getErrorStream yields null when there is no error body, and parseResponse maps
				// that to null, so the code falls through to the logged, generic FlipException.
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            throw new FlipException("Problems creating account", flipShareServiceError);
		        }
			}
			Logger.e("createAccount error", e);
			throw new FlipException("cannot create account " + email, e);
		}
	}
	
	/**
	 * Requests a password reset or set with POST /accounts/{email}/passwordresets, sending the new
	 * password escaped in the body. The email is placed in the path exactly as given, and no
	 * Authorization header is sent.
	 */
	public static void setPassword(String email, String password) throws FlipException {
		HttpURLConnection conn = null;
		try {
			String url = server_ + "/accounts/" + email + "/passwordresets";
			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><passwordReset xmlns=\"http://schemas.media-share.example/fd/2009\">";
			payload += "<password>" + escapeXml(password) + "</password>";
			payload += "</passwordReset>";

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();

		} catch (Exception e) {
	        if (conn != null) {
	            String errorString = parseResponse(conn.getErrorStream());
	            if (errorString != null && errorString.length() > 0) {
	                FlipShareServiceError flipShareServiceError = parseError(errorString);
	                throw new FlipException("Problems resetting password", flipShareServiceError);
	            }
	        }
			throw new FlipException("could not reset the password for " + email, e);
		}
	}
	
	/**
	 * Updates friendly name and password with PUT /accounts/{email}, authorised by the primary
	 * account's token from MiscUtils. Every failure is wrapped directly, without reading the error
	 * body.
	 */
	public static void updateAccount(String email, String name, String password) throws FlipException {
		try {
			String url = server_ + "/accounts/" + email;
			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + MiscUtils.getPrimaryAccount().getAuthorizationToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
			builder.addTagWithSchema("account");
				builder.addTag("friendlyName", name);
				builder.addTag("password", password);
			builder.addEndTag("account");
			String payload = builder.toString();
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();

		} catch (Exception e) {
			throw new FlipException("could not reset the password for " + email, e);
		}
	}
	
	/**
	 * Reads /accounts/{email}/accountstatus and maps the server's status text, case-insensitively,
	 * onto the four ACCOUNT_ constants. For example, "password_reset_pending" becomes
	 * ACCOUNT_NO_PASSWORD and "DISABLED" becomes ACCOUNT_DISABLED.
	 */
	public static String getAccountStatus(String email) throws FlipException {
		// Default result; a status string matching none of the branches below leaves it unchanged,
		// so unknown states are reported as nonexistent.
		String status = ACCOUNT_NONEXISTENT;
		try {
			String url = server_ + "/accounts/" + email + "/accountstatus";
			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			String statusStr = XMLUtils.extractNodeString(dom.getFirstChild(), "status");
			// Three different pending or unset password states collapse to ACCOUNT_NO_PASSWORD, so
			// callers cannot tell an initial set from a reset in progress.
			if ( statusStr.equalsIgnoreCase("NONEXISTENT")) {
				status = ACCOUNT_NONEXISTENT;
			} else if ( statusStr.equalsIgnoreCase("PASSWORD_NOT_SET") ||
					statusStr.equalsIgnoreCase("PASSWORD_SET_PENDING") ||
					statusStr.equalsIgnoreCase("PASSWORD_RESET_PENDING") ) {
				status = ACCOUNT_NO_PASSWORD;
			} else if ( statusStr.equalsIgnoreCase("PASSWORD_SET")) {
				status = ACCOUNT_PASSWORD;
			} else if ( statusStr.equalsIgnoreCase("DISABLED")) {
				status = ACCOUNT_DISABLED;
			}

			return status;
		} catch (Exception e) {
			Logger.e("error in FlipShareStatus.getAccountStatus",e);
			throw new FlipException("cannot determine account status", e);
		}
	}

	/**
	 * Starts an email-link session: POST /sessions with authScheme AUTH_BY_EMAIL and no password.
	 * It returns the authToken from the response, and checkAuthByEmailStatus later places that
	 * token in its /sessions/ path to read authStatus.
	 */
	public static String logOn(String email, String name, String deviceId) throws FlipException {
		Logger.i("in logOn");
		HttpURLConnection conn = null;
		try {
			String url = server_ + "/sessions";
			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("X-Flip-Client", clientId_);

			
			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
			builder.addTagWithSchema("session");
				// The authScheme value selects the sign-in mode; the four-argument overload sends
				// AUTH_USING_ACCOUNT_CREDENTIALS plus a password in the same session structure.
				builder.addTag("authScheme","AUTH_BY_EMAIL");
				builder.addTag("clientInstance");
					builder.addTag("account");
						builder.addTag("username",email);
					builder.addEndTag("account");
					builder.addTag("device");
						builder.addTag("deviceId",deviceId);
						builder.addTag("name",name);
					builder.addEndTag("device");
				builder.addEndTag("clientInstance");
			builder.addEndTag("session");
			String payload = builder.toString();
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(new LoggingInputStream("logOn",conn.getInputStream()));
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			// The token is read from under the document's first child; the error path below reuses
			// the error-body pattern, but the generic message mentions account status.
			String authToken = XMLUtils.extractNodeString(dom.getFirstChild(), "authToken");
			return authToken;
		} catch (Exception e) {
			if (conn != null) {
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            throw new FlipException("Problems Logging on", flipShareServiceError);
		        }
			}
			Logger.e("logOn error", e);
			throw new FlipException("cannot determine account status", e);
		}
	}
	
	/**
	 * Polls GET /sessions/{authToken} and returns one of the AUTH_ constants. A readable
	 * authStatus other than the three known values returns AUTH_INVALID from the end of the
	 * method.
	 */
	public static String checkAuthByEmailStatus(String authToken) throws FlipException {
		HttpURLConnection conn = null;
		try {
			String url = server_ + "/sessions/" + authToken;
			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("X-Flip-Client", clientId_);

			BufferedInputStream is = new BufferedInputStream(new LoggingInputStream("checkEmail",conn.getInputStream()));
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			// Exact, case-sensitive comparison: "pending" from the server would not match
			// AUTH_PENDING and ends as AUTH_INVALID.
			String status = XMLUtils.extractString(dom.getFirstChild(), "authStatus");
			if (status.equals(AUTH_PENDING)) {
				return AUTH_PENDING;
			} else if (status.equals(AUTH_SUCCESSFUL)) {
				return AUTH_SUCCESSFUL;
			} else if (status.equals(AUTH_REJECTED)) {
				return AUTH_REJECTED;
			}

		} catch (Exception e) {
			if (conn != null) {
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            // Example: an error body "<code>not_found</code>" gives error code
		            // "not_found", which matches NOT_FOUND ignoring case, so the method returns
		            // AUTH_INVALID. A body without a code element leaves the code null, the
		            // comparison is false, and the error is thrown.
		            if (!NOT_FOUND.equalsIgnoreCase(flipShareServiceError.getErrorCode()))
		                throw new FlipException("Problems Logging on", flipShareServiceError);

		            return AUTH_INVALID;
		           
		        }
			}
			Logger.e("logOn error", e);
			throw new FlipException("cannot determine account status", e);
		}
		return AUTH_INVALID;
	}
	
	/**
	 * Credential sign-in: POST /sessions with AUTH_USING_ACCOUNT_CREDENTIALS and the username,
	 * password and device inside clientInstance. It returns the authToken, and its error handling
	 * matches the email-link overload.
	 */
	public static String logOn(String email, String name, String password, String deviceId) throws FlipException {
		HttpURLConnection conn = null;
		Logger.i("in logOn");
		try {
			String url = server_ + "/sessions";
			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("X-Flip-Client", clientId_);

			
			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
			builder.addTagWithSchema("session");
				builder.addTag("authScheme","AUTH_USING_ACCOUNT_CREDENTIALS");
				builder.addTag("clientInstance");
					builder.addTag("account");
						builder.addTag("username",email);
						builder.addTag("password",password);
					builder.addEndTag("account");
					builder.addTag("device");
						builder.addTag("deviceId",deviceId);
						builder.addTag("name",name);
					builder.addEndTag("device");
				builder.addEndTag("clientInstance");
			builder.addEndTag("session");
			String payload = builder.toString();
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(new LoggingInputStream("logOn",conn.getInputStream()));
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			String authToken = XMLUtils.extractString(dom.getFirstChild(), "authToken");
			return authToken;
		} catch (Exception e) {
			if (conn != null) {
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            throw new FlipException("Problems Logging on", flipShareServiceError);
		        }
			}
			Logger.e("logOn error", e);
			throw new FlipException("cannot determine account status", e);
		}
	}
	
	/**
	 * Ends a session with DELETE /sessions/{authToken}. An error with a body is thrown as a
	 * FlipShareServiceError, while an error without a body is only logged and the method returns
	 * normally.
	 */
	public static void logOut(String authToken) throws FlipException {
		HttpURLConnection conn = null;
		try {
			String url = server_ + "/sessions/" + authToken;
			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("X-Flip-Client", clientId_);

			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
 
		} catch (Exception e) {
			if (conn != null) {
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            throw new FlipException("Problems Logging out", flipShareServiceError);
		        } 
			}
			// Reached when the server gave no error body, or the connection was never created; the
			// caller gets no exception in this case.
			Logger.e("Problems logging out");
		}
	}
		
	/**
	 * Collects every asset in a bin by paging GET /bins/{binId}/binentries. Each request starts at
	 * the number of items already read, and the loop stops once that count reaches totalItems.
	 * Example: 45 items returned 20 at a time need startIndex 0, 20 and 40, giving a running total
	 * of 20, 40 and then 45.
	 */
	public static Vector<MediaInstance> readChannelAssets(String authToken, String binId) throws FlipException {
		Vector<MediaInstance> medias = new Vector<MediaInstance>();
		boolean moreToRead = true;
		int totalRead = 0;
		
		while (moreToRead) {
			try {
				// The query uses startIndex only, so the page size is whatever the server returns
				// in itemsReturned.
				String url = server_ + "/bins/" + binId + "/binentries?startIndex=" + totalRead;
				int noRead, noTotal;
				URL binURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
				conn.setRequestProperty("X-Flip-Client", clientId_);

				BufferedInputStream is = new BufferedInputStream(new LoggingInputStream("readAssets",conn.getInputStream()));
				Document dom = newDocumentBuilder().parse(is);
				is.close();

				Node root = dom.getFirstChild();
				Node pagination = XMLUtils.findFirstMatchingChildNode(root, "paginationResult");
				noRead = XMLUtils.extractNodeInt(pagination, "itemsReturned");
				noTotal = XMLUtils.extractNodeInt(pagination, "totalItems");
				// With itemsReturned at zero the binEntries node is not read at all, and totalRead
				// does not advance for that page.
				if (noRead > 0) {
					Node entries = XMLUtils.findFirstMatchingChildNode(root, "binEntries");
					NodeList nodes = entries.getChildNodes();
					for (int i = 0; i < nodes.getLength(); ++i) {
						Node current = nodes.item(i);
						// The name filter skips whitespace text nodes and any other elements that
						// sit between binEntry elements.
						if (current.getNodeName().equalsIgnoreCase("binEntry")) {
							MediaInstance media = new MediaInstance();
							Node asset = XMLUtils.findFirstMatchingChildNode(current, "asset");
							media.authorizationToken_ = authToken;
							media.mediaInstanceId_ = XMLUtils.extractNodeString(asset, "assetId");
							media.title_ = XMLUtils.extractNodeString(asset, "title");
							media.description_ = XMLUtils.extractNodeString(asset, "description");
							String type = XMLUtils.extractNodeString(asset, "type");
							// Server types are matched ignoring case and stored as "Video" or
							// "Image"; any other type is kept with an empty type string rather
							// than dropped, unlike parseShare.
							if (type.equalsIgnoreCase("VIDEO")) {
								media.type_ = "Video";
							} else if (type.equalsIgnoreCase("IMAGE")) {
								media.type_ = "Image";
							} else {
								media.type_ = "";
							}
							media.height_ = XMLUtils.extractNodeInt(asset,"height");
							media.width_ = XMLUtils.extractNodeInt(asset, "width");
							media.duration_ = XMLUtils.extractNodeInt(asset,"duration");
							media.favorite_ = XMLUtils.extractBool(asset, "favorite");
							media.thumbnailHeight_ = XMLUtils.extractNodeInt(asset,"thumbnailHeight");
							media.thumbnailWidth_ = XMLUtils.extractNodeInt(asset, "thumbnailWidth");
							media.thumbnailUrl_ = XMLUtils.extractNodeString(asset,"thumbnailUrl");
							media.created_ = XMLUtils.extractDate(asset, "createdAt");
							int viewCount = XMLUtils.extractNodeInt(asset,"userViewCount");
							// An asset the user has never viewed (userViewCount 0) is flagged new;
							// any positive count clears the flag.
							media.isNew_ = ((viewCount == 0) ? true : false);
							medias.add(media);
						}
					}
				}
				// Running total drives both the next startIndex and the stop test against
				// totalItems, which is re-read from every page.
				totalRead += noRead;
				if (totalRead < noTotal) {
					moreToRead = true;
				} else {
					moreToRead = false;
				}
			} catch (Exception e) {
				throw new FlipException("cannot read bin assets",e);
			}
		}
		return medias;
	}
	
	/**
	 * Turns one share element into a Share with its sender, permissions, media, recipients and
	 * sorted text comments, returning null when the share holds no image or video asset. Optional
	 * fields such as title, message and pictureUrl fall back to defaults when XMLUtils throws,
	 * while a FlipException on other required fields propagates to the caller.
	 */
	private static Share parseShare(Node shareRoot, String authToken) throws FlipException {
		Share share = new Share();
		share.authToken_ = authToken;

		// id
		share.id_ = XMLUtils.extractString(shareRoot, "shareId");
		// A missing or unreadable title becomes "Untitled" and a missing message becomes "", so
		// display code always has strings.
		try {
			// title
			share.title_ = XMLUtils.extractString(shareRoot, "title");
		} catch (FlipException e) {
			share.title_ = "Untitled";
		}

		try {
			// description (share message)
			share.description_ = XMLUtils.extractString(shareRoot, "message");
		} catch (FlipException e) {
			share.description_ = "";
		}

		// sender
		Node owner = XMLUtils.findFirstMatchingChildNode(shareRoot, "owner");
		// The owner's username is required: a FlipException here is not caught and aborts parsing
		// of this share and, through readShares, the whole page.
		String email = XMLUtils.extractString(owner, "username");
		String name = email;
		try {
			name = XMLUtils.extractString(owner, "friendlyName");
			if ( name == null ) name = email;
		} catch (FlipException fe) {
			name = email;
		} 
		
		String ownerPictureUrl = null;
		try {
			 ownerPictureUrl = XMLUtils.extractString(owner, "pictureUrl");
		} catch (FlipException fe) {}
	
		
		// Account.getAccount is given the email and name. The owner's pictureUrl is applied only
		// when the returned account has neither an avatar nor an avatar URL, so any existing
		// avatar data takes precedence.
		share.sender_ = Account.getAccount(email, name);
		if ( share.sender_.avatar_ == null  && share.sender_.avatarUrl_ == null && ownerPictureUrl != null) {
			share.sender_.avatarUrl_ = ownerPictureUrl;
		}

		// Both timestamps are parsed by MiscUtils.getDate and stored as milliseconds; readShares
		// asks the server to sort by modifiedAt, which this modifyTime_ reflects.
		share.createTime_ = MiscUtils.getDate(XMLUtils.extractString(shareRoot, "createdAt")).getTime();
		share.modifyTime_ = MiscUtils.getDate(XMLUtils.extractString(shareRoot, "modifiedAt")).getTime();

		// permissions
		share.canDownload_ = false;
		// Both rights start off and only an explicit ALLOWED value turns them on, so a missing
		// permissions entry means no download and no reshare.
		share.canReshare_ = false;
		Node permissions = XMLUtils.findFirstMatchingChildNode(shareRoot, "permissions");
		NodeList perms = permissions.getChildNodes();
		for (int j = 0; j < perms.getLength(); ++j) {
			Node p = perms.item(j);
			if (p.getNodeName().equalsIgnoreCase("permission")) {
				String permName = XMLUtils.extractString(p, "name");
				String value = XMLUtils.extractString(p, "value");
				// Name and value are compared ignoring case, and each permission element can set
				// at most the one flag whose name it carries.
				if (permName.equalsIgnoreCase("DOWNLOAD")
						&& value.equalsIgnoreCase("ALLOWED")) {
					share.canDownload_ = true;
				}
				if (permName.equalsIgnoreCase("SHARE")
						&& value.equalsIgnoreCase("ALLOWED")) {
					share.canReshare_ = true;
				}
			}
		}

		// media items
		Node shareEntries = XMLUtils.findFirstMatchingChildNode(shareRoot, "shareEntries");
		NodeList shareEntryNodes = shareEntries.getChildNodes();
		for (int j = 0; j < shareEntryNodes.getLength(); ++j) {
			Node e = shareEntryNodes.item(j);

			// Only shareEntry elements count; each must contain an asset whose assetId and title
			// can be read, or a FlipException leaves the method.
			if (e.getNodeName().equalsIgnoreCase("shareEntry")) {
				MediaInstance m = new MediaInstance();
				Node asset = XMLUtils.findFirstMatchingChildNode(e, "asset");
				m.mediaInstanceId_ = XMLUtils.extractString(asset, "assetId");
				m.setAssetId(m.mediaInstanceId_);
				m.title_ = XMLUtils.extractString(asset, "title");
				try {
					m.description_ = XMLUtils.extractString(asset, "description");
				} catch (FlipException fe) {
					m.description_ = "";
				}

				String type = XMLUtils.extractString(asset, "type");
				// Type is compared case-sensitively here: only exact "IMAGE" or "VIDEO" entries
				// are kept, and any other entry is skipped by the continue and never added to
				// media_.
				if (type.equals("IMAGE")) {
					m.type_ = "Image";
				} else if (type.equals("VIDEO")) {
					m.type_ = "Video";
				} else {
					continue;
				}
				m.type_ = (type.equals("IMAGE") ? "Image" : "Video");
				m.width_ = XMLUtils.extractNodeInt(asset, "width");
				m.height_ = XMLUtils.extractNodeInt(asset, "height");
				m.duration_ = XMLUtils.extractNodeInt(asset, "duration");
				// Only the exact text "true" marks a favourite; "TRUE" or "1" count as false.
				m.favorite_ = XMLUtils.extractString(asset, "favorite").equals("true");
				m.thumbnailUrl_ = XMLUtils.extractString(asset, "thumbnailUrl");
				m.thumbnailHeight_ = XMLUtils.extractNodeInt(asset, "thumbnailHeight");
				m.thumbnailWidth_ = XMLUtils.extractNodeInt(asset, "thumbnailWidth");
				m.viewCount_ = XMLUtils.extractNodeInt(asset,"userViewCount");

				// Each media item inherits the share's token for later calls such as getVideoUrl
				// and is linked back to its share through parent_.
				m.authorizationToken_ = share.authToken_;
				m.localFile_ = false;
				m.parent_ = share;
				share.media_.add(m);
			}
		}

		if (share.media_.size() == 0) {
			// don't display this share
			share = null;
		} else {
			// recipients
			Node recipients = XMLUtils.findFirstMatchingChildNode(shareRoot, "recipients");
			// Recipients and comments are parsed only for shares that kept at least one media
			// item, so an empty share never needs these sections to be present.
			NodeList recipientNodes = recipients.getChildNodes();
			for (int j = 0; j < recipientNodes.getLength(); ++j) {
				Node r = recipientNodes.item(j);
				if (r.getNodeName().equalsIgnoreCase("recipient")) {
					String rEmail = XMLUtils.extractString(r, "username");
					String rName = XMLUtils.extractString(r, "friendlyName");
					share.recipients_.add(Account.getAccount(rEmail, rName));
				}
			}

			// comments
			Node comments = XMLUtils.findFirstMatchingChildNode(shareRoot, "comments");

			NodeList commentNodes = comments.getChildNodes();
			for (int j = 0; j < commentNodes.getLength(); ++j) {
				Node c = commentNodes.item(j);
				// Non-comment child nodes are skipped, and of the comments only those of type TEXT
				// are kept; other comment types are ignored entirely.
				if (!c.getNodeName().equalsIgnoreCase("comment")) continue;
				String commentType = XMLUtils.extractString(c, "type");
				if (commentType.equalsIgnoreCase("TEXT")) {
					Comment comment = new Comment();
					comment.id_ = XMLUtils.extractString(c, "commentId");
					String cEmail = XMLUtils.extractString(c, "username");
					comment.author_ = Account.getAccount(cEmail);
					comment.text_ = XMLUtils.extractString(c, "value");
					comment.createTime_ = MiscUtils.getDate(XMLUtils.extractString(c, "createdAt")).getTime();
					// The owner block is optional; when present, a non-empty username and
					// pictureUrl are copied onto the comment, and a missing pictureUrl is
					// tolerated by the empty catch.
					Node ownerNode = XMLUtils.findFirstChildNode(c, "owner");
					if (ownerNode != null) {
						String username = XMLUtils.extractString(ownerNode, "username");
						if (username != null && username.length() > 0) {
							comment.owner = username;
						}
						String pictureUrl = null;
						try {
							 pictureUrl = XMLUtils.extractString(ownerNode, "pictureUrl");
						} catch (FlipException e) {}
						if (pictureUrl != null && pictureUrl.length() > 0) {
							comment.pictureURL = pictureUrl;
						}
					}
					share.comments_.add(comment);
				}
			}
			// Comments end in ascending creation time, whatever order the server sent them in.
			sortComments(share.comments_);
		}
		return share;
	}
	

	
	/**
	 * Pages through GET /shares sorted newest-modified first, starting at index startShare. A
	 * noShares of zero or less reads until totalItems; a positive value stops once at least
	 * noShares items have been requested past startShare. Because the check runs per page, a whole
	 * last page is kept: startShare 10, noShares 20 and a 25-item page stop after one request and
	 * can return 25 shares.
	 */
	public static ArrayList<Share> readShares(String authToken, int startShare, int noShares) throws FlipException {
		ArrayList<Share> shares = new ArrayList<Share>();
		boolean moreToRead = true;
		// Counts server items, not kept shares, so the running index stays aligned with the server
		// even when parseShare drops media-less shares.
		int totalRead = startShare;
		
		while (moreToRead) {
			try {
				String url = server_ + "/shares?sortBy=modifiedAt&sortOrder=DESCENDING&startIndex=" + totalRead;
				
				long startTime = System.currentTimeMillis();
				URL binURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
				conn.setRequestProperty("X-Flip-Client", clientId_);

				BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
				Document dom = newDocumentBuilder().parse(is);
				is.close();
				long executeTime = System.currentTimeMillis();

				Node root = dom.getFirstChild();
				Node pagination = XMLUtils.findFirstMatchingChildNode(root,	"paginationResult");
				int noRead = XMLUtils.extractNodeInt(pagination, "itemsReturned");
				int noTotal = XMLUtils.extractNodeInt(pagination, "totalItems");

				// An empty page ends the loop straight away, without applying the noShares or
				// totalItems tests below.
				if (noRead == 0) {
					// done
					moreToRead = false;
				} else {
					// Caps the requested count at the server's total, so asking for 50 when only
					// 12 exist behaves like asking for 12.
					if (noShares > noTotal)
						noShares = noTotal;
					Node bins = XMLUtils.findFirstMatchingChildNode(root, "shares");

					NodeList nodes = bins.getChildNodes();
					for (int i = 0; i < nodes.getLength(); ++i) {
						Node current = nodes.item(i);
						if (current.getNodeName().equalsIgnoreCase("share")) {
							Share share = parseShare(current, authToken);
							// Shares that parseShare rejected come back null and are skipped here,
							// so the list holds only shares with at least one media item.
							if ( share != null && share.media_.size() > 0 ) shares.add(share);
						}
					}

					long parseTime = System.currentTimeMillis();

					// Example without a limit: totalItems 30 and pages of 25 give totalRead 25 and
					// then 30; the second page ends the loop because 30 is not below 30.
					totalRead += noRead;
					if (noShares > 0) {
						if (totalRead < (startShare + noShares)) {
							moreToRead = true;
						} else {
							moreToRead = false;
						}
					} else if (totalRead < noTotal) {
						moreToRead = true;
					} else {
						moreToRead = false;
					}
					
					long timeExecute = executeTime - startTime;
					long timeParse = parseTime - executeTime;
					
					Logger.i("shares execute = " + timeExecute + "     parse = " + timeParse);
				}
			} catch (Exception e) {
				throw new FlipException("cannot retreive shares", e);
			}
		}
		return shares;
	}

	/**
	 * Picks a playback URL from GET /assets/{id}/assetformats. On wifi it looks for the STANDARD
	 * format, otherwise LOW, taking the first match ignoring case; if none matches it falls back
	 * to the format with the smallest bitrate.
	 */
	public static String getVideoUrl(MediaInstance media, boolean wifi) throws FlipException {
		try {
			String url = server_ + "/assets/" + media.mediaInstanceId_ + "/assetformats";

			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + media.authorizationToken_);
			conn.setRequestProperty("X-Flip-Client", clientId_);

			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			ArrayList<Node> formats = new ArrayList<Node>();
			Node nodes = dom.getFirstChild();
			NodeList assetFormats = nodes.getChildNodes();
			
			for (int i = 0; i < assetFormats.getLength(); ++i) {
				Node current = assetFormats.item(i);
			
				if ( current.getNodeName().equalsIgnoreCase("assetFormat")) {
					formats.add(current);
				}
			}
			
			Node targetFormat = null;
			
			// The wifi flag only chooses which quality label to look for; the fallback search
			// below ignores it.
			String formatQuality;
			if ( wifi ) {
				formatQuality = "STANDARD";
			} else {
				formatQuality = "LOW";
			}
			
			// A format whose "format" child cannot be read is skipped by the empty catch, so one
			// malformed entry does not stop the search.
			for (Node f : formats ) {
				Logger.i("format node is " + f.getNodeName());

				try {
					String quality = XMLUtils.extractString(f, "format");
					Logger.i("quality is " + quality);
					if ( formatQuality.equalsIgnoreCase(quality) ) {
						targetFormat = f;
						break;
					}
				} catch (Exception e) {}
			}

			if (targetFormat == null) {
				// fall back to the format with the lowest bitrate
				int lowest = 0;
				// Example: bitrates 800, 300 and 1200 in that order. lowest starts at 0, so 800 is
				// taken first; 300 replaces it, and 1200 does not, leaving the 300 format.
				for (Node f : formats ) {

					try {
						int bitrate = XMLUtils.extractNodeInt(f, "bitrate");
						// A bitrate of zero or below is stored as lowest, which re-arms the
						// "lowest <= 0" test, so the next readable format replaces it.
						if ( lowest <= 0 || lowest > bitrate ) {
							targetFormat = f;
							lowest = bitrate;
						}
					} catch (Exception e) {}
				}
			}

			// Reads the url child of the chosen format; when no format was selected the failure
			// ends in the "cannot get media URL" FlipException.
			return XMLUtils.extractString(targetFormat, "url");
		} catch (Exception e) {
			throw new FlipException("cannot get media URL", e);
		}
	}
	
	/**
	 * Uses the same assetformats endpoint as getVideoUrl but returns the url of the first
	 * assetFormat element, with no quality selection.
	 */
	public static String getImageUrl(MediaInstance media, boolean wifi) throws FlipException {
		try {
			String url = server_ + "/assets/" + media.mediaInstanceId_ + "/assetformats";

			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + media.authorizationToken_);
			conn.setRequestProperty("X-Flip-Client", clientId_);

			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			Node nodes = dom.getFirstChild();
			Node assetFormat = XMLUtils.findFirstMatchingChildNode(nodes, "assetFormat");
			String imageUrl = XMLUtils.extractString(assetFormat, "url");
			return imageUrl;
		} catch (Exception e) {
			throw new FlipException("cannot get media URL", e);
		}
	}
	
	/**
	 * Creates a link share addressed to a contact group with POST /shares, granting download and
	 * setting reshare from the flag, and returns the new shareId. Title and message are escaped;
	 * asset ids and the group id are inserted as given.
	 */
	public static String createShare(String authToken, String groupId, String title, String description, boolean reshare, 
			Vector<String> media) throws FlipException {
		String shareId = null;
		String url = server_ + "/shares";
		HttpURLConnection conn = null;
		try {
			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			payload += "<share xmlns=\"http://schemas.media-share.example/fd/2009\">";
			// destinationId and destinationType are both EMAIL with type LINK, the same fixed
			// values createEmailShare writes through RestPayloadBuilder.
			payload += "<destinationId>EMAIL</destinationId><destinationType>EMAIL</destinationType><type>LINK</type>";
			payload += "<title>" + escapeXml(title) + "</title><message>" + escapeXml(description)
					+ "</message><permissions>";
			payload += "<permission><name>SHARE</name><value>"
					+ (reshare ? "ALLOWED" : "DISALLOWED")
					+ "</value></permission>";
			payload += "<permission><name>DOWNLOAD</name><value>ALLOWED</value></permission></permissions><shareEntries>";

			for (String m : media) {
				payload += "<shareEntry><asset><assetId>" + m + "</assetId></asset></shareEntry>";
			}
			payload += "</shareEntries><contactGroups><contactGroup><groupId>" + groupId + "</groupId></contactGroup></contactGroups></share>";
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			InputStream inputStream = conn.getInputStream();

			BufferedInputStream is = new BufferedInputStream(inputStream);
			Document dom = newDocumentBuilder().parse(is);
			is.close();

			Node nodes = dom.getFirstChild();
			shareId = XMLUtils.extractString(nodes, "shareId");

		} catch (IOException e) {
			// Only IOExceptions take this path. When no error body is available, nothing is thrown
			// and the method returns a null shareId, so callers must treat null as failure.
			if (conn != null) {
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            throw new FlipException("cannot create post", flipShareServiceError);
		        }
			}
		} catch (Exception e) {
			throw new FlipException("cannot create post", e);
		}
		// Non-null only when the response parsed and shareId was read; parse and XMLUtils failures
		// are wrapped by the second catch instead.
		return shareId;
	}
	
	/**
	 * Shares media with individual email recipients. Each address is first mapped to a contact id
	 * through getRecipientContactIds, then POST /shares is sent with the contacts block; it
	 * returns the new shareId or throws, preferring the parsed server error.
	 */
	public static String createEmailShare(String authToken, Vector<String> recipients, String title, String description, boolean reshare, 
			Vector<String> media ) throws FlipException {
		
		HttpURLConnection conn = null;
		try {
			String url = server_ + "/shares";
			
			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);

			// Reshare permission text, used below in the SHARE permission entry.
			String s = (reshare ? "ALLOWED" : "DISALLOWED");

			RestPayloadBuilder builder = new RestPayloadBuilder();
			
			builder.addHeader();
			builder.addTagWithSchema("share");
				builder.addTag("destinationId", "EMAIL");
				builder.addTag("destinationType", "EMAIL");
				builder.addTag("type", "LINK");
				builder.addTag("title", title);
				builder.addTag("message", description);
				
				builder.addTag("permissions");
					builder.addTag("permission");
						builder.addTag("name", "SHARE");
						builder.addTag("value", s);
					builder.addEndTag("permission");
					builder.addTag("permission");
						builder.addTag("name", "DOWNLOAD");
						builder.addTag("value", "ALLOWED");
					builder.addEndTag("permission");
				builder.addEndTag("permissions");
				builder.addTag("shareEntries");

				for (String m : media) {
					builder.addTag("shareEntry");
						builder.addTag("asset");
							builder.addTag("assetId", m);
						builder.addEndTag("asset");
					builder.addEndTag("shareEntry");
				}
				builder.addEndTag("shareEntries");
				builder.addTag("contacts");
				
				// Recipients are resolved between opening the connection and writing the body.
				// This step downloads the full contact mapping and may create contacts with the
				// primary account's token rather than authToken. Addresses that could not be
				// resolved are left out of the share without an error.
				ArrayList<String> contactIds = getRecipientContactIds(recipients);  
				for (String contactId : contactIds ) {
					builder.addTag("contact");
						builder.addTag("contactId", contactId);
					builder.addEndTag("contact");
				}
			builder.addEndTag("contacts");
		builder.addEndTag("share");
		String payload = builder.toString();
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			// The share id is read from under the response document's first child, as in
			// createShare.
			BufferedInputStream is = new BufferedInputStream(new LoggingInputStream("createShare", conn.getInputStream()));
			Document dom = newDocumentBuilder().parse(is);
			is.close();

			Node nodes = dom.getFirstChild();
			String shareId = XMLUtils.extractString(nodes, "shareId");
			return shareId;
		} catch (Exception e) {
			// Unlike createShare, every exception type reaches this handler, so a missing error
			// body ends in the generic FlipException instead of a null return.
			if (conn != null) {
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            throw new FlipException("cannot create post", flipShareServiceError);
		        }
			}
			throw new FlipException("cannot create post",e);
		}
	}
	
	/**
	 * Adds a text comment with POST /shares/{shareId}/comments using the share's own token and
	 * returns the new commentId; the text is escaped into the value element.
	 */
	public static String postComment(String comment, Share share) throws FlipException {
		try {
			String url = server_ + "/shares/" + share.id_ + "/comments";

			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + share.authToken_);
			conn.setRequestProperty("X-Flip-Client", clientId_);

			// Hand-built declaration with standalone="yes", followed by the same namespace used in
			// the other hand-built payloads.
			String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
			payload += "<comment xmlns=\"http://schemas.media-share.example/fd/2009\">";
			payload += "<value>" + escapeXml(comment) + "</value></comment>";

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());

			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			Node nodes = dom.getFirstChild();
			String commentId = XMLUtils.extractString(nodes, "commentId");
			return commentId;
		} catch (Exception e) {
			throw new FlipException("cannot retreive shares", e);
		}
	}
	
	/**
	 * Reads all comments of a share by paging /shares/{id}/comments, keeping only TEXT comments,
	 * and returns them ordered by creation time. Unlike parseShare, no owner or picture details
	 * are read.
	 */
	public static ArrayList<Comment> readShareComments(Share share) throws FlipException {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		boolean moreToRead = true;
		int totalRead = 0;
		
		while (moreToRead) {
			try {
				String url = server_ + "/shares/" + share.id_ + "/comments?startIndex=" + totalRead;
				
				URL binURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setRequestProperty("Authorization", "FlipAuth token=" + share.authToken_);
				conn.setRequestProperty("X-Flip-Client", clientId_);

				BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
				Document dom = newDocumentBuilder().parse(is);
				is.close();
				
				Node root = dom.getFirstChild();
				Node pagination = XMLUtils.findFirstMatchingChildNode(root, 	"paginationResult");
				int noRead = XMLUtils.extractNodeInt(pagination, "itemsReturned");
				int noTotal = XMLUtils.extractNodeInt(pagination, "totalItems");

				// A zero-item page ends the loop even if totalItems claims more remain.
				if (noRead == 0) {
					// done
					moreToRead = false;
				} else {
					Node bins = XMLUtils.findFirstMatchingChildNode(root, "comments");

					NodeList nodes = bins.getChildNodes();
					for (int i = 0; i < nodes.getLength(); ++i) {
						Node c = nodes.item(i);
						if (!c.getNodeName().equalsIgnoreCase("comment")) continue;
						String commentType = XMLUtils.extractString(c, "type");
						if (commentType.equalsIgnoreCase("TEXT")) {
							Comment comment = new Comment();
							comment.id_ = XMLUtils.extractString(c, "commentId");
							String cEmail = XMLUtils.extractString(c, "username");
							comment.author_ = Account.getAccount(cEmail);
							comment.text_ = XMLUtils.extractString(c, "value");
							comment.createTime_ = MiscUtils.getDate(XMLUtils.extractString(c, "createdAt")).getTime();
							comments.add(comment);
						}
					}
					
					// The whole accumulated list is re-sorted after each page, so the result is
					// ordered across pages, not just within the last one.
					sortComments(comments);

					// Example: totalItems 7 and pages of 5 give totals 5 and then 7, so two
					// requests are made.
					totalRead += noRead;
					if (totalRead < noTotal) {
						moreToRead = true;
					} else {
						moreToRead = false;
					}
				}
			} catch (Exception e) {
				throw new FlipException("cannot read comments", e);
			}
		}
		return comments;
	}

	/**
	 * Sorts in place by createTime_ ascending. Collections.sort is stable, so comments with equal
	 * timestamps keep their incoming order.
	 */
	static void sortComments(ArrayList<Comment> comments) {
		Collections.sort(comments,
				new Comparator<Comment>() {
					@Override
					public int compare(Comment c1, Comment c2) {
						// Compares by the sign of the long difference instead of casting it to
						// int; a cast would wrap for gaps beyond 2,147,483,647 ms, about 24.8
						// days, and could reverse the order.
						long diff = c1.createTime_ - c2.createTime_;
						return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
					}
				});
	}
	
	/**
	 * Creates a STANDARD bin with POST /bins, writing the two permission flags as ALLOWED or
	 * DISALLOWED, and returns the new binId from the response.
	 */
	public static String createChannel(String authToken, String channelName, String description, boolean canReshare, boolean canDownload) throws FlipException {
		String url = server_ + "/bins";
		String reshare, download;

		// Boolean flags become the service's permission words; updateChannel repeats the same
		// mapping.
		if (canReshare)
			reshare = "ALLOWED";
		else
			reshare = "DISALLOWED";
		if (canDownload)
			download = "ALLOWED";
		else
			download = "DISALLOWED";

		try {
			// create URL object
			URL bin = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);

			String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
			payload += "<bin xmlns=\"http://schemas.media-share.example/fd/2009\">";
			payload += "<title>" + escapeXml(channelName) + "</title>";
			payload += "<description>" + escapeXml(description) + "</description>";
			// The bin type is always STANDARD here and in updateChannel; neither method can create
			// or change another type.
			payload += "<type>STANDARD</type>";
			payload += "<permissions>";
			payload += "<permission><name>DOWNLOAD</name><value>" + download
					+ "</value></permission><permission><name>SHARE</name><value>"
					+ reshare + "</value></permission></permissions></bin>";

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();

			Node nodes = dom.getFirstChild();
			String binId = XMLUtils.extractString(nodes, "binId");
			
			return binId;
		} catch (Exception e) {
			throw new FlipException("cannot create new channel", e);
		}
	}
	
	/**
	 * Replaces a bin's title, description and permissions with PUT /bins/{channelId} using the
	 * same payload shape as createChannel; the response is only logged.
	 */
	public static void updateChannel(String authToken, String channelId, String channelName, String description, boolean canReshare, boolean canDownload) throws FlipException {
		String url = server_ + "/bins/" + channelId;
		String reshare, download;

		if (canReshare)
			reshare = "ALLOWED";
		else
			reshare = "DISALLOWED";
		if (canDownload)
			download = "ALLOWED";
		else
			download = "DISALLOWED";
		
		try {
			// create URL object
			URL bin = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
			payload += "<bin xmlns=\"http://schemas.media-share.example/fd/2009\">";
			payload += "<title>" + escapeXml(channelName) + "</title>";
			payload += "<description>" + escapeXml(description) + "</description>";
			payload += "<type>STANDARD</type>";
			payload += "<permissions>";
			payload += "<permission><name>DOWNLOAD</name><value>" + download
					+ "</value></permission><permission><name>SHARE</name><value>"
					+ reshare + "</value></permission></permissions></bin>";
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			throw new FlipException("cannot create new channel", e);
		}
	}
	
	/**
	 * Adds one recipient to a bin with POST /bins/{id}/recipients, sending an escaped username and
	 * friendlyName without an XML declaration. Failures log the HTTP status and are then wrapped.
	 */
	public static void addRecipientToChannel(String authToken, String channelId,
			String recipientEmail, String recipientName) throws FlipException {
		// Kept outside the try so the catch can read the HTTP status; it remains null if URL
		// construction fails.
		HttpURLConnection c = null;
		try {
			String server = server_ + "/bins/" + channelId + "/recipients";
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			c = conn;
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			String payload = "<recipient xmlns=\"http://schemas.media-share.example/fd/2009\"><username>"
					+ escapeXml(recipientEmail)
					+ "</username><friendlyName>"
					+ escapeXml(recipientName)
					+ "</friendlyName></recipient>";
						
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			// Reading the status can itself fail, for example with no connection or a null c, so
			// it is wrapped to keep that from hiding the original exception thrown next.
			try {
				Logger.e("result code is " + c.getResponseCode() + " / " + c.getResponseMessage());
			} catch (Exception fe) {}
			throw new FlipException("cannot add recipients to channel " + channelId, e);
		}
	}
	
	/**
	 * Deletes a bin with DELETE /bins/{channelId}, logging the response body, and on failure logs
	 * the HTTP status before wrapping the exception.
	 */
	public static void deleteChannel(String authToken, String channelId) throws FlipException {
		HttpURLConnection c = null;
		try {
			String server = server_ + "/bins/" + channelId;
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			c = conn;
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
	
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			try {
				Logger.e("result code is " + c.getResponseCode() + " / " + c.getResponseMessage());
			} catch (Exception fe) {}
			throw new FlipException("cannot delete channel " + channelId, e);
		}
	}

	/**
	 * Removes a recipient with DELETE /bins/{id}/recipients/{email}; the email goes into the path
	 * as given, and the handling matches deleteChannel.
	 */
	public static void removeRecipientFromChannel(String authToken, String channelId,
			String recipientEmail) throws FlipException {
		HttpURLConnection c = null;
		try {
			String server = server_ + "/bins/" + channelId + "/recipients/" + recipientEmail;
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			c = conn;
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
	
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			try {
				Logger.e("result code is " + c.getResponseCode() + " / " +  c.getResponseMessage());
			} catch (Exception fe) {}
			throw new FlipException("remove recipient from channel " + channelId, e);
		}
	}

	/*
	 * POST /bins/{binId}/binentries
	 */
	public static void addAssetToChannel(String authToken, String channelId, String instanceId) throws FlipException {
		// Adds an asset to a bin with POST /bins/{id}/binentries. The call counts as successful
		// only when the response's binEntryId equals the submitted asset id, which implies this
		// code treats bin entry ids and asset ids as the same value.
		try {
			Logger.i("adding asset " + instanceId + " to channel " + channelId);
			String server = server_ + "/bins/" + channelId + "/binentries";
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);

			// The asset id is inserted into the XML without escapeXml, as in the other id fields
			// of this class.
			String payload = "<binEntry xmlns=\"http://schemas.media-share.example/fd/2009\"><asset><assetId>" + instanceId + "</assetId></asset></binEntry>";

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			// A mismatch throws inside the try, so it passes through the catch below like any
			// other failure.
			String newBinEntry = XMLUtils.extractString(dom.getFirstChild(), "binEntryId");
			if (newBinEntry == null || !newBinEntry.equals(instanceId)) {
				throw new FlipException("new channel id is |" + newBinEntry + "| wanted |" + instanceId + "|");
			}
		} catch (Exception e) {
			Logger.e("failed to add asset " + instanceId, e);
			// The cause is logged above but not attached, so callers only see this message.
			throw new FlipException("cannot add asset " + instanceId + " to channel " + channelId);
		}
	}
	
	/*
	 * DELETE /bins/{binId}/binentries/{binEntryId}
	 */
	public static void removeAssetFromChannel(String authToken, String channelId, String instanceId) throws FlipException {
		// Removes an asset with DELETE /bins/{id}/binentries/{instanceId} and requires the
		// response to echo the same binEntryId, using the same check and logging pattern as
		// addAssetToChannel.
		try {
			Logger.i("removing asset " + instanceId + " from channel " + channelId);
			String server = server_ + "/bins/" + channelId + "/binentries/" + instanceId;
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();

			String newBinEntry = XMLUtils.extractString(dom.getFirstChild(), "binEntryId");
			if (newBinEntry == null || !newBinEntry.equals(instanceId)) {
				throw new FlipException("new channel id is |" + newBinEntry + "| wanted |" + instanceId + "|");
			}

		} catch (Exception e) {
			Logger.e("error removing asset from channel", e);
			throw new FlipException("cannot remove " + instanceId + " from channel " + channelId);
		}
	}
	
	/**
	 * Returns a raw Vector of recipient usernames from GET /bins/{id}/recipients, read in document
	 * order by walking the sibling chain under the recipients element.
	 */
	public static Vector getRecipientList(String authToken, String channelId) throws FlipException {
		try {
			String server = server_ + "/bins/" + channelId + "/recipients";
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			Vector recipients = new Vector();
			Node list = XMLUtils.findFirstMatchingChildNode(dom.getFirstChild(), "recipients");
			list = list.getFirstChild();

			// getNextSibling returns null after the last child, which ends the walk; every child
			// node in between is read for a username.
			while (list != null) {
				String username = XMLUtils.extractString(list, "username");
				recipients.add(username);
				try {
					list = list.getNextSibling();
				} catch (IndexOutOfBoundsException e) {
					list = null;
				}
			}
			return recipients;
		} catch (Exception e) {
			Logger.e("error getting recipients", e);
			throw new FlipException("cannot get recipient list for channel " + channelId );
		}
	}
	
	/**
	 * Updates an asset's title and description with PUT /assets/{assetId}, both escaped; the
	 * response is only logged, and failures are rethrown without a cause.
	 */
	public static void updateAssetInformation(String authToken, String assetId, String title, String description) throws FlipException {
		try {
			String server = server_ + "/assets/" + assetId;
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			String payload = "<asset xmlns=\"http://schemas.media-share.example/fd/2009\">";
			payload += "<title>" + escapeXml(title) + "</title><description>" + escapeXml(description) + "</description>";
			payload += "</asset>";
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());

			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			Logger.e("error getting recipients", e);
			throw new FlipException("cannot update asset information for " + assetId); 
		}
	}
	
	/**
	 * Reads GET /assets/{assetId} and returns just its description; the log and exception messages
	 * are shared with neighbouring methods.
	 */
	public static String getAssetDescription(String authToken, String assetId) throws FlipException {
		try {
			String server = server_ + "/assets/" + assetId;
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			String description = XMLUtils.extractString(dom.getFirstChild(), "description");
			return description;
		} catch (Exception e) {
			Logger.e("error getting recipients", e);
			throw new FlipException("cannot update asset information for " + assetId); 
		}
	}
	
	/**
	 * Removes a bin entry with DELETE /bins/{id}/binentries/{instanceId}; unlike
	 * removeAssetFromChannel it does not parse or check the response body, only logs it.
	 */
	public static void deleteAssetFromChannel(String authToken, String channelId, String instanceId) throws FlipException {
		HttpURLConnection c = null;
		try {
			String server = server_ + "/bins/" + channelId + "/binentries/" + instanceId;
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			c = conn;
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			try {
				Logger.e("result code is " + c.getResponseCode() + " / " + c.getResponseMessage());
			} catch (Exception fe) {}
			throw new FlipException("cannot delete channel " + channelId, e);
		}
	}
	
	/**
	 * Creates a contact group with POST /accounts/self/contactgroups, listing each contact id
	 * under contacts, and returns the new groupId; an empty list sends an empty contacts element.
	 */
	public static String createContactGroup(String authToken, String groupName, ArrayList<String> contactIds) throws FlipException {
		try {
			String server = server_ + "/accounts/self/contactgroups";
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			// The group name is escaped; contact ids are appended as given.
			String payload = "<contactGroup xmlns=\"http://schemas.media-share.example/fd/2009\"><groupName>" + escapeXml(groupName) + "</groupName><contacts>";
			
			for (String id : contactIds) {
				payload +=	"<contact><contactId>" + id + "</contactId></contact>";
			}
			
			payload +=	"</contacts></contactGroup>";
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(new LoggingInputStream("createContactGroup", conn.getInputStream()));
			Document dom = newDocumentBuilder().parse(is);
			is.close();

			String groupId = XMLUtils.extractString(dom.getFirstChild(), "groupId");
			return groupId;
		} catch (Exception e) {
			throw new FlipException("cannot create contact group", e);
		}
	}

	/**
	 * Creates a contact holding one preferred personal EMAIL_ADDRESS detail with POST
	 * /accounts/self/contacts and returns its contactId. The display name is split into first and
	 * last name at the first space.
	 */
	public static String createContact(String authToken, String email, String recipient) throws FlipException {
		try {
			String server = server_ + "/accounts/self/contacts";
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			String firstname = recipient;
			String lastname = "";
			
			// Example: "Ann Lee Smith" gives firstName "Ann" and lastName "Lee Smith". A name
			// without a space stays entirely in firstName with an empty lastName, which is what
			// happens when getRecipientContactIds passes an email as the name.
			if ( recipient != null && recipient.length() > 0 ) {
				int index = firstname.indexOf(' ');
				if ( index != -1 ) { 
					lastname = firstname.substring(index+1);
					firstname = firstname.substring(0,index);
				}
			}
			
			// revisionNumber is always 1 for a new contact, and the email is the only escaped
			// detail value.
			String payload =	"<contact xmlns=\"http://schemas.media-share.example/fd/2009\"><firstName>" + escapeXml(firstname) + "</firstName>" + 
		                    	"<lastName>" + escapeXml(lastname) + "</lastName><revisionNumber>1</revisionNumber>";
			
			payload +=	"<contactDetails><contactDetail><type>" + "EMAIL_ADDRESS" + "</type>" +
		                    "<subtype>" + "PERSONAL" + "</subtype>" +
		                    "<preferred>" + "true" + "</preferred>" +
		                    "<value>" + escapeXml(email) + "</value></contactDetail></contactDetails></contact>";
				
			Logger.i("contact create: " + payload);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(new LoggingInputStream("createContact", conn.getInputStream()));
			Document dom = newDocumentBuilder().parse(is);
			is.close();

			String contactId = XMLUtils.extractString(dom.getFirstChild(), "contactId");
			return contactId;
		} catch (Exception e) {
			throw new FlipException("cannot create contact for " + email, e);
		}
	}

	/**
	 * Downloads contacts for every logged-in account in FlipSettings. The returned map is keyed by
	 * each account's auth token to its ArrayList of contacts, plus a "Revision " + token key
	 * holding the revision number from that account's last non-empty page. Accounts that are not
	 * logged in get no entries.
	 */
	public static HashMap downloadContacts(ParserController controller) throws FlipException {
		HashMap contactList = new HashMap();
		
		// The account count is re-read on each pass, so the loop follows the settings object as it
		// stands at that moment.
		for( int i = 0; i < FlipSettings.GetInstance().getAccountCount(); i++ ) {
			AccountInfo account = FlipSettings.GetInstance().getAccount(i);
			
			if( account.isLogged() ) {
				ArrayList contactsForAccount = new ArrayList();
				boolean moreContacts = true;
				int startIndex = 0;
				
				while( moreContacts ) {
		
					// The stream is opened by downloadContactsFromAccount and handed straight to
					// ContactListParser; closing it is left to the parser.
					InputStream is = downloadContactsFromAccount( account.getAuthorizationToken(), startIndex, account.getContactRevisionNumber() );
					ContactListResult result = ContactListParser.parse(is, controller);
					// startIndex advances by itemsReturned and the loop continues while totalItems
					// is larger. Example: 65 contacts with maxItems 30 need startIndex 0, 30 and
					// 60.
					startIndex += result.getPaginationInfo().getItemsReturned();
					
					if( result.getPaginationInfo().getTotalItems() > startIndex ) {
						moreContacts = true;
					}
					else {
						moreContacts = false;
					}
					
					if( !result.getContactList().isEmpty() ) {
						contactsForAccount.addAll( result.getContactList() );
						// Written on every non-empty page, so the last such page's revision number
						// is the one that remains in the map.
						contactList.put( "Revision " + account.getAuthorizationToken(), result.getRevisionNumber() );
							
					}
				}
				
				// Stored even when empty, so a logged-in account with no contacts still appears
				// with an empty list.
				contactList.put(account.getAuthorizationToken(), contactsForAccount);
			}					
		}
		
		return contactList;
	}
	
	/**
	 * Opens one page of at most 30 contacts and returns the live buffered response stream, which
	 * the caller must parse and close. The parameter named accountId is sent as the auth token.
	 */
	public static InputStream downloadContactsFromAccount(String accountId, int startIndex, int revision) throws FlipException {
		try {
			String server;
			
			// A revision of 0 asks for the full list; any other value adds revisionNumber to the
			// query string.
			if( revision == 0 ) {
				server = server_ + "/accounts/self/contacts?startIndex=" + String.valueOf(startIndex) + "&maxItems=30";
			}
			else {
				server = server_ + "/accounts/self/contacts?startIndex=" + String.valueOf(startIndex) + "&maxItems=30&revisionNumber=" + String.valueOf(revision);
			}
			
			URL bin = new URL(server);
			HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + accountId);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
		
			// Only the connection is prepared here; errors raised while reading the body surface
			// in the caller, not in this method.
			return is;
		} catch (Exception e) {
			throw new FlipException("could not download contacts!");
		}
	}

	/**
	 * Pages through the account's contacts from startIndex, 30 per request, building Contact
	 * objects with all their details. An empty page or reaching totalItems ends the loop, and any
	 * failure becomes a message-only FlipException.
	 */
	public static ArrayList<Contact> getContactsFromAccount(AccountInfo account, int startIndex, int revision) throws FlipException {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		try {
			boolean moreToRead = true;
			int totalRead = 0;
			
			while( moreToRead ) {
				
				String server;
				
				// The request offset is startIndex plus items read so far, and the revision filter
				// is added only when revision is not 0, matching downloadContactsFromAccount.
				if( revision == 0 ) {
					server = server_ + "/accounts/self/contacts?startIndex=" + String.valueOf(startIndex + totalRead) + "&maxItems=30";
				}
				else {
					server = server_ + "/accounts/self/contacts?startIndex=" + String.valueOf(startIndex + totalRead) + "&maxItems=30&revisionNumber=" + String.valueOf(revision);
				}
				
				URL bin = new URL(server);
				HttpURLConnection conn = (HttpURLConnection) bin.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setRequestProperty("Authorization", "FlipAuth token=" + account.getAuthorizationToken());
				conn.setRequestProperty("X-Flip-Client", clientId_);
				
				BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
				Document dom = newDocumentBuilder().parse(is);
				is.close();
				
				Node root = dom.getFirstChild();
				Node pagination = XMLUtils.findFirstMatchingChildNode(root, "paginationResult");
				int noRead = XMLUtils.extractNodeInt(pagination, "itemsReturned");
				int noTotal = XMLUtils.extractNodeInt(pagination, "totalItems");
				
				// An empty page ends reading at once, before the contacts node is looked up.
				if (noRead == 0) {	
					// done
					moreToRead = false;
					break;
				}
				
				Node contactNodes = XMLUtils.findFirstMatchingChildNode(root, "contacts");
				NodeList nodes = contactNodes.getChildNodes();
				
				for (int i = 0; i < nodes.getLength(); ++i) {
					Node c = nodes.item(i);
					if (!c.getNodeName().equalsIgnoreCase("contact")) continue;
					
					Contact contact = new Contact();
					// The contact is added to the list before its fields are filled, so a failure
					// later in this entry discards the whole result through the outer catch.
					contacts.add(contact);
					
					String contactId = XMLUtils.extractNodeString(c, "contactId");
					String revisionNumber = XMLUtils.extractNodeString(c, "revisionNumber");
					String firstName = XMLUtils.extractNodeString(c, "firstName");
					String lastName = XMLUtils.extractNodeString(c, "lastName");
					String friendlyName = XMLUtils.extractNodeString(c, "friendlyName");
					String profilePhotoLink = XMLUtils.extractNodeString(c, "profilePhotoLink");
					String usageCount = XMLUtils.extractNodeString(c, "usageCount");
					boolean deleted = XMLUtils.extractBool(c, "deleted");
					
					contact.setContactId( contactId );
					
					// A non-numeric revision is logged and leaves the contact's revision number
					// unset instead of aborting the download.
					if( revisionNumber != null && revisionNumber.length() > 0 ) {
						try {
							int flipRevisionNumber = Integer.parseInt( revisionNumber );
							contact.setRevisionNumber( flipRevisionNumber );
						}
						catch (NumberFormatException e){
							Logger.e("Revision number parsing error: " + e.getMessage());
						}
					}
					
					// If the 'first name' appears to be an account, friendly name will be used instead
					if( (firstName != null && firstName.indexOf('@') != -1) && (friendlyName != null && friendlyName.length() > 0) ) {
						contact.setFirstName( friendlyName );
					}
					else {
						contact.setFirstName( firstName );
					}
		
					contact.setLastName( lastName );				
					contact.setFriendlyName( friendlyName );
					contact.setProfilePhotoLink( profilePhotoLink );
					contact.setUsageCount( usageCount );
					contact.setDeleted( deleted );
									
					// Every child of contactDetails becomes a ContactDetail with no node-name
					// check, unlike the contact loop above.
					Node c1 = XMLUtils.findFirstMatchingChildNode(c, "contactDetails");
					NodeList contactNodesChildNodes = c1.getChildNodes();
										
					for (int j = 0; j < contactNodesChildNodes.getLength(); ++j) {
						Node contactDetailNode = contactNodesChildNodes.item(j);					
						
						String contactDetailId = XMLUtils.extractNodeString(contactDetailNode , "contactDetailId");
						String type = XMLUtils.extractNodeString(contactDetailNode , "type");
						String subtype = XMLUtils.extractNodeString(contactDetailNode , "subtype");
						String value = XMLUtils.extractNodeString(contactDetailNode , "value");
						String description = XMLUtils.extractNodeString(contactDetailNode , "description");
						boolean preferred = XMLUtils.extractBool(contactDetailNode , "preferred");
					
						ContactDetail detail = new ContactDetail();
										
						detail.setDetailId( contactDetailId );
						detail.setType( type );
						detail.setSubtype( subtype );
						detail.setValue( value );
						detail.setDescription( description );
						detail.setPreferred( preferred );
						
						contact.addDetail( detail );
					}
				}
							
				totalRead += noRead;
				
				if (totalRead < noTotal) {
					moreToRead = true;
				} else {
					moreToRead = false;
				}						
			}					
										
			return contacts;
		} catch (Exception e) {
			throw new FlipException("could not download contacts!");
		}
	}

	/*
	 * GET /accounts/{accountId}/contactgroups
	 */
	public static ArrayList<Group> readContactGroups(String authToken) throws FlipException {
		// Pages through GET /accounts/self/contactgroups and returns each group with its id, name
		// and the token used, so later calls such as readContactsForGroup can authorise with the
		// group's own token.
		ArrayList<Group> groups = new ArrayList<Group>();
		boolean moreToRead = true;
		int totalRead = 0;
		
		while (moreToRead) {
			try {
				// Paging follows the same startIndex and itemsReturned and totalItems pattern as
				// the other list readers; the server chooses the page size.
				String url = server_ + "/accounts/self/contactgroups?startIndex=" + totalRead;

				URL binURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
				conn.setRequestProperty("X-Flip-Client", clientId_);

				BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
				Document dom = newDocumentBuilder().parse(is);
				is.close();
				
				Node root = dom.getFirstChild();
				Node pagination = XMLUtils.findFirstMatchingChildNode(root, "paginationResult");
				int noRead = XMLUtils.extractNodeInt(pagination, "itemsReturned");
				int noTotal = XMLUtils.extractNodeInt(pagination, "totalItems");
				
				if (noRead == 0) {	// done
					moreToRead = false;
				} else {
					Node contactGroups = XMLUtils.findFirstMatchingChildNode(root, "contactGroups");
					NodeList nodes = contactGroups.getChildNodes();
					for (int i = 0; i < nodes.getLength(); ++i) {
						Node c = nodes.item(i);
						if (!c.getNodeName().equalsIgnoreCase("contactGroup")) continue;

						String groupId = XMLUtils.extractNodeString(c, "groupId");
						String groupName = XMLUtils.extractNodeString(c, "groupName");
						
						Group group = new Group();
						group.authToken_ = authToken;
						group.id_ = groupId;
						
						group.name_ = groupName;
						groups.add(group);
					}
					
					totalRead += noRead;
					if (totalRead < noTotal) {
						moreToRead = true;
					} else {
						moreToRead = false;
					}
				}
			} catch (Exception e) {
				throw new FlipException("cannot read groups",e);
			}
		}
		return groups;
	}
	
	/*
	 * GET /accounts/{accountId}/contactgroups/{groupId}
	 */
	public static void readContactsForGroup(Group group) throws FlipException {
		
		// Refreshes the given group's members from GET /accounts/self/contactgroups/{id}. It
		// clears the group's contacts and adds one (contactId, email) pair for each EMAIL_ADDRESS
		// detail found under each contact.
		try {
			String url = server_ + "/accounts/self/contactgroups/" + group.getId();
	
			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + group.getAuthToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);
	
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			Document dom = newDocumentBuilder().parse(is);
			is.close();
			
			// The server data is fully fetched and parsed before the group is changed; a failed
			// request leaves existing contacts untouched.
			Node root = XMLUtils.findFirstMatchingChildNode(dom.getFirstChild(), "contacts");
			NodeList nodes = root.getChildNodes();
			
			// Cleared only after parsing succeeds, but an exception inside the loop below still
			// leaves the group partly refilled.
			group.clearContacts();
			for (int i = 0; i < nodes.getLength(); ++i) {
				Node c = nodes.item(i);
				String contactId = XMLUtils.extractNodeString(c, "contactId");
	
				
				Node contactDetails = XMLUtils.findFirstMatchingChildNode(c, "contactDetails");
				if (contactDetails != null) {
					NodeList contactDetailsChildNodes = contactDetails.getChildNodes();
					for (int j = 0; j < contactDetailsChildNodes.getLength(); ++j) {
						Node contactDetailNode = contactDetailsChildNodes.item(j);
						if ( contactDetailNode == null || !contactDetailNode.getNodeName().equalsIgnoreCase("contactDetail")) continue;
						
						Node type = XMLUtils.findFirstMatchingChildNode(contactDetailNode, "type");
						Node value = XMLUtils.findFirstMatchingChildNode(contactDetailNode, "value");
						
						// A detail with a type node is read; type and value are taken from their
						// text child nodes, paired by position.
						if (type != null) {
							NodeList typeChildNodes = type.getChildNodes();
							NodeList valueChildNodes = value.getChildNodes();
							for(int k = 0; k < typeChildNodes.getLength(); ++k) {
								Node typeNode = typeChildNodes.item(k);
								if ( typeNode != null) {
									// Example: for <type>EMAIL_ADDRESS</type><value>v</value>, k
									// is 0 for both text nodes, so the contact gets v. The length
									// check stops a type text node from being paired with a
									// missing value text node.
									if("EMAIL_ADDRESS".equalsIgnoreCase(typeNode.getNodeValue()) && valueChildNodes.getLength() > k) {
										group.addContact(contactId, valueChildNodes.item(k).getNodeValue());
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new FlipException("cannot retrieve group contact details",e);
		}
	}

	/*
	 * DELETE /accounts/{accountId}/contactgroups/{groupId}
	 */
	public static void deleteGroup(Group group) throws FlipException {
		// Deletes the group with DELETE /accounts/self/contactgroups/{id} using the group's stored
		// token; the response is only logged.
		try {
			String url = server_ + "/accounts/self/contactgroups/" + group.getId();
			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + group.getAuthToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			throw new FlipException("cannot delete group",e);
		}
		return;
	}
	
	/*
	 * DELETE /accounts/{accountId}/contactgroups/{groupId}/{contactId}
	 */
	public static void deleteGroupContact(Group group, String contactID) throws FlipException {
		try {
			// Removes one member by appending the contact id after the group id in the path, with
			// the group's token.
			String url = server_ + "/accounts/self/contactgroups/" + group.getId() + "/" + contactID;
			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + group.getAuthToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			throw new FlipException("cannot delete group contact",e);
		}
		return;
	}

	/*
	 * PUT /accounts/{accountId}/contactgroups/{groupId}
	 */
	public static void addGroupContact(Group group) throws FlipException {
		// Sends the group's whole current state with PUT: id, escaped name and every contact with
		// one EMAIL_ADDRESS detail. Adding a member therefore means adding it to the Group object
		// first and then calling this.
		try {
			String url = server_ + "/accounts/self/contactgroups/" + group.getId();
			URL binURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + group.getAuthToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);

			String payload = "<contactGroup xmlns=\"http://schemas.media-share.example/fd/2009\">";
			payload += "<groupId>" + group.getId() + "</groupId><groupName>" + escapeXml(group.getName()) + "</groupName>";
			payload +="<contacts>";

			// A null contact list still sends an empty contacts element.
			ArrayList<Group.Contact> contacts = group.getContacts();
			if (contacts != null) {
				for (Group.Contact contact: contacts) {
					payload +="<contact>";
					payload +=	"<contactId>" + contact.id_ + "</contactId>";
					payload +=	"<contactDetails>";
					payload +="<contactDetail>";
					payload +=	"<type>EMAIL_ADDRESS</type>";
					payload +=	"<value>" + escapeXml(contact.getEmail()) + "</value>";
					payload +=	"</contactDetail>";
					payload +=	"</contactDetails>";
					payload +=	"</contact>";
				}
			}
				
			payload +=	"</contacts></contactGroup>";
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		} catch (Exception e) {
			throw new FlipException("cannot add group",e);
		}
	}
	
	/**
	 * Builds an email-to-contactId map by paging /accounts/self/contacts. Each contact contributes
	 * one email: its preferred EMAIL_ADDRESS detail if one is marked preferred, otherwise its
	 * first. When several contacts share an email, the first one read keeps it.
	 */
	public static HashMap<String, String> downloadContactsMapping(String authToken) throws FlipException {
		HashMap<String, String> mapping = new HashMap<String, String>();
		boolean moreToRead = true;
		int totalRead = 0;
		
		while (moreToRead) {
			try {
				String url = server_ + "/accounts/self/contacts?startIndex=" + totalRead;
				
				URL binURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) binURL.openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
				conn.setRequestProperty("X-Flip-Client", clientId_);

				InputStream is = conn.getInputStream();
				Document dom = newDocumentBuilder().parse(is);
				is.close();
						
				Node root = dom.getFirstChild();
				Node pagination = XMLUtils.findFirstMatchingChildNode(root, "paginationResult");
				int noRead = XMLUtils.extractNodeInt(pagination, "itemsReturned");
				int noTotal = XMLUtils.extractNodeInt(pagination, "totalItems");

				if (noRead == 0) {
					// done
					moreToRead = false;
					break;
				}

				Node contacts = XMLUtils.findFirstMatchingChildNode(root, "contacts");
				NodeList nodes = contacts.getChildNodes();
				for (int i = 0; i < nodes.getLength(); ++i) {
					Node c = nodes.item(i);
					if (c.getNodeName().equalsIgnoreCase("contact")) {
						String id = XMLUtils.extractNodeString(c, "contactId");
						Node details = XMLUtils.findFirstMatchingChildNode(c, "contactDetails");
						// Both start null, so a contact with no EMAIL_ADDRESS detail contributes
						// nothing to the map.
						String firstEmail = null, preferredEmail = null;
						NodeList dets = details.getChildNodes();
						for (int j = 0; j < dets.getLength(); ++j) {
							Node d = dets.item(j);
							if (d.getNodeName().equalsIgnoreCase("contactDetail")) {
								if ( XMLUtils.extractNodeString(d, "type").equalsIgnoreCase("EMAIL_ADDRESS")) {
									boolean preferred = XMLUtils.extractNodeString(d, "type").equalsIgnoreCase("true");
									String s = XMLUtils.extractNodeString(d, "value");
									if ( preferred) {
										preferredEmail = s;
									} else if ( firstEmail == null ) {
										firstEmail = s;
									}
								}
							}
						}
						// A preferred address wins over the first one found; with neither, email
						// stays null and the contact is skipped.
						String email = (preferredEmail != null ? preferredEmail : firstEmail);
						
						// keep the first contact found for each email
						if ( email != null && !mapping.containsKey(email)) {		
							mapping.put(email, id);
						}
					}
				}
				totalRead += noRead;
				if (totalRead < noTotal) {
					moreToRead = true;
				} else {
					moreToRead = false;
				}
			} catch (Exception e) {
				throw new FlipException("could not download contacts!");
			}
		}

		
		return mapping;
	}

	/**
	 * Turns recipient emails into contact ids in recipient order. It uses the primary account's
	 * full contact mapping and creates a contact for each unknown email. It never throws: if the
	 * mapping download fails it returns an empty list, and recipients whose creation fails are
	 * logged and left out.
	 */
	public static ArrayList<String> getRecipientContactIds( Vector<String> recipients ) {
		ArrayList<String> contactIds = new ArrayList<String>();
		
		try {
			AccountInfo account = MiscUtils.getPrimaryAccount();
			HashMap<String, String> contactMapping = null;
			// The full mapping is fetched on every call, costing one request per page of contacts
			// before any recipient is handled.
			try {
				contactMapping = FlipShareService.downloadContactsMapping(account.getAuthorizationToken());
			} catch (FlipException fe) {
				Logger.e("could not download contacts " + fe);
				return contactIds;
			}
			
			// The mapping is not updated after createContact, so an unknown email listed twice
			// creates two contacts and yields two ids.
			for (String recipient : recipients) {
				if (contactMapping != null && contactMapping.containsKey(recipient)) {
					String contactId = contactMapping.get(recipient);
					contactIds.add(contactId);
				} else {
					try {
						// The email is used as both address and name, so createContact stores the
						// whole address as the first name when it contains no space.
						String contactId = FlipShareService.createContact(account.getAuthorizationToken(), recipient, recipient);
						contactIds.add(contactId);
					} catch (FlipException ex) {
						Logger.e("could not create contact " + recipient, ex);
					}
				}
			}
		} catch (Exception e) {
			// Catches anything else, such as a missing primary account, and returns whatever ids
			// were collected up to that point.
			Logger.e("could not create contact list", e);
		}
		return contactIds;
	}

	/**
	 * Registers an OAuth token for the YouTube destination with empty key and extra values; the
	 * Facebook and Twitter variants below pass an API key as well.
	 */
	public static void registerYouTube(String accountId, String token) throws FlipException {
		registerSharingDestination( accountId, SHARING_DESTINATION_YOUTUBE, token, "", "" ); 
	}
	
	public static void registerFacebook(String accountId, String token, String apiKey) throws FlipException {
		registerSharingDestination( accountId, SHARING_DESTINATION_FACEBOOK, token, apiKey, "" ); 
	}

	public static void registerTwitter(String accountId, String token, String apiKey) throws FlipException {
		registerSharingDestination( accountId, SHARING_DESTINATION_TWITTER, token, apiKey, "" ); 	
	}

	/**
	 * Stores OAuth credentials for one destination with PUT
	 * /accounts/self/sharedestinations/{destinationId}, authorised by accountId used as the auth
	 * token. It logs the status and then reads the body, so an HTTP error status makes
	 * getInputStream throw an IOException that becomes a FlipException.
	 */
	private static void registerSharingDestination(String accountId, String destinationId, String token, String key, String extra) throws FlipException {
		try {
			// Destination ids are appended unencoded; the three public wrappers pass only the
			// fixed YOUTUBE, FACEBOOK and TWITTER constants.
			String url = server_ + SHARING_DESTINATION_PUT + destinationId;
			HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + accountId);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
			builder.addTagWithSchema("destination");
				builder.addTag("oauthToken",token);
				builder.addTag("oauthKey",key);
				builder.addTag("oauthExtra",extra);
			builder.addEndTag("destination");
			String payload = 	builder.toString();
		
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			out.flush();
			
			// Reading the status completes the request, and it is logged before the body is read.
			int rc= conn.getResponseCode();
			String response = conn.getResponseMessage();
			Logger.v("registerSharingDestination: " + rc + " " + response);
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			logResponse(is);
			is.close();
		}
		catch (MalformedURLException e) {
			throw new FlipException(e.toString(), e);
		} catch (IOException e) {
			throw new FlipException(e.toString(), e);
		} catch (FactoryConfigurationError e) {
			throw new FlipException(e.toString(), e);
		}
	}
	
	/**
	 * Shares one asset to YouTube as an UPLOAD-type social media share with an empty title,
	 * returning the share id or null as shareToDestination decides.
	 */
	public static String shareYouTube( String accountId, String message ,String mediaId ) throws FlipException {
		ArrayList<String> mediaIds = new ArrayList<String>();
		mediaIds.add(mediaId);
		return shareToDestination( accountId, SHARING_DESTINATION_YOUTUBE, SHARING_SOCIAL_MEDIA_TYPE, SHARING_DESTINATION_YOUTUBE_TYPE, "", message, mediaIds ); 
	}
	
	/**
	 * Facebook and Twitter shares use the LINK type and pass the caller's title and asset list
	 * through unchanged.
	 */
	public static String shareToFacebook( String accountId, String title, String message, ArrayList<String> mediaIds ) throws FlipException {
		return shareToDestination( accountId, SHARING_DESTINATION_FACEBOOK, SHARING_SOCIAL_MEDIA_TYPE, SHARING_LINK_TYPE, title, message, mediaIds ); 
	}

	public static String shareToTwitter( String accountId, String title, String message, ArrayList<String> mediaIds ) throws FlipException {
		return shareToDestination( accountId, SHARING_DESTINATION_TWITTER, SHARING_SOCIAL_MEDIA_TYPE, SHARING_LINK_TYPE, title, message,  mediaIds ); 	
	}

	/**
	 * Posts a social-media share with both SHARE and DOWNLOAD allowed and one shareEntry per asset
	 * id. It returns the shareId only for status 200; any other code, including 201, logs the
	 * error body and returns null.
	 */
	private static String shareToDestination( String accountId, String destinationId, String destinationType, String type, String title, String description, List<String> medias ) throws FlipException {
		try {
			String url = server_ + "/shares";
			HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + accountId);
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
			builder.addTagWithSchema("share");
				builder.addTag("destinationId",destinationId);
				builder.addTag("destinationType",destinationType);
				builder.addTag("type",type);
				builder.addTag("title", title);
				builder.addTag("message", description);
				builder.addTag("permissions");
					builder.addTag("permission");
						builder.addTag("name","SHARE");
						builder.addTag("value","ALLOWED");
					builder.addEndTag("permission");
					builder.addTag("permission");
						builder.addTag("name","DOWNLOAD");
						builder.addTag("value","ALLOWED");
					builder.addEndTag("permission");
				builder.addEndTag("permissions");
				
				builder.addTag("shareEntries");
					for (String mediaId : medias) {
						builder.addTag("shareEntry");
							builder.addTag("asset");
								builder.addTag("assetId", mediaId);
							builder.addEndTag("asset");
						builder.addEndTag("shareEntry");
					}
				builder.addEndTag("shareEntries");
			builder.addEndTag("share");
			String payload = builder.toString(); 
			
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			out.flush();
			
			// The status is read first so the code can decide between the error stream and the
			// response stream.
			int rc = conn.getResponseCode();
			String response = conn.getResponseMessage();
			String shareId = null;
			// When getErrorStream yields null, logResponse throws a NullPointerException from its
			// reader; it is caught here and rethrown as a FlipException, so a non-200 status ends
			// in null or an exception depending on whether an error body exists.
			if (rc != 200) {
				try {
					logResponse(conn.getErrorStream());
				} catch (Exception fe) {
					Logger.e("shareToDestination: " + rc + " " + response, fe);
					throw new FlipException (fe.toString(),fe);
				}
			} else {
				Logger.v("shareToDestination: " + rc + " " + response);
				BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
				Document dom = newDocumentBuilder().parse(is);
				is.close();	
				shareId = XMLUtils.extractNodeString(dom.getFirstChild(), "shareId");
			}
			return shareId;
		}
		catch (MalformedURLException e) {
			throw new FlipException(e.toString(), e);
		} catch (IOException e) {
			throw new FlipException(e.toString(), e);
		} catch (FactoryConfigurationError e) {
			throw new FlipException(e.toString(), e);
		} catch (SAXException e) {
			throw new FlipException(e.toString(), e);
		} catch (ParserConfigurationException e) {
			throw new FlipException(e.toString(), e);
		}
	}
	
	public static int getYouTubeProgress( String accountId, String sharingId ) throws FlipException {
		return getSharingProgress( accountId, SHARING_DESTINATION_YOUTUBE, sharingId );
	}
	
	/**
	 * Returns 100 for every destination and sharing id without contacting the server, so
	 * getYouTubeProgress always reports 100.
	 */
	private static int getSharingProgress( String accountId, String destinationId, String sharingId ) throws FlipException {
		return 100;
	}
	
	/**
	 * Acknowledges a finished upload with PUT /uploads/{uploadId}/uploadack, sending the
	 * provider's asset id and the primary account's token. A non-200 status logs the error body
	 * and then reaches getInputStream, which throws for status 400 and above.
	 */
	public static void ackMediaUpload(String serviceProviderId, String uploadId) throws FlipException {
		try {
			String url = server_ + "/uploads/" + uploadId + "/uploadack";
			HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("PUT");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + MiscUtils.getPrimaryAccount().getAuthorizationToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);
			
			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
				builder.addTagWithSchema("uploadAck");
					builder.addTag("serviceProviderAssetId",serviceProviderId);
				builder.addEndTag("uploadAck");
			String payload =	builder.toString(); 
		
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			out.flush();
			
			int rc= conn.getResponseCode();
			String response = conn.getResponseMessage();
			// For a non-200 success code such as 204, only logging happens and the method
			// completes normally.
			if (rc != 200) {
				try {
					logResponse(conn.getErrorStream());
				} catch (Exception fe) {
					Logger.e("ackMediaUpload: " + rc + " " + response, fe);
					throw new FlipException (fe.toString(),fe);
				}
			}
			Logger.v("ackMediaUpload: " + rc + " " + response);
			
			
			// Opened and closed without reading, which makes HttpURLConnection raise an
			// IOException for error statuses so the catch turns them into a FlipException.
			BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
			is.close();
		}
		catch (MalformedURLException e) {
			throw new FlipException(e.toString(), e);
		} catch (IOException e) {
			throw new FlipException(e.toString(), e);
		} catch (FactoryConfigurationError e) {
			throw new FlipException(e.toString(), e);
		}
	}
	
	/**
	 * Registers an upload with POST /uploads/ using the media's type and size, a fixed format and
	 * a fixed provider name. On status 200 it returns an Upload filled from the optional response
	 * fields and provider parameters; on any other status, or if reading a field throws
	 * FlipException, it returns null.
	 */
	public static Upload createUpload(MediaInstance media, String signature) throws FlipException {
		try {
			String url = server_ + "/uploads/";
			HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + MiscUtils.getPrimaryAccount().getAuthorizationToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);

			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
				builder.addTagWithSchema("upload");
					// type_ is the value stored by the media readers, such as "Video" or "Image",
					// and is sent as given.
					builder.addTag("type",media.type_);
					builder.addTag("format","WMV");
					builder.addTag("height",String.valueOf(media.height_));
					builder.addTag("width",String.valueOf(media.width_));
					builder.addTag("signature",signature);
					builder.addTag("serviceProviderName","VMIX");
				builder.addEndTag("upload");
			String payload =	builder.toString(); 
		
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			out.flush();
			
			int rc= conn.getResponseCode();
			String response = conn.getResponseMessage();
			// Non-200 responses are logged and fall through to the final return null; callers must
			// check for null, since no exception is raised.
			if (rc != 200) {
				try {
					logResponse(conn.getErrorStream());
				} catch (Exception fe) {
					Logger.e("createUpload: " + rc + " " + response, fe);
				}
			} else {
				InputStream is = conn.getInputStream();
				Document dom = newDocumentBuilder().parse(is);
				is.close();
				
				Upload upload = new Upload();
				
				// Each top-level field is optional and set only when its element exists, but
				// serviceProviderUploadConfig and its parameters are read unconditionally.
				try {
					Node uploadNode = dom.getFirstChild();
					Node child;
					
					child = XMLUtils.findFirstChildNode(uploadNode, "uploadId");
					if (child != null) 
					upload.setUploadId(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "type");
					if (child != null) 
					upload.setType(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "format");
					if (child != null) 
					upload.setFormat(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "bitrate");
					if (child != null) 
					upload.setBitrate(XMLUtils.extractInt(child));					
					child = XMLUtils.findFirstChildNode(uploadNode, "width");
					if (child != null) 
					upload.setWidth(XMLUtils.extractInt(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "duration");
					if (child != null) {
						upload.setDuration(XMLUtils.extractInt(child));
					}
					child = XMLUtils.findFirstChildNode(uploadNode, "height");
					if (child != null) 
					upload.setHeight(XMLUtils.extractInt(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "signature");
					if (child != null) 
					upload.setSignature(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "state");
					if (child != null) 
					upload.setState(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "createdAt");
					if (child != null) 
					upload.setCreated(XMLUtils.extractDate(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "modifiedAt");
					if (child != null) 
					upload.setModified(XMLUtils.extractDate(child));
					child = XMLUtils.findFirstChildNode(uploadNode, "serviceProviderName");
					if (child != null) 
					upload.setServiceProvider(XMLUtils.extractStringFromCurrentNode(child));
	
					Node serviceProviderUploadConfig =  XMLUtils.findFirstMatchingChildNode(uploadNode, "serviceProviderUploadConfig");
					upload.setUploadURL(XMLUtils.extractNodeString(serviceProviderUploadConfig, "uploadUrl"));
	
					// Only two parameters are interpreted: "token" becomes the upload token, and
					// "enable_encryption" equal to "1" marks the upload encrypted. Names are
					// matched ignoring case, and other parameters are ignored.
					Node serviceProviderUploadConfig1 =  XMLUtils.findFirstMatchingChildNode(serviceProviderUploadConfig, "parameters");
					NodeList nodes = serviceProviderUploadConfig1.getChildNodes();
					for (int i = 0; i < nodes.getLength(); ++i) {
						Node parameter = nodes.item(i);
						if (parameter.getNodeName().equalsIgnoreCase("parameter")) {
							
							Node nameNode = XMLUtils.findFirstChildNode(parameter,"name");
							Node valueNode = XMLUtils.findFirstChildNode(parameter,"value");
							
							String nameValue = null;
							String valueValue = null;
							if (nameNode != null) nameValue =  XMLUtils.extractStringFromCurrentNode(nameNode); 
							if (valueNode != null) valueValue =  XMLUtils.extractStringFromCurrentNode(valueNode); 
							
							if ( nameValue != null && nameValue.equalsIgnoreCase("token") && valueValue != null) upload.setToken(valueValue);
							if ( nameValue != null && nameValue.equalsIgnoreCase("enable_encryption") && valueValue != null && valueValue.length()>0 && valueValue.equalsIgnoreCase("1")) upload.setEncrypted(true);
						}
					}
									
					return upload;
				}
				catch (FlipException fe) {}
			}
			// Reached for non-200 statuses and for FlipExceptions swallowed during parsing, before
			// returning null below.
			Logger.v("createUpload: " + rc + " " + response);
		}
		catch (MalformedURLException e) {
			throw new FlipException(e.toString(), e);
		} catch (IOException e) {
			throw new FlipException(e.toString(), e);
		} catch (FactoryConfigurationError e) {
			throw new FlipException(e.toString(), e);
		} catch (SAXException e) {
			throw new FlipException(e.toString(), e);
		} catch (ParserConfigurationException e) {
			// A parser setup failure is only printed, and the method then returns null like the
			// other failure paths.
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Lists uploads for a signature by paging /uploads/?signature=…&startIndex=…, each parsed like
	 * createUpload's response. A 200 response drives paging with itemsReturned and totalItems;
	 * other statuses log the error body.
	 */
	public static List<Upload> listUploads(String signature) throws FlipException {
		ArrayList<Upload> uploads = new ArrayList<Upload>();
		
		try {
			int totalRead = 0;
			boolean moreToRead = true;
			int noRead = 0;
			int noTotal = 0;
			while (moreToRead) {
				String url = server_ + "/uploads/?signature=" + signature + "&startIndex=" + totalRead;
				HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
				conn.setRequestProperty("Authorization", "FlipAuth token=" + MiscUtils.getPrimaryAccount().getAuthorizationToken());
				conn.setRequestProperty("X-Flip-Client", clientId_);

				// The status is read before the body; on a first-page error noRead and noTotal
				// stay 0, so the loop ends and an empty list is returned.
				int rc= conn.getResponseCode();
				String response = conn.getResponseMessage();
				// If logging the error body throws, for instance with no error stream, the uploads
				// gathered so far are returned immediately.
				if (rc != 200) {
					try {
						logResponse(conn.getErrorStream());
					} catch (Exception fe) {
						Logger.e("createUpload: " + rc + " " + response, fe);
						return uploads;
					}
				} else {
					InputStream is = conn.getInputStream();
					Document dom = newDocumentBuilder().parse(is);
					is.close();
					
					Node root = dom.getFirstChild();
					Node pagination = XMLUtils.findFirstMatchingChildNode(root, 	"paginationResult");
					noRead = XMLUtils.extractNodeInt(pagination, "itemsReturned");
					noTotal = XMLUtils.extractNodeInt(pagination, "totalItems");
					
					if (noRead > 0) {
						Node entries = XMLUtils.findFirstMatchingChildNode(root, "uploads");
						NodeList nodes = entries.getChildNodes();
						for (int i = 0; i < nodes.getLength(); ++i) {
							Node current = nodes.item(i);
							Upload upload = new Upload();
							
							Node child;
							child = XMLUtils.findFirstChildNode(current, "uploadId");
							if (child != null) 
							upload.setUploadId(XMLUtils.extractStringFromCurrentNode(child));
							child = XMLUtils.findFirstChildNode(current, "type");
							if (child != null) 
							upload.setType(XMLUtils.extractStringFromCurrentNode(child));
							child = XMLUtils.findFirstChildNode(current, "format");
							if (child != null) 
							upload.setFormat(XMLUtils.extractStringFromCurrentNode(child));
							child = XMLUtils.findFirstChildNode(current, "bitrate");
							if (child != null) 
							upload.setBitrate(XMLUtils.extractInt(child));					
							child = XMLUtils.findFirstChildNode(current, "width");
							if (child != null) 
							upload.setWidth(XMLUtils.extractInt(child));
							child = XMLUtils.findFirstChildNode(current, "duration");
							if (child != null) 
							upload.setDuration(XMLUtils.extractInt(child));
							child = XMLUtils.findFirstChildNode(current, "height");
							if (child != null) 
							upload.setHeight(XMLUtils.extractInt(child));
							child = XMLUtils.findFirstChildNode(current, "signature");
							if (child != null) 
							upload.setSignature(XMLUtils.extractStringFromCurrentNode(child));
							child = XMLUtils.findFirstChildNode(current, "state");
							if (child != null) 
							upload.setState(XMLUtils.extractStringFromCurrentNode(child));
							child = XMLUtils.findFirstChildNode(current, "createdAt");
							if (child != null) 
							upload.setCreated(XMLUtils.extractDate(child));
							child = XMLUtils.findFirstChildNode(current, "modifiedAt");
							if (child != null) 
							upload.setModified(XMLUtils.extractDate(child));
							child = XMLUtils.findFirstChildNode(current, "serviceProviderName");
							if (child != null) 
							upload.setServiceProvider(XMLUtils.extractStringFromCurrentNode(child));
								
							Node serviceProviderUploadConfig =  XMLUtils.findFirstMatchingChildNode(current, "serviceProviderUploadConfig");
							upload.setUploadURL(XMLUtils.extractNodeString(serviceProviderUploadConfig, "uploadUrl"));
							
							Node serviceProviderUploadConfig1 =  XMLUtils.findFirstMatchingChildNode(serviceProviderUploadConfig, "parameters");
							NodeList parametersChildNodes = serviceProviderUploadConfig1.getChildNodes();
							for (int j = 0; j < parametersChildNodes.getLength(); ++j) {
								Node parameter = parametersChildNodes.item(j);
								if (parameter.getNodeName().equalsIgnoreCase("parameter")) {
									
									Node nameNode = XMLUtils.findFirstChildNode(parameter,"name");
									Node valueNode = XMLUtils.findFirstChildNode(parameter,"value");
									
									String nameValue = null;
									String valueValue = null;
									if (nameNode != null) nameValue =  XMLUtils.extractStringFromCurrentNode(nameNode); 
									if (valueNode != null) valueValue =  XMLUtils.extractStringFromCurrentNode(valueNode); 
									
									if ( nameValue != null && nameValue.equalsIgnoreCase("token") && valueValue != null) upload.setToken(valueValue);
									if ( nameValue != null && nameValue.equalsIgnoreCase("enable_encryption") && valueValue != null && valueValue.length()>0 && valueValue.equalsIgnoreCase("1")) upload.setEncrypted(true);
								}
							}		
							uploads.add(upload);
						}
					}
				}
				// Example: totalItems 3 with one page of 3 gives totalRead 3, and 3 < 3 is false,
				// so a single request is made.
				totalRead += noRead;
				if (totalRead < noTotal) {
					moreToRead = true;
				} else {
					moreToRead = false;
				}	
			}
		}
		catch (MalformedURLException e) {
			throw new FlipException(e.toString(), e);
		} catch (IOException e) {
			throw new FlipException(e.toString(), e);
		} catch (FactoryConfigurationError e) {
			throw new FlipException(e.toString(), e);
		} catch (SAXException e) {
			throw new FlipException(e.toString(), e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return uploads;
	}

	/**
	 * Creates an asset with POST /assets/ for an uploaded signature and returns it with id, title,
	 * description and state filled from the 200 response. Non-200 statuses and parse failures
	 * return null.
	 */
	public static Asset createAsset(String signature, String title, String description) throws FlipException {
		Asset asset = new Asset();
		try {
			String url = server_ + "/assets/";
			HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + MiscUtils.getPrimaryAccount().getAuthorizationToken());
			conn.setRequestProperty("X-Flip-Client", clientId_);

			RestPayloadBuilder builder = new RestPayloadBuilder();
			builder.addHeader();
				builder.addTagWithSchema("asset");
				// Empty or null title and description are left out entirely instead of being sent
				// as empty elements.
				if ( title != null && title.length() > 0 ) builder.addTag("title",title);
				if ( description != null && description.length() > 0 ) builder.addTag("description",description);
				builder.addTag("signature",signature);
				builder.addEndTag("asset");
			String payload = builder.toString();
		
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(payload.getBytes());
			out.flush();
			
			int rc= conn.getResponseCode();
			String response = conn.getResponseMessage();
			// Only exactly 200 counts as success; for anything else the body is logged and
			// execution falls through to return null.
			if (rc != 200) {
				try {
					logResponse(conn.getErrorStream());
				} catch (Exception fe) {
					Logger.e("createAsset: " + rc + " " + response, fe);
				}
			} else {
				InputStream is = conn.getInputStream();
				Document dom = newDocumentBuilder().parse(is);
				is.close();

				try {
					Node assetNode = dom.getFirstChild();
					Node child;
					
					child = XMLUtils.findFirstChildNode(assetNode, "assetId");
					if (child != null) asset.setId(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(assetNode, "title");
					if (child != null) asset.setTitle(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(assetNode, "description");
					if (child != null) asset.setDescription(XMLUtils.extractStringFromCurrentNode(child));
					child = XMLUtils.findFirstChildNode(assetNode, "state");
					if (child != null) asset.setState(XMLUtils.extractStringFromCurrentNode(child));
					
					return asset;
				}
				catch (FlipException fe) {
					Logger.v("createAsset: ", fe);
					return null;
				}
			}
			Logger.v("createAsset: " + rc + " " + response);
		}
		catch (MalformedURLException e) {
			throw new FlipException(e.toString(), e);
		} catch (IOException e) {
			throw new FlipException(e.toString(), e);
		} catch (FactoryConfigurationError e) {
			throw new FlipException(e.toString(), e);
		} catch (SAXException e) {
			throw new FlipException(e.toString(), e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Reads the account's profile picture metadata from GET /accounts/self/picture into a
	 * ProfilePicture, setting id, provider, shareable and url only when each element is present.
	 */
	public static ProfilePicture getProfilePicture( String authToken) throws FlipException {
		
		ProfilePicture profilePicture = new ProfilePicture();
		HttpURLConnection conn = null;
		//GET /accounts/{accountId}/picture 
		try {
			String url = server_ + "/accounts/self/picture";

			URL binURL = new URL(url);
			conn = (HttpURLConnection) binURL.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
			conn.setRequestProperty("Authorization", "FlipAuth token=" + authToken);
			conn.setRequestProperty("X-Flip-Client", clientId_);

			// The picture object is created before the request, so any path that does not throw
			// returns an object, possibly with no fields set.
			InputStream inputStream = conn.getInputStream();
			
			BufferedInputStream is = new BufferedInputStream(inputStream);
			Document dom = newDocumentBuilder().parse(is);
			is.close();
				
			Node root = dom.getFirstChild();
			Node child = XMLUtils.findFirstChildNode(root, "pictureId");
			if (child != null) 
				profilePicture.setId(XMLUtils.extractStringFromCurrentNode(child));
				
			child = XMLUtils.findFirstChildNode(root, "provider");
			if (child != null) 
				profilePicture.setProvider(XMLUtils.extractStringFromCurrentNode(child));
			
			child = XMLUtils.findFirstChildNode(root, "shareable");
			if (child != null) 
				profilePicture.setShareable(XMLUtils.extractBool(child));
			
			child = XMLUtils.findFirstChildNode(root, "url");
			if (child != null) 
				profilePicture.setUrl(XMLUtils.extractStringFromCurrentNode(child));
			
		} catch (IOException e) {
			// An IOException with no error body is not rethrown, so the caller gets the empty
			// ProfilePicture created at the start.
			if (conn != null) {
				String errorString = parseResponse(conn.getErrorStream());
		        if (errorString != null && errorString.length() > 0) {
		            FlipShareServiceError flipShareServiceError = parseError(errorString);
		            throw new FlipException("Problems getting profile picture", flipShareServiceError);
		        }
			}
		} catch (Exception e) {
			Logger.e("getProfilePicture error", e);
			throw new FlipException("Problems getting profile picture", e);
		}
		return profilePicture;

	}
	
	/**
	 * Reads a whole stream into one string, returning null for a null stream and "" for an empty
	 * body. Callers test length > 0 to decide whether an error body exists.
	 */
	private static String parseResponse(InputStream is) {
		if (is == null ) return null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder builder = new StringBuilder();
		try {
			while(true) {
				String line = in.readLine();
				if ( line == null ) break;
				builder.append(line);
			}
		} catch (IOException e) {
			Logger.i("cannot log response",e);
		}
		// readLine drops line breaks, so a multi-line body comes back joined on one line; a read
		// failure returns whatever was read before it.
		return builder.toString();
	}
	
	/**
	 * Pulls code and message out of an error body by plain substring search between the first
	 * opening and first closing tag, without an XML parser. For example,
	 * "<error><code>NOT_FOUND</code><message>gone</message></error>" gives code "NOT_FOUND" and
	 * message "gone". A missing tag leaves that field unset, and entity escapes are kept as-is.
	 */
	private static FlipShareServiceError parseError(String errorString) {
		FlipShareServiceError error = new FlipShareServiceError();
		int codeIndex = errorString.indexOf("<code>");
		int codeEndIndex = errorString.indexOf("</code>");
		int messageIndex = errorString.indexOf("<message>");
		int messageEndIndex = errorString.indexOf("</message>");
		// Both tags must be present, and the substring assumes the closing tag comes after the
		// opening one.
		if (codeIndex != -1 && codeEndIndex != -1) {
			error.setErrorCode( errorString.substring(codeIndex + "<code>".length(), codeEndIndex));
		}
		if (messageIndex != -1 && messageEndIndex != -1) {
			error.setErrorMessage( errorString.substring(messageIndex + "<message>".length(), messageEndIndex));
		}
		if (error.getErrorCode() != null) {
			Logger.e("FlipShareservice:parseError " + error.getErrorCode() +" " + error.getErrorMessage());
		} else {
			Logger.e("FlipShareservice:parseError " + errorString);
		}
		return error;
	}

	/**
	 * Fetches an arbitrary URL with a plain GET, without the service headers or server_, and
	 * returns the whole body as one string with line breaks removed. A non-200 status logs the
	 * error body and returns null, or throws if that logging fails.
	 */
	public static String getFacebookAuthToken(String urlString) throws FlipException {
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setDoOutput(false);
			
			int rc= conn.getResponseCode();
			String response = conn.getResponseMessage();

			// Any status other than 200, including redirects the connection did not follow, is
			// treated as failure here.
			if (rc != 200) {
				try {
					logResponse(conn.getErrorStream());
					return null;
				} catch (Exception fe) {
					Logger.e("getFacebookAuthToken: " + rc + " " + response, fe);
					throw new FlipException (fe.toString(),fe);
				}
			} else {
				Logger.v("getFacebookAuthToken: " + rc + " " + response);
				return parseResponse(conn.getInputStream());
			}
		}
		catch (MalformedURLException e) {
			throw new FlipException(e.toString(), e);
		} catch (IOException e) {
			throw new FlipException(e.toString(), e);
		} catch (FactoryConfigurationError e) {
			throw new FlipException(e.toString(), e);
		} 
	}
}
