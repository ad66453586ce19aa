package flipstub;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for bit.ly: api.bit.ly/v3/shorten (xml, json or txt answers, one short url per long url) and the short
 * urls themselves on bit.ly, which redirect to the long url that was sent. Logins and api keys are taken as sent.
 */
public class BitlyStub implements OutsideServices.Host
{
	private final Map<String, String> longUrls_ = new LinkedHashMap<String, String>();

	/** The long url of a hash that it issued, or null. */
	public synchronized String longUrl(String hash)
	{
		return longUrls_.get(hash);
	}

	public synchronized boolean handle(Req req) throws IOException
	{
		if (req.host_.equals("bit.ly"))
		{
			String longUrl = longUrls_.get(req.path_.substring(1));
			if (longUrl == null)
				return false;
			req.ex_.getResponseHeaders().set("Location", longUrl);
			req.send(301, "text/html", "<html><body><a href=\"" + Req.esc(longUrl) + "\">moved here</a></body></html>");
			return true;
		}
		if (!req.path_.equals("/v3/shorten"))
			return false;
		String uri = req.param("uri"), format = req.params_.getOrDefault("format", "json");
		String error = req.param("login") == null ? "MISSING_ARG_LOGIN" : req.param("apiKey") == null ? "MISSING_ARG_APIKEY"
				: uri == null ? "MISSING_ARG_URI" : !uri.matches("(?i)https?://[^\\s/]+.*") ? "INVALID_URI" : null;
		String hash = null, url = null;
		boolean isNew = false;
		if (error == null)
		{
			for (Map.Entry<String, String> entry : longUrls_.entrySet())
				if (entry.getValue().equals(uri))
					hash = entry.getKey();
			if (isNew = hash == null)
				longUrls_.put(hash = Integer.toString(0x10000 + longUrls_.size() * 7919, 36), uri);
			url = "http://bit.ly/" + hash;
		}
		int code = error == null ? 200 : 500;
		String status = error == null ? "OK" : error;
		if (format.equals("txt"))
			req.send(code, "text/plain", error == null ? url + "\n" : status);
		else if (format.equals("xml"))
			req.xml(200, "<response><status_code>" + code + "</status_code><status_txt>" + status + "</status_txt>" + (error != null ? "<data/>"
					: "<data><url>" + url + "</url><hash>" + hash + "</hash><global_hash>" + hash + "</global_hash><long_url>" + Req.esc(uri)
					+ "</long_url><new_hash>" + (isNew ? 1 : 0) + "</new_hash></data>") + "</response>");
		else
			req.send(200, "application/json", "{\"status_code\":" + code + ",\"status_txt\":\"" + status + "\",\"data\":" + (error != null ? "[]"
					: "{\"url\":\"" + url + "\",\"hash\":\"" + hash + "\",\"global_hash\":\"" + hash + "\",\"long_url\":\""
					+ uri.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"new_hash\":" + (isNew ? 1 : 0) + "}") + "}");
		return true;
	}
}
