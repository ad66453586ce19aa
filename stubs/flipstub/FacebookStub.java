/*
 * Routes each request by host and path to the login and permission pages, the OAuth pages or the
 * REST methods, and keeps all state in memory under the stub's lock, since handle and user are
 * synchronized and every handler is reached from handle. Users are keyed by name, so signing in
 * again under the same name reuses that uid and adds to its permissions. One counter hands out the
 * ids of users, albums and posts alike. Login and authorize register a session at once and also
 * file it under a one-time token or code that auth.getSession or access_token removes, so each can
 * be exchanged only once. Later REST calls find their session by session_key, or else by
 * access_token.
 */
package flipstub;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Facebook: the Connect login pages on www/m.facebook.com (login.php, tos.php, prompt_permissions.php,
 * which send the browser on to the "next" page with the session or an auth token), the OAuth pages on
 * graph.facebook.com (authorize, access_token), and the REST API on api.facebook.com and api-video.facebook.com
 * (restserver.php: auth.getSession, users.getLoggedInUser, users.hasAppPermission, users.getInfo, photos.getAlbums,
 * photos.createAlbum, photos.upload, video.upload, video.getUploadLimits, links.post, auth.expireSession,
 * auth.revokeAuthorization) in its XML. Api keys and signatures are taken as sent; sessions must be ones it issued.
 */
public class FacebookStub implements OutsideServices.Host
{
	public static final String DEFAULT_NAME = "Stub User";
	public static final int MAX_VIDEO_SECONDS = 1200;
	public static final int MAX_VIDEO_BYTES = 1073741824;
	private static final String NS = " xmlns=\"http://api.facebook.com/1.0/\"";

	/** A Facebook user and what was posted as that user. */
	public static class User
	{
		public String uid_, name_;
		public final Set<String> permissions_ = new LinkedHashSet<String>();
		public final Map<String, String> albums_ = new LinkedHashMap<String, String>();
		public final List<Post> posts_ = new ArrayList<Post>();
	}

	/** A posted link, photo or video. */
	public static class Post
	{
		public String id_, kind_, url_, text_, description_, albumId_;
		public int size_;

		Post(String id, String kind, String url, String text, int size)
		{
			id_ = id;
			kind_ = kind;
			url_ = url;
			text_ = text;
			size_ = size;
		}
	}

	static class Session
	{
		String key_ = UUID.randomUUID().toString().replace("-", ""), secret_ = UUID.randomUUID().toString().replace("-", "");
		User user_;
	}

	private final Map<String, User> users_ = new LinkedHashMap<String, User>();
	private final Map<String, Session> sessions_ = new HashMap<String, Session>();
	private final Map<String, Session> authTokens_ = new HashMap<String, Session>();
	private final Map<String, Session> accessTokens_ = new HashMap<String, Session>();
	private long nextId_ = 100000;

	public synchronized User user(String name)
	{
		return users_.get(name);
	}

	public synchronized boolean handle(Req req) throws IOException
	{
		if (req.path_.equals("/restserver.php") && req.host_.startsWith("api"))
			restServer(req);
		else if (req.path_.equals("/login.php") || req.path_.equals("/tos.php"))
			login(req);
		else if (req.path_.equals("/connect/prompt_permissions.php"))
			promptPermissions(req);
		else if (req.path_.startsWith("/connect/login_"))
			req.send(200, "text/html", "<html><body>" + (req.path_.contains("success") ? "Success" : "Cancelled") + "</body></html>");
		else if (req.host_.equals("graph.facebook.com") && req.path_.equals("/oauth/authorize"))
			authorize(req);
		else if (req.host_.equals("graph.facebook.com") && req.path_.equals("/oauth/access_token"))
			accessToken(req);
		else
			return false;
		return true;
	}

	/** The user signs in (optional "name" parameter) and allows req_perms; the browser goes on to "next". */
	private void login(Req req) throws IOException
	{
		String next = req.param("next");
		if (req.param("api_key") == null || next == null)
		{
			req.send(400, "text/html", "<html><body>Invalid API key or next page.</body></html>");
			return;
		}
		// Signs in with only the name parameter and no password, and a name not seen before makes
		// a new user; Facebook's login page asks the user to sign in with credentials.
		Session session = newSession(req.params_.getOrDefault("name", DEFAULT_NAME), req.param("req_perms"));
		if ("true".equals(req.param("return_session")))
		{
			String json = "{\"session_key\":\"" + session.key_ + "\",\"uid\":\"" + session.user_.uid_ + "\",\"expires\":0,\"secret\":\"" + session.secret_
					+ "\",\"sig\":\"" + md5(session.key_ + session.user_.uid_ + session.secret_) + "\"}";
			req.redirect(Req.addQuery(next, "session", json));
		}
		else
		{
			String token = UUID.randomUUID().toString().replace("-", "");
			authTokens_.put(token, session);
			req.redirect(Req.addQuery(next, "auth_token", token));
		}
	}

	private void promptPermissions(Req req) throws IOException
	{
		Matcher m = Pattern.compile("\"session_key\"\\s*:\\s*\"([^\"]*)\"").matcher(req.params_.getOrDefault("session", ""));
		Session session = m.find() ? sessions_.get(m.group(1)) : null;
		String next = req.param("next");
		if (session == null || next == null)
		{
			String cancel = req.param("cancel");
			if (cancel != null)
				req.redirect(cancel);
			else
				req.send(400, "text/html", "<html><body>Invalid session.</body></html>");
			return;
		}
		grant(session.user_, req.param("ext_perm"));
		req.redirect(next);
	}

	private void authorize(Req req) throws IOException
	{
		String redirect = req.param("redirect_uri");
		if (req.param("client_id") == null || redirect == null)
		{
			req.send(400, "application/json", "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Missing client_id or redirect_uri\"}}");
			return;
		}
		String permissions = req.params_.getOrDefault("req_perms", req.param("scope"));
		Session session = newSession(req.params_.getOrDefault("name", DEFAULT_NAME), permissions);
		String code = UUID.randomUUID().toString().replace("-", "");
		authTokens_.put(code, session);
		req.redirect(Req.addQuery(redirect, "code", code));
	}

	private void accessToken(Req req) throws IOException
	{
		Session session = authTokens_.remove(req.params_.getOrDefault("code", ""));
		if (session == null || req.param("client_id") == null || req.param("client_secret") == null)
		{
			req.send(400, "application/json", "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Error validating verification code.\"}}");
			return;
		}
		String token = req.param("client_id") + "|" + session.key_ + "|" + session.user_.uid_;
		accessTokens_.put(token, session);
		req.send(200, "text/plain", "access_token=" + Req.enc(token) + "&expires=0");
	}

	private void restServer(Req req) throws IOException
	{
		String method = req.params_.getOrDefault("method", "").toLowerCase(Locale.ROOT);
		if (req.param("api_key") == null)
		{
			error(req, 101, "Invalid API key");
			return;
		}
		if (method.equals("auth.getsession"))
		{
			Session session = authTokens_.remove(req.params_.getOrDefault("auth_token", ""));
			if (session == null)
				error(req, 100, "Invalid parameter");
			else
				req.xml(200, "<auth_getSession_response" + NS + "><session_key>" + session.key_ + "</session_key><uid>" + session.user_.uid_
						+ "</uid><expires>0</expires><secret>" + session.secret_ + "</secret></auth_getSession_response>");
			return;
		}
		Session session = sessions_.get(req.params_.getOrDefault("session_key", ""));
		if (session == null)
			session = accessTokens_.get(req.params_.getOrDefault("access_token", ""));
		if (session == null)
		{
			error(req, 102, "Session key invalid or no longer valid");
			return;
		}
		User user = session.user_;
		switch (method)
		{
		case "users.getloggedinuser":
			req.xml(200, "<users_getLoggedInUser_response" + NS + ">" + user.uid_ + "</users_getLoggedInUser_response>");
			break;
		case "users.hasapppermission":
			req.xml(200, "<users_hasAppPermission_response" + NS + ">" + (user.permissions_.contains(req.params_.getOrDefault("ext_perm", "")) ? 1 : 0)
					+ "</users_hasAppPermission_response>");
			break;
		// The fields parameter is ignored here: each listed uid that matches a known user gets
		// uid, username, first_name and last_name, whereas Facebook's users.getInfo returns the
		// fields the call asks for.
		case "users.getinfo":
			StringBuilder users = new StringBuilder();
			for (String uid : req.params_.getOrDefault("uids", "").split(","))
				for (User u : users_.values())
					if (u.uid_.equals(uid.trim()))
					{
						int space = u.name_.lastIndexOf(' ');
						users.append("<user><uid>").append(u.uid_).append("</uid><username>").append(Req.esc(u.name_.replace(" ", ".").toLowerCase(Locale.ROOT)))
								.append("</username><first_name>").append(Req.esc(space == -1 ? u.name_ : u.name_.substring(0, space)))
								.append("</first_name><last_name>").append(Req.esc(space == -1 ? "" : u.name_.substring(space + 1))).append("</last_name></user>");
					}
			req.xml(200, "<users_getInfo_response" + NS + " list=\"true\">" + users + "</users_getInfo_response>");
			break;
		case "photos.getalbums":
			StringBuilder albums = new StringBuilder();
			for (Map.Entry<String, String> album : user.albums_.entrySet())
				albums.append("<album><aid>").append(album.getKey()).append("</aid><owner>").append(user.uid_).append("</owner><name>")
						.append(Req.esc(album.getValue())).append("</name><size>").append(count(user, album.getKey())).append("</size><can_upload>1</can_upload></album>");
			req.xml(200, "<photos_getAlbums_response" + NS + " list=\"true\">" + albums + "</photos_getAlbums_response>");
			break;
		case "photos.createalbum":
			String name = req.param("name");
			if (name == null || name.isEmpty())
			{
				error(req, 100, "Invalid parameter");
				break;
			}
			String aid = user.uid_ + "_" + (nextId_++);
			user.albums_.put(aid, name);
			req.xml(200, "<photos_createAlbum_response" + NS + "><aid>" + aid + "</aid><owner>" + user.uid_ + "</owner><name>" + Req.esc(name)
					+ "</name><size>0</size></photos_createAlbum_response>");
			break;
		case "links.post":
			String url = req.param("url");
			if (url == null || url.isEmpty())
			{
				error(req, 100, "Invalid parameter");
				break;
			}
			String linkId = String.valueOf(nextId_++);
			user.posts_.add(new Post(linkId, "link", url, req.params_.getOrDefault("comment", ""), 0));
			req.xml(200, "<links_post_response" + NS + ">" + linkId + "</links_post_response>");
			break;
		case "photos.upload":
		case "video.upload":
			upload(req, user, method.startsWith("photos"));
			break;
		case "video.getuploadlimits":
			req.xml(200, "<video_getUploadLimits_response" + NS + "><length>" + MAX_VIDEO_SECONDS + "</length><size>" + MAX_VIDEO_BYTES
					+ "</size></video_getUploadLimits_response>");
			break;
		case "auth.expiresession":
			sessions_.remove(session.key_);
			req.xml(200, "<auth_expireSession_response" + NS + ">1</auth_expireSession_response>");
			break;
		case "auth.revokeauthorization":
			user.permissions_.clear();
			sessions_.values().removeIf(s -> s.user_ == user);
			accessTokens_.values().removeIf(s -> s.user_ == user);
			req.xml(200, "<auth_revokeAuthorization_response" + NS + ">1</auth_revokeAuthorization_response>");
			break;
		default:
			error(req, 3, "Unknown method");
		}
	}

	/** Keeps the photo or video that was sent (a multipart file part, or the raw body) and answers with its ids. */
	private void upload(Req req, User user, boolean photo) throws IOException
	{
		Req.Part part = req.filePart();
		byte[] data = part != null ? part.data_ : (req.parts_.isEmpty() && !req.contentType().startsWith("application/x-www-form-urlencoded") ? req.body_ : new byte[0]);
		if (data.length == 0)
		{
			error(req, photo ? 324 : 100, photo ? "Missing or invalid image file" : "Invalid parameter");
			return;
		}
		String fileName = part != null && part.fileName_ != null ? part.fileName_ : "upload";
		String id = String.valueOf(nextId_++);
		if (photo)
		{
			String aid = req.param("aid");
			if (aid == null || !user.albums_.containsKey(aid))
			{
				aid = user.albums_.isEmpty() ? user.uid_ + "_" + (nextId_++) : user.albums_.keySet().iterator().next();
				user.albums_.putIfAbsent(aid, "Mobile Uploads");
			}
			String caption = req.params_.getOrDefault("caption", "");
			Post post = new Post(id, "photo", fileName, caption, data.length);
			post.albumId_ = aid;
			user.posts_.add(post);
			req.xml(200, "<photos_upload_response" + NS + "><pid>" + id + "</pid><aid>" + aid + "</aid><owner>" + user.uid_ + "</owner><src>http://www.facebook.com/photos/"
					+ id + ".jpg</src><link>http://www.facebook.com/photo.php?pid=" + id + "</link><caption>" + Req.esc(caption) + "</caption><created>"
					+ System.currentTimeMillis() / 1000 + "</created></photos_upload_response>");
		}
		else
		{
			if (data.length > MAX_VIDEO_BYTES)
			{
				error(req, 100, "Invalid parameter");
				return;
			}
			String title = req.params_.getOrDefault("title", ""), description = req.params_.getOrDefault("description", "");
			Post post = new Post(id, "video", fileName, title, data.length);
			post.description_ = description;
			user.posts_.add(post);
			req.xml(200, "<video_upload_response" + NS + "><vid>" + id + "</vid><title>" + Req.esc(title) + "</title><description>" + Req.esc(description)
					+ "</description><link>http://www.facebook.com/video/video.php?v=" + id + "</link></video_upload_response>");
		}
	}

	private Session newSession(String name, String permissions)
	{
		User user = users_.get(name);
		if (user == null)
		{
			user = new User();
			user.uid_ = String.valueOf(nextId_++);
			user.name_ = name;
			users_.put(name, user);
		}
		grant(user, permissions);
		Session session = new Session();
		session.user_ = user;
		sessions_.put(session.key_, session);
		return session;
	}

	private static void grant(User user, String permissions)
	{
		if (permissions != null && !permissions.isEmpty())
			user.permissions_.addAll(Arrays.asList(permissions.split(",")));
	}

	private static int count(User user, String aid)
	{
		int count = 0;
		for (Post post : user.posts_)
			if (aid.equals(post.albumId_))
				count++;
		return count;
	}

	private static void error(Req req, int code, String message) throws IOException
	{
		req.xml(200, "<error_response" + NS + "><error_code>" + code + "</error_code><error_msg>" + Req.esc(message) + "</error_msg></error_response>");
	}

	private static String md5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
