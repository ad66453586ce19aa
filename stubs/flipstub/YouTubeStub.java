package flipstub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Google AuthSub sign-in on www.google.com (AuthSubRequest, which sends the browser on to "next" with a
 * single-use token; AuthSubSessionToken, which trades it for a session token) and for the YouTube GData API on
 * gdata.youtube.com and uploads.gdata.youtube.com (the user's profile, direct uploads to users/default/uploads), in
 * Google's text and Atom answers. Signatures and developer keys are taken
 * as sent; tokens must be ones it issued.
 */
public class YouTubeStub implements OutsideServices.Host
{
	public static final String DEFAULT_USERNAME = "stubtuber";
	private static final Pattern TOKEN = Pattern.compile("AuthSub\\s+token=\"?([^\"\\s]+)\"?");
	private static final String ATOM_NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
			+ " xmlns:gd=\"http://schemas.google.com/g/2005\" xmlns:yt=\"http://gdata.youtube.com/schemas/2007\"";

	/** An uploaded video. */
	public static class Video
	{
		public String id_, username_, slug_, title_, description_, category_;
		public boolean private_;
		public int size_;
		public Date published_ = new Date();
	}

	static class Token
	{
		String username_;
		boolean session_;
	}

	private final Map<String, Token> singleUse_ = new HashMap<String, Token>();
	private final Map<String, String> sessionTokens_ = new HashMap<String, String>();
	private final List<Video> videos_ = new ArrayList<Video>();

	public synchronized List<Video> videos()
	{
		return new ArrayList<Video>(videos_);
	}

	public synchronized boolean handle(Req req) throws IOException
	{
		if (req.host_.equals("www.google.com"))
		{
			if (req.path_.equals("/accounts/AuthSubRequest"))
				authSubRequest(req);
			else if (req.path_.equals("/accounts/AuthSubSessionToken"))
				sessionToken(req);
			else
				return false;
			return true;
		}
		String prefix = "/feeds/api/users/default";
		if (!req.path_.startsWith(prefix))
			return false;
		String username = sessionTokens_.get(token(req));
		if (username == null)
			req.send(401, "text/html", "<HTML><BODY>Token invalid - Invalid AuthSub token.</BODY></HTML>");
		else if (req.path_.equals(prefix))
			req.send(200, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?><entry" + ATOM_NS + "><id>http://gdata.youtube.com/feeds/api/users/"
					+ username + "</id><title>" + username + " Channel</title><author><name>" + username + "</name></author><gd:feedLink rel='http://gdata.youtube.com/schemas/2007#user.uploads' href='http://gdata.youtube.com/feeds/api/users/"
					+ username + "/uploads' countHint='" + uploads(username).size() + "'/><yt:username>" + username + "</yt:username></entry>");
		else if (req.path_.equals(prefix + "/uploads") && req.method_.equals("POST"))
			upload(req, username);
		else
			return false;
		return true;
	}

	/** The user signs in (optional "Email" parameter) and allows access; the browser goes on to "next". */
	private void authSubRequest(Req req) throws IOException
	{
		String next = req.param("next");
		if (next == null || req.param("scope") == null)
		{
			req.send(400, "text/html", "<HTML><BODY>The page you have requested cannot be displayed.</BODY></HTML>");
			return;
		}
		Token token = new Token();
		// Nobody signs in here: the account comes from an optional Email parameter and the browser
		// goes straight on to next, unlike Google, which first shows a sign-in and consent page.
		String email = req.params_.getOrDefault("Email", DEFAULT_USERNAME);
		token.username_ = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
		token.session_ = "1".equals(req.param("session"));
		String value = UUID.randomUUID().toString().replace("-", "");
		singleUse_.put(value, token);
		req.redirect(Req.addQuery(next, "token", value));
	}

	private void sessionToken(Req req) throws IOException
	{
		Token token = singleUse_.remove(token(req));
		if (token == null || !token.session_)
		{
			req.send(403, "text/html", "<HTML><BODY>Invalid AuthSub token.</BODY></HTML>");
			return;
		}
		String value = UUID.randomUUID().toString().replace("-", "");
		sessionTokens_.put(value, token.username_);
		req.send(200, "text/plain", "Token=" + value + "\n");
	}

	/** Keeps the video of a multipart/related upload (Atom metadata, then the file) and answers with its entry. */
	private void upload(Req req, String username) throws IOException
	{
		Req.Part file = req.filePart();
		String metadata = null;
		for (Req.Part part : req.parts_)
			if (part != file && metadata == null)
				metadata = part.text();
		if (file == null || file.data_.length == 0 || metadata == null || Req.element(metadata, "media:title") == null)
		{
			req.send(400, "application/vnd.google.gdata.error+xml", "<errors xmlns='http://schemas.google.com/g/2005'><error><domain>yt:validation</domain>"
					+ "<code>required</code><location type='xpath'>media:group/media:title/text()</location></error></errors>");
			return;
		}
		Video video = new Video();
		// Eleven lowercase hex characters, whereas real YouTube ids also use uppercase letters,
		// '-' and '_'.
		video.id_ = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
		video.username_ = username;
		video.slug_ = req.header("Slug");
		video.title_ = Req.element(metadata, "media:title");
		video.description_ = Req.element(metadata, "media:description");
		video.category_ = Req.element(metadata, "media:category");
		video.private_ = metadata.contains("<yt:private");
		video.size_ = file.data_.length;
		videos_.add(video);
		req.send(201, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>" + entry(video).replace("<entry>", "<entry" + ATOM_NS + ">"));
	}

	private String entry(Video video)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "<entry><id>http://gdata.youtube.com/feeds/api/videos/" + video.id_ + "</id><published>" + format.format(video.published_) + "</published><title>"
				+ video.title_ + "</title><link rel='alternate' type='text/html' href='http://www.youtube.com/watch?v=" + video.id_ + "'/><author><name>"
				+ video.username_ + "</name></author><app:control xmlns:app='http://www.w3.org/2007/app'><app:draft>yes</app:draft><yt:state name='processing'/></app:control>"
				+ "<media:group><media:title type='plain'>" + video.title_ + "</media:title><media:description type='plain'>"
				+ (video.description_ == null ? "" : video.description_) + "</media:description>"
				+ (video.category_ == null ? "" : "<media:category scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>" + video.category_ + "</media:category>")
				+ (video.private_ ? "<yt:private/>" : "") + "<yt:videoid>" + video.id_ + "</yt:videoid></media:group></entry>";
	}

	private List<Video> uploads(String username)
	{
		List<Video> result = new ArrayList<Video>();
		for (Video video : videos_)
			if (video.username_.equals(username))
				result.add(video);
		return result;
	}

	private static String token(Req req)
	{
		String header = req.header("Authorization");
		Matcher m = TOKEN.matcher(header == null ? "" : header);
		return m.find() ? m.group(1) : "";
	}
}
