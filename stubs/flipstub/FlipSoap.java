package flipstub;

import flipstub.FlipServiceStub.Reply;
import flipstub.FlipServiceStub.Request;
import flipstub.FlipState.Account;
import flipstub.FlipState.Asset;
import flipstub.FlipState.Bin;
import flipstub.FlipState.Session;
import flipstub.FlipState.Upload;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The SOAP half of the service stand-in. Each reply is soap:Envelope/soap:Body/{method}Response/{method}Result
 * with no whitespace between the elements, as the app's envelope check demands; the result holds a bare value
 * (a result code, "true", a URL) or the child elements that the app's result classes read.
 */
final class FlipSoap {
	private static final String[] FREQUENCIES = { "Immediate", "Daily", "Weekly", "Never" };

	private final FlipServiceStub stub_;
	private final FlipState st_;

	FlipSoap(FlipServiceStub stub) {
		stub_ = stub;
		st_ = stub.state_;
	}

	Reply handle(Request r) {
		String action = r.header("SOAPAction");
		String ns = "http://tempuri.org/";
		String method = null;
		if (action != null) {
			action = action.replace("\"", "");
			method = action.substring(action.lastIndexOf('/') + 1);
			ns = action.substring(0, action.lastIndexOf('/') + 1);
		}
		if (method == null || method.length() == 0)
			return Reply.text(400, "SOAPAction expected");
		String b = r.body;
		Object result;
		switch (method) {
		case "HasPassword":
			Account acc = st_.account(FlipXml.tag(b, "email"));
			result = String.valueOf(acc != null && acc.password != null);
			break;
		case "AuthorizeDomain":
		case "AuthorizeDomainByPassword":
			result = authorizeDomain(r, method.endsWith("ByPassword"));
			break;
		case "GetDomainAuthorizationStatus":
			result = domainStatus(FlipXml.tag(b, "authorizationToken"));
			break;
		case "GetPlayTokenUrl":
			result = playTokenUrl(r);
			break;
		case "SetFavorite":
		case "SetViewCount":
			result = mark(b, method.equals("SetFavorite"));
			break;
		case "SetNotificationFrequency":
			acc = st_.authorized(FlipXml.tag(b, "authorizationToken"));
			String f = FlipXml.tag(b, "notificationFrequency");
			boolean ok = acc != null && java.util.Arrays.asList(FREQUENCIES).contains(f);
			if (ok)
				acc.frequency = f;
			result = String.valueOf(ok);
			break;
		case "GetNotificationFrequency":
			acc = st_.authorized(FlipXml.tag(b, "authorizationToken"));
			result = acc != null ? acc.frequency : "Security_Unauthorized";
			break;
		case "GetViewPortTree":
			acc = st_.authorized(FlipXml.tag(b, "authorizationToken"));
			result = acc == null ? "Security_Unauthorized" : viewPort(acc, r.base);
			break;
		case "CreateReshareChannel":
			result = createReshareChannel(r);
			break;
		case "GetReshareUrl":
			acc = st_.authorized(FlipXml.tag(b, "authToken"));
			Bin bin = st_.bins.get(FlipXml.tag(b, "channelId"));
			FlipXml x = new FlipXml();
			if (acc == null)
				x.el("result", "Security_Unauthorized");
			else if (bin == null || !bin.owner.equalsIgnoreCase(acc.email))
				x.el("result", "Error_Frame_Nonexistent");
			else
				x.el("result", "Successful").el("value", r.base + "/r/" + bin.id);
			result = x;
			break;
		case "CreateMediaInstance":
			result = createMediaInstance(b);
			break;
		case "GetMediaUploadInfo":
			result = mediaUploadInfo(r);
			break;
		case "GetMediaState":
			result = mediaState(b);
			break;
		case "AckMediaUpload":
			result = ackMediaUpload(b);
			break;
		default:
			return fault("No such method: " + method);
		}
		String content = result instanceof FlipXml ? result.toString() : Req.esc(String.valueOf(result));
		return Reply.xml(200, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><" + method + "Response xmlns=\"" + ns + "\"><" + method + "Result>" + content
				+ "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>");
	}

	private Reply fault(String message) {
		return Reply.xml(500, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
				+ Req.esc(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
	}

	/**
	 * Authorizes a device for an account. By e-mail the account is created if new and the token stays Pending until
	 * the mailed link is followed; by password the token is Successful at once.
	 */
	private FlipXml authorizeDomain(Request r, boolean byPassword) {
		String b = r.body;
		String email = FlipXml.tag(b, "emailAddress");
		FlipXml x = new FlipXml();
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return x.el("result", "Error_Invalid_Parameter").el("authorizationToken", "");
		Account a = st_.account(email);
		if (a == null) {
			if (byPassword)
				return x.el("result", "Error_Account_Nonexistent").el("authorizationToken", "");
			a = st_.newAccount(email, FlipXml.tag(b, "name"));
		}
		if (a.disabled || (byPassword && !FlipState.passwordMatches(a.password, FlipXml.tag(b, "passwordHash"))))
			return x.el("result", "Security_Unauthorized").el("authorizationToken", "");
		final Session s = st_.newSession(a, FlipXml.tag(b, "deviceId"), FlipXml.tag(b, "deviceName"), byPassword ? "SUCCESSFUL" : "PENDING");
		if (!byPassword)
			st_.askConfirmation(r.base, a.email, "Authorize " + s.deviceName, "Allow the device \"" + s.deviceName + "\" to use your account?",
					() -> s.status = "SUCCESSFUL", () -> s.status = "REJECTED");
		return x.el("result", "Successful").el("authorizationToken", s.token);
	}

	private FlipXml domainStatus(String token) {
		Session s = token == null ? null : st_.sessions.get(token);
		FlipXml x = new FlipXml();
		if (s == null)
			return x.el("result", "Security_Unauthorized").el("status", "Invalid").el("migrationPending", "false");
		String status = s.status.equals("SUCCESSFUL") ? "Successful" : s.status.equals("PENDING") ? "Pending" : "Rejected";
		return x.el("result", "Successful").el("status", status).el("migrationPending", "false");
	}

	private String playTokenUrl(Request r) {
		if (st_.authorized(FlipXml.tag(r.body, "authorizationToken")) == null)
			return "Security_Unauthorized";
		String token = FlipXml.tag(r.body, "playToken");
		Asset a = token == null ? null : st_.assetByPlayToken(token);
		if (a == null || !a.active())
			return "Error_Media_Nonexistent";
		return stub_.contentUrl(r.base, a.upload) + (token.equals(a.hbToken) ? "?quality=high" : "?quality=low");
	}

	/** SetFavorite and SetViewCount: the caller's own favourite flag or view count of a medium. */
	private String mark(String b, boolean favorite) {
		Account acc = st_.authorized(FlipXml.tag(b, "authorizationToken"));
		if (acc == null)
			return "Security_Unauthorized";
		String id = FlipXml.tag(b, "mediaInstanceId");
		String frameId = FlipXml.tag(b, "frameId");
		if (id == null || st_.assets.get(id) == null)
			return "Error_Media_Nonexistent";
		if (FlipXml.given(frameId) && st_.bin(frameId) == null && !frameId.equals(myChannelId(acc)))
			return "Error_Frame_Nonexistent";
		if (favorite) {
			if ("true".equalsIgnoreCase(FlipXml.tag(b, "favoriteState")))
				acc.favorites.add(id);
			else
				acc.favorites.remove(id);
		} else {
			acc.views.put(id, acc.views(id) + 1);
		}
		return "Successful";
	}

	private String createReshareChannel(Request r) {
		String b = r.body;
		Account acc = st_.authorized(FlipXml.tag(b, "authToken"));
		if (acc == null)
			return "Security_Unauthorized";
		String id = FlipXml.tag(b, "channelId");
		if (id == null || st_.bins.containsKey(id))
			return id == null ? "Error_Invalid_Parameter" : "Error_Frame_AlreadyExists";
		Bin bin = new Bin();
		bin.id = id;
		bin.owner = acc.email;
		bin.type = FlipXml.tag(b, "channelType");
		bin.title = FlipXml.tag(b, "subject");
		bin.message = FlipXml.tag(b, "message");
		bin.share = true;
		bin.download = true;
		for (String m : FlipXml.tags(FlipXml.inner(b, "mediaIds"), "guid")) {
			if (st_.assets.get(m) == null)
				return "Error_Media_Nonexistent";
			bin.assetIds.add(m);
		}
		for (String to : FlipXml.tags(FlipXml.inner(b, "recipients"), "string"))
			bin.recipients.put(to, st_.friendlyName(to));
		bin.created = bin.modified = st_.now();
		st_.bins.put(id, bin);
		for (String to : bin.recipients.keySet())
			st_.mail(to, acc.name + ": " + bin.title, bin.message + "\n" + r.base + "/r/" + bin.id);
		return "Successful";
	}

	private String createMediaInstance(String b) {
		Account acc = st_.authorized(FlipXml.tag(b, "authToken"));
		if (acc == null)
			return "Security_Unauthorized";
		String id = FlipXml.tag(b, "mediaInstanceId");
		String type = FlipXml.tag(b, "type");
		if (id == null || type == null || !(type.equalsIgnoreCase("Video") || type.equalsIgnoreCase("Image")))
			return "Error_Invalid_Parameter";
		if (st_.assets.containsKey(id))
			return "Error_Media_AlreadyExists";
		Asset a = new Asset();
		a.id = id;
		a.owner = acc.email;
		a.type = type.toUpperCase();
		a.title = FlipXml.given(FlipXml.tag(b, "title")) ? FlipXml.tag(b, "title") : "";
		a.signature = FlipXml.tag(b, "signature");
		a.width = number(FlipXml.tag(b, "width"));
		a.height = number(FlipXml.tag(b, "height"));
		a.duration = number(FlipXml.tag(b, "duration"));
		a.created = a.modified = st_.now();
		try {
			a.created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(FlipXml.tag(b, "created"));
		} catch (ParseException | NullPointerException e) {
			// keeps the time of the call
		}
		st_.assets.put(id, a);
		return "Successful";
	}

	/** The upload target for a signature: the upload of that signature still open, or a new one bound to its media instance. */
	private Object mediaUploadInfo(Request r) {
		Account acc = st_.authorized(FlipXml.tag(r.body, "authToken"));
		String sig = FlipXml.tag(r.body, "mediaSignature");
		if (acc == null)
			return "Security_Unauthorized";
		Upload u = st_.uploadBySignature(acc, sig);
		if (u == null || u.completed()) {
			u = new Upload();
			u.id = FlipState.guid();
			u.owner = acc.email;
			u.signature = sig;
			u.token = FlipState.guid();
			u.format = "WMV";
			for (Asset a : st_.assets.values())
				if (a.owner.equalsIgnoreCase(acc.email) && sig != null && sig.equals(a.signature)) {
					u.type = a.type.equals("VIDEO") ? "Video" : "Image";
					u.width = a.width;
					u.height = a.height;
					u.duration = a.duration;
				}
			u.created = u.modified = st_.now();
			st_.uploads.put(u.id, u);
		}
		return new FlipXml().el("uploadUrl", r.base + "/upload/" + u.id).el("headerData", "token=" + u.token);
	}

	private Object mediaState(String b) {
		if (st_.authorized(FlipXml.tag(b, "authToken")) == null)
			return "Security_Unauthorized";
		String id = FlipXml.tag(b, "mediaId");
		Asset a = id == null ? null : st_.assets.get(id);
		String state = a == null ? "SharingState_Invalid" : a.active() ? "SharingState_Active" : "SharingState_PendingUpload";
		return new FlipXml().open("mediaStates").open("mediaState").el("mediaId", id).el("state", state).close("mediaState").close("mediaStates");
	}

	/** Confirms that the bytes of a signature arrived (assetId is the id the upload target gave) and activates its media instances. */
	private String ackMediaUpload(String b) {
		Account acc = st_.authorized(FlipXml.tag(b, "authToken"));
		if (acc == null)
			return "Security_Unauthorized";
		String sig = FlipXml.tag(b, "mediaSignature");
		String spId = FlipXml.tag(b, "assetId");
		Upload u = null;
		for (Upload x : st_.uploads.values())
			if (x.owner.equalsIgnoreCase(acc.email) && x.spAssetId != null && x.spAssetId.equals(spId) && x.signature != null && x.signature.equals(sig))
				u = x;
		if (u == null)
			return "Error_Media_Nonexistent";
		u.state = "COMPLETED";
		u.modified = st_.now();
		for (Asset a : st_.assets.values())
			if (a.owner.equalsIgnoreCase(acc.email) && sig.equals(a.signature) && !a.active())
				st_.attach(a, u);
		return "Successful";
	}

	/** The id of an account's own "MyChannel" frame, which holds all its media. */
	static String myChannelId(Account a) {
		return UUID.nameUUIDFromBytes(("mychannel:" + a.email.toLowerCase()).getBytes()).toString();
	}

	/**
	 * The account's view port: its own channels (sent), the channels it receives grouped by sender, and the named
	 * collections Favorites, New (received media it has not viewed) and Snapshots.
	 */
	private FlipXml viewPort(Account acc, String base) {
		Set<String> inTree = new LinkedHashSet<String>();
		Set<String> received = new LinkedHashSet<String>();
		FlipXml x = new FlipXml().open("FlipShare").open("FlipChannelObject").open("sent");
		List<Bin> own = new ArrayList<Bin>();
		own.add(st_.myChannel(acc));
		for (Bin bin : st_.channels())
			if ("STANDARD".equals(bin.type) && bin.owner.equalsIgnoreCase(acc.email))
				own.add(bin);
		sender(x, acc, own, base, acc, inTree);
		x.close("sent").open("received");
		Map<String, List<Bin>> bySender = new LinkedHashMap<String, List<Bin>>();
		for (Bin bin : st_.channels())
			if ("STANDARD".equals(bin.type) && !bin.owner.equalsIgnoreCase(acc.email) && containsIgnoreCase(bin.recipients.keySet(), acc.email)) {
				if (!bySender.containsKey(bin.owner))
					bySender.put(bin.owner, new ArrayList<Bin>());
				bySender.get(bin.owner).add(bin);
			}
		for (Map.Entry<String, List<Bin>> e : bySender.entrySet())
			sender(x, st_.account(e.getKey()), e.getValue(), base, acc, received);
		inTree.addAll(received);
		x.close("received").open("mediaCollections");
		List<String> favorites = new ArrayList<String>(), fresh = new ArrayList<String>(), snapshots = new ArrayList<String>();
		for (String id : inTree) {
			if (acc.favorites.contains(id))
				favorites.add(id);
			if (received.contains(id) && acc.views(id) == 0)
				fresh.add(id);
			if (!st_.assets.get(id).video())
				snapshots.add(id);
		}
		collection(x, "Favorites", favorites);
		collection(x, "New", fresh);
		collection(x, "Snapshots", snapshots);
		return x.close("mediaCollections").close("FlipChannelObject").close("FlipShare");
	}

	private void sender(FlipXml x, Account owner, List<Bin> bins, String base, Account viewer, Set<String> ids) {
		x.open("account").el("email", owner.email).open("domain").el("senderName", owner.name);
		for (Bin bin : bins) {
			x.open("channel").el("channelId", bin.id).el("channelType", bin.type.equals("MyChannel") ? "MyChannel" : "Standard")
					.el("channelName", bin.title).el("channelDesc", bin.description).open("permissions");
			if (bin.share)
				x.el("permission", "Permission_Reshare").el("permission", "Permission_Broadcast");
			if (bin.download)
				x.el("permission", "Permission_Download");
			x.close("permissions").open("media");
			for (String id : bin.assetIds) {
				Asset a = st_.assets.get(id);
				if (a != null && a.active()) {
					media(x, a, base, viewer);
					ids.add(id);
				}
			}
			x.close("media").close("channel");
		}
		x.close("domain").close("account");
	}

	private void media(FlipXml x, Asset a, String base, Account viewer) {
		int w = Math.max(1, a.width), h = Math.max(1, a.height);
		x.open("media").el("mediaId", a.id).el("mediaType", a.video() ? "Video" : "Image").el("mediaTitle", a.title).el("description", a.description)
				.el("mediaUrl", stub_.contentUrl(base, a.upload)).el("width", w).el("height", h).el("duration", a.duration)
				.el("thumbnailUrl", stub_.thumbnailUrl(base, a)).el("thumbnailWidth", w >= h ? 192 : Math.max(1, 192 * w / h))
				.el("thumbnailHeight", w >= h ? Math.max(1, 192 * h / w) : 192).el("highBandwidthToken", a.hbToken).el("lowBandwidthToken", a.lbToken)
				.el("created", FlipXml.date(a.created)).el("shared", FlipXml.date(a.modified)).el("favorite", viewer.favorites.contains(a.id))
				.el("assetId", a.id).close("media");
	}

	private static void collection(FlipXml x, String name, List<String> ids) {
		x.open("NamedMediaCollection").el("name", name);
		for (String id : ids)
			x.el("mediaId", id);
		x.close("NamedMediaCollection");
	}

	static boolean containsIgnoreCase(Set<String> set, String s) {
		for (String e : set)
			if (e.equalsIgnoreCase(s))
				return true;
		return false;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
