package flipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A stand-in replacement for the app's own service, for runs and tests: one local HTTP server that answers the
 * app's SOAP calls (POST {@value #SOAP_PATH}) and REST calls (under {@value #REST_PATH}) from in-memory state,
 * in the XML that the app's parsers read. It also serves what those answers link to: the upload target of the
 * resumable uploads, the uploaded bytes (media URLs, thumbnails), profile pictures, reshare pages, and the links
 * of the mails it "sends" (GET /outbox?to=address lists them; GET /confirm/{code} or /confirm?email=address
 * confirms a pending e-mail authorization, as a click on the mailed link would).
 */
public class FlipServiceStub {
	public static final String SOAP_PATH = "/ViewPortService.asmx";
	public static final String REST_PATH = "/api/assetsharing/rest";

	final FlipState state_ = new FlipState();
	private final HttpServer server_;
	private final ExecutorService executor_;
	private final FlipSoap soap_ = new FlipSoap(this);
	private final FlipRest rest_ = new FlipRest(this);

	/** A reply: HTTP status, content type and body. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new HashMap<String, String>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply xml(int status, String xml) {
			return new Reply(status, "application/xml; charset=utf-8", bytes(FlipXml.DECL + xml));
		}

		static Reply xml(FlipXml xml) {
			return xml(200, xml.toString());
		}

		static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", bytes(text));
		}

		/** The service's error body, read by the app for its code and message. */
		static Reply error(int status, String code, String message) {
			return xml(status, new FlipXml().open("error").el("code", code).el("message", message).close("error").toString());
		}
	}

	/** A request as the handlers see it. */
	static final class Request {
		String method, path, body, base;
		/** The same request as the outside stand-ins read it: the body and its multipart fields. */
		Req req;
		Map<String, String> query = new HashMap<String, String>();
		HttpExchange exchange;

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** The token of an "Authorization: FlipAuth token=..." header. */
		String token() {
			String h = header("Authorization");
			return h != null && h.contains("token=") ? h.substring(h.indexOf("token=") + 6).trim() : null;
		}
	}

	private FlipServiceStub(int port) throws IOException {
		server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		executor_ = Executors.newCachedThreadPool();
		server_.setExecutor(executor_);
		server_.createContext("/", this::handle);
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
	public static FlipServiceStub start(int port) throws IOException {
		FlipServiceStub stub = new FlipServiceStub(port);
		stub.server_.start();
		return stub;
	}

	public int getPort() {
		return server_.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** The value for ServerInfo's server URL (SOAP). */
	public String getSoapUrl() {
		return getBaseUrl() + SOAP_PATH;
	}

	/** The value for ServerInfo's REST URL. */
	public String getRestUrl() {
		return getBaseUrl() + REST_PATH;
	}

	public void stop() {
		server_.stop(0);
		executor_.shutdownNow();
	}

	/** Confirms every pending e-mail authorization (sign-ins, device authorizations, passwords) of that address; returns how many. */
	public int confirmAll(String email) {
		synchronized (state_) {
			return state_.confirmAll(email);
		}
	}

	/** The mails sent to that address, each as subject, a blank line and body. */
	public List<String> outbox(String to) {
		List<String> list = new ArrayList<String>();
		synchronized (state_) {
			for (String[] m : state_.outbox)
				if (m[0].equalsIgnoreCase(to))
					list.add(m[1] + "\n\n" + m[2]);
		}
		return list;
	}

	/** Puts new bytes in a medium's file, as when its owner replaces it on the service. */
	public void changeFile(String assetId, byte[] data) {
		synchronized (state_) {
			state_.assets.get(assetId).upload.data = data;
		}
	}

	public static void main(String[] args) throws IOException {
		FlipServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Service stand-in on " + stub.getBaseUrl());
		System.out.println("  server URL (SOAP): " + stub.getSoapUrl());
		System.out.println("  REST URL:          " + stub.getRestUrl());
		System.out.println("  mails: " + stub.getBaseUrl() + "/outbox?to=<address>, confirm: " + stub.getBaseUrl() + "/confirm?email=<address>");
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Request r = new Request();
			r.exchange = ex;
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getRawPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
			String q = ex.getRequestURI().getRawQuery();
			if (q != null)
				for (String p : q.split("&")) {
					int eq = p.indexOf('=');
					if (eq > 0)
						r.query.put(p.substring(0, eq), decode(p.substring(eq + 1)));
				}
			r.req = new Req(ex);
			r.body = new String(r.req.body_, "UTF-8");
			synchronized (state_) {
				reply = route(r);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.error(500, "INTERNAL_ERROR", String.valueOf(e));
		}
		for (Map.Entry<String, String> h : reply.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.getResponseHeaders().set("Content-Type", reply.type);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(reply.status, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
		if (!head && reply.body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(reply.body);
			os.close();
		}
		ex.close();
	}

	private Reply route(Request r) {
		String p = r.path;
		if (p.equals(SOAP_PATH) || (r.method.equals("POST") && r.header("SOAPAction") != null))
			return soap_.handle(r);
		if (p.startsWith(REST_PATH + "/")) {
			List<String> seg = new ArrayList<String>();
			for (String s : p.substring(REST_PATH.length() + 1).split("/"))
				if (s.length() > 0)
					seg.add(decode(s));
			return rest_.handle(r, seg);
		}
		String[] s = p.substring(1).split("/");
		String id = s.length > 1 ? decode(s[1]) : null;
		switch (s[0]) {
		case "upload":
			return uploadChunk(r, state_.uploads.get(id));
		case "content":
			return content(r, state_.uploads.get(id));
		case "thumbnail":
			return thumbnail(state_.assets.get(id));
		case "picture":
			return picture(id);
		case "r":
			return page(state_.bins.get(id) == null ? null : state_.bins.get(id).assetIds, r.base, "Shared media");
		case "s":
			return page(state_.shares.get(id) == null ? null : state_.shares.get(id).assetIds, r.base, "Shared media");
		case "confirm":
		case "reject":
			if (id == null && r.query.get("email") != null)
				return Reply.text(200, state_.confirmAll(r.query.get("email")) + " confirmed");
			return state_.resolve(id, s[0].equals("confirm")) ? Reply.text(200, s[0] + "ed") : Reply.text(404, "unknown or used link");
		case "outbox":
			StringBuilder sb = new StringBuilder();
			for (String[] m : state_.outbox)
				if (r.query.get("to") == null || m[0].equalsIgnoreCase(r.query.get("to")))
					sb.append("To: ").append(m[0]).append("\nSubject: ").append(m[1]).append("\n\n").append(m[2]).append("\n\n");
			return Reply.text(200, sb.toString());
		default:
			return Reply.text(404, "not found: " + p);
		}
	}

	String contentUrl(String base, FlipState.Upload u) {
		return base + "/content/" + u.id;
	}

	String thumbnailUrl(String base, FlipState.Asset a) {
		return base + "/thumbnail/" + a.id;
	}

	String pictureUrl(String base, String email) {
		return base + "/picture/" + email.toLowerCase();
	}

	/**
	 * One chunk of a resumable upload: a multipart form (token, checksum of the whole file, ...) with the bytes
	 * in file_upload, placed at the offset of the Content-Range header. The reply names the stored file, and once
	 * all bytes are in (the size in the media signature, or the whole-file checksum) the service provider's media id.
	 */
	private Reply uploadChunk(Request r, FlipState.Upload u) {
		if (u == null)
			return Reply.text(404, "no such upload");
		String ct = r.header("Content-Type");
		if (ct == null || !ct.contains("boundary="))
			return Reply.text(400, "multipart form expected");
		Req.Part file = null;
		for (Req.Part part : r.req.parts_)
			if (part.name_.equals("file_upload"))
				file = part;
		String token = r.req.param("token");
		byte[] data = file == null ? null : file.data_;
		if (!u.token.equals(token))
			return Reply.text(403, "invalid upload token");
		if (data == null)
			return Reply.text(400, "no file_upload part");
		long offset = 0;
		String range = r.header("Content-Range");
		if (range != null && range.contains("="))
			offset = Long.parseLong(range.substring(range.indexOf('=') + 1, range.indexOf('-')).trim());
		if (offset > u.data.length)
			return Reply.text(416, "offset " + offset + " is past the " + u.data.length + " bytes received");
		byte[] all = Arrays.copyOf(u.data, (int) offset + data.length);
		System.arraycopy(data, 0, all, (int) offset, data.length);
		u.data = all;
		u.state = "UPLOADING";
		u.modified = state_.now();
		if (u.file == null)
			u.file = file.fileName_ != null ? file.fileName_ : u.id;
		FlipXml x = new FlipXml().open("response").el("success", "true").el("localFile", u.file);
		long size = FlipState.signatureSize(u.signature);
		String checksum = r.req.params_.getOrDefault("checksum", "");
		String md5 = FlipState.md5(u.data);
		if ((size > 0 && u.data.length >= size) || md5.equalsIgnoreCase(checksum)) {
			u.spAssetId = md5;
			u.state = "UPLOADED";
			x.el("media_id", u.spAssetId).el("url", contentUrl(r.base, u));
		}
		return Reply.xml(x.close("response"));
	}

	/** The bytes of an upload, with ETag and byte ranges so that downloads can resume. */
	private Reply content(Request r, FlipState.Upload u) {
		if (u == null || u.spAssetId == null)
			return Reply.text(404, "no such media");
		boolean image = u.type != null && u.type.equalsIgnoreCase("Image");
		String etag = "\"" + FlipState.md5(u.data) + "\"";
		String range = r.header("Range");
		String ifRange = r.header("If-Range");
		Reply reply;
		if (range != null && range.startsWith("bytes=") && (ifRange == null || ifRange.equals(etag))) {
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
			if (from >= u.data.length)
				return Reply.text(416, "range not satisfiable");
			reply = new Reply(206, image ? "image/jpeg" : "video/3gpp", Arrays.copyOfRange(u.data, from, u.data.length));
			reply.headers.put("Content-Range", "bytes " + from + "-" + (u.data.length - 1) + "/" + u.data.length);
		} else {
			reply = new Reply(200, image ? "image/jpeg" : "video/3gpp", u.data);
		}
		reply.headers.put("ETag", etag);
		reply.headers.put("Accept-Ranges", "bytes");
		return reply;
	}

	/** An image's own bytes; for a video a frame drawn from its checksum. */
	private Reply thumbnail(FlipState.Asset a) {
		if (a == null || !a.active())
			return Reply.text(404, "no such media");
		if (!a.video())
			return new Reply(200, "image/jpeg", a.upload.data);
		return new Reply(200, "image/png", drawn(a.upload.spAssetId, 192, 144));
	}

	/** An account's profile picture: a square coloured after its address. */
	private Reply picture(String email) {
		if (state_.account(email) == null)
			return Reply.text(404, "no such account");
		return new Reply(200, "image/png", drawn(email.toLowerCase(), 96, 96));
	}

	private static byte[] drawn(String seed, int w, int h) {
		int hash = seed.hashCode();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(hash & 0xffffff));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(~hash & 0xffffff));
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The public page of a reshare link or a share mail: links to the media. */
	private Reply page(List<String> assetIds, String base, String title) {
		if (assetIds == null)
			return Reply.text(404, "no such page");
		StringBuilder sb = new StringBuilder("<html><head><title>" + title + "</title></head><body>");
		for (String id : assetIds) {
			FlipState.Asset a = state_.assets.get(id);
			if (a != null && a.active())
				sb.append("<p><a href=\"").append(contentUrl(base, a.upload)).append("\">").append(Req.esc(a.title)).append("</a></p>");
		}
		Reply reply = new Reply(200, "text/html; charset=utf-8", bytes(sb.append("</body></html>").toString()));
		return reply;
	}

	static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Percent-decoding only ('+' stays, as in the e-mail addresses the app puts in paths). */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] b = bytes(String.valueOf(c));
				out.write(b, 0, b.length);
			}
		}
		try {
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
