package flipstub;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands in for api.twitter.com: the OAuth 1.0a sign-in (request_token, the authorize page that sends the browser
 * on to the app's callback with a verifier, access_token), account/verify_credentials and statuses/update, in
 * Twitter's query-string and XML answers. Consumer keys and signatures are taken as sent; tokens must be ones it
 * issued.
 */
public class TwitterStub implements OutsideServices.Host
{
	public static final String DEFAULT_SCREEN_NAME = "stub_user";

	/** A token and its secret, with the sign-in state that belongs to it. */
	static class Token
	{
		String token_ = "t" + UUID.randomUUID().toString().replace("-", ""), secret_ = "s" + UUID.randomUUID().toString().replace("-", "");
		String callback_, verifier_, screenName_;
	}

	/** A posted status. */
	public static class Status
	{
		public long id_;
		public String text_, screenName_, latitude_, longitude_;
		public Date created_ = new Date();
	}

	private final Map<String, Token> requestTokens_ = new HashMap<String, Token>();
	private final Map<String, Token> accessTokens_ = new HashMap<String, Token>();
	private final Map<String, Long> userIds_ = new HashMap<String, Long>();
	private final List<Status> statuses_ = new ArrayList<Status>();

	public synchronized List<Status> statuses()
	{
		return new ArrayList<Status>(statuses_);
	}

	public synchronized boolean handle(Req req) throws IOException
	{
		Map<String, String> oauth = oauthParams(req);
		switch (req.path_)
		{
		case "/oauth/request_token":
			if (oauth.get("oauth_consumer_key") == null)
			{
				req.send(401, "text/plain", "Failed to validate oauth signature and token");
				return true;
			}
			Token request = new Token();
			request.callback_ = oauth.getOrDefault("oauth_callback", "oob");
			requestTokens_.put(request.token_, request);
			req.send(200, "text/plain", "oauth_token=" + request.token_ + "&oauth_token_secret=" + request.secret_ + "&oauth_callback_confirmed=true");
			return true;
		case "/oauth/authorize":
		case "/oauth/authenticate":
			// The user signs in and allows the app: the page sends the browser on to the callback.
			Token pending = requestTokens_.get(req.param("oauth_token"));
			if (pending == null)
			{
				req.send(401, "text/html", "<html><body>This page is no longer valid.</body></html>");
				return true;
			}
			// The screen name comes from an optional screen_name parameter and no password is
			// asked, unlike Twitter, which makes the user sign in on its own page first.
			pending.screenName_ = req.params_.getOrDefault("screen_name", DEFAULT_SCREEN_NAME);
			pending.verifier_ = String.valueOf(1000000 + (long) (Math.random() * 9000000));
			if ("oob".equals(pending.callback_))
				req.send(200, "text/html", "<html><body>PIN: <code>" + pending.verifier_ + "</code></body></html>");
			else
				req.redirect(Req.addQuery(pending.callback_, "oauth_token", pending.token_, "oauth_verifier", pending.verifier_));
			return true;
		case "/oauth/access_token":
			Token authorized = requestTokens_.get(oauth.get("oauth_token"));
			if (authorized == null || authorized.verifier_ == null || !authorized.verifier_.equals(oauth.get("oauth_verifier")))
			{
				req.send(401, "text/plain", "Invalid / expired Token");
				return true;
			}
			requestTokens_.remove(authorized.token_);
			Token access = new Token();
			access.screenName_ = authorized.screenName_;
			accessTokens_.put(access.token_, access);
			req.send(200, "text/plain", "oauth_token=" + access.token_ + "&oauth_token_secret=" + access.secret_ + "&user_id=" + userId(access.screenName_)
					+ "&screen_name=" + Req.enc(access.screenName_));
			return true;
		case "/1/account/verify_credentials.xml":
		case "/1/statuses/update.xml":
			Token user = accessTokens_.get(oauth.get("oauth_token"));
			if (user == null)
			{
				req.xml(401, "<hash><request>" + Req.esc(req.path_) + "</request><error>Could not authenticate you.</error></hash>");
				return true;
			}
			if (req.path_.endsWith("verify_credentials.xml"))
				req.xml(200, userXml(user.screenName_));
			else
				update(req, user.screenName_);
			return true;
		default:
			return false;
		}
	}

	private void update(Req req, String screenName) throws IOException
	{
		String text = req.param("status");
		if (!"POST".equals(req.method_) || text == null || text.isEmpty())
		{
			req.xml(403, "<hash><request>" + Req.esc(req.path_) + "</request><error>Status is missing.</error></hash>");
			return;
		}
		Status status = new Status();
		// Ids count up from 1000 in posting order, unlike Twitter's large, non-consecutive status
		// ids.
		status.id_ = 1000 + statuses_.size();
		status.text_ = text;
		status.screenName_ = screenName;
		status.latitude_ = req.param("lat");
		status.longitude_ = req.param("long");
		statuses_.add(status);
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String geo = status.latitude_ == null || status.longitude_ == null ? "<geo/>"
				: "<geo xmlns:georss=\"http://www.georss.org/georss\"><georss:point>" + Req.esc(status.latitude_) + " " + Req.esc(status.longitude_) + "</georss:point></geo>";
		req.xml(200, "<status><created_at>" + format.format(status.created_) + "</created_at><id>" + status.id_ + "</id><text>" + Req.esc(text)
				+ "</text><source>API</source><truncated>false</truncated>" + geo + userXml(screenName) + "</status>");
	}

	private String userXml(String screenName)
	{
		int count = 0;
		for (Status status : statuses_)
			if (status.screenName_.equals(screenName))
				count++;
		return "<user><id>" + userId(screenName) + "</id><name>" + Req.esc(screenName) + "</name><screen_name>" + Req.esc(screenName)
				+ "</screen_name><statuses_count>" + count + "</statuses_count></user>";
	}

	private long userId(String screenName)
	{
		Long id = userIds_.get(screenName);
		if (id == null)
			userIds_.put(screenName, id = 50000L + userIds_.size());
		return id;
	}

	/** The oauth_ parameters from the Authorization header, the query and an url-encoded body. */
	private static Map<String, String> oauthParams(Req req)
	{
		Map<String, String> result = new HashMap<String, String>(req.params_);
		String header = req.header("Authorization");
		if (header != null && header.regionMatches(true, 0, "OAuth ", 0, 6))
		{
			for (String item : header.substring(6).split(","))
			{
				int eq = item.indexOf('=');
				if (eq == -1)
					continue;
				String value = item.substring(eq + 1).trim();
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
					value = value.substring(1, value.length() - 1);
				result.put(Req.dec(item.substring(0, eq).trim()), Req.dec(value));
			}
		}
		return result;
	}
}
