package flipstub;

import flipstub.FlipServiceStub.Reply;
import flipstub.FlipServiceStub.Request;
import flipstub.FlipState.Account;
import flipstub.FlipState.Asset;
import flipstub.FlipState.Bin;
import flipstub.FlipState.Comment;
import flipstub.FlipState.Contact;
import flipstub.FlipState.Group;
import flipstub.FlipState.Session;
import flipstub.FlipState.Share;
import flipstub.FlipState.Upload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The REST half of the service stand-in (paths under {@value FlipServiceStub#REST_PATH}). Calls other than account
 * creation, account status, password reset and sessions need "Authorization: FlipAuth token=..." of a confirmed
 * session. Lists come in pages with a paginationResult; errors as an error body with code and message.
 */
final class FlipRest {
	private static final int PAGE = 20;

	private final FlipServiceStub stub_;
	private final FlipState st_;

	FlipRest(FlipServiceStub stub) {
		stub_ = stub;
		st_ = stub.state_;
	}

	Reply handle(Request r, List<String> s) {
		String m = r.method;
		String head = s.isEmpty() ? "" : s.get(0);
		int n = s.size();
		if (head.equals("accounts") && !(n > 1 && s.get(1).equals("self"))) {
			if (n == 1 && m.equals("POST"))
				return createAccount(r);
			if (n == 3 && s.get(2).equals("accountstatus") && m.equals("GET")) {
				Account a = st_.account(s.get(1));
				return Reply.xml(new FlipXml().open("accountStatus").el("username", s.get(1)).el("status", a == null ? "NONEXISTENT" : a.status()).close("accountStatus"));
			}
			if (n == 3 && s.get(2).equals("passwordresets") && m.equals("POST"))
				return passwordReset(r, s.get(1));
		}
		if (head.equals("sessions"))
			return sessions(r, n > 1 ? s.get(1) : null);
		if (n == 4 && s.get(2).equals("sharedestinations") && m.equals("GET") && r.query.containsKey("token"))
			return destinationToken(r.query.get("token"), s.get(3));
		Account me = st_.authorized(r.token());
		if (me == null)
			return Reply.error(401, "UNAUTHORIZED", "No valid session for this token");
		switch (head) {
		case "accounts":
			if (n == 2 && m.equals("PUT"))
				return updateAccount(r, me, s.get(1));
			if (n >= 3 && s.get(2).equals("contacts"))
				return m.equals("POST") ? createContact(r, me) : contacts(r, me);
			if (n >= 3 && s.get(2).equals("contactgroups"))
				return groups(r, me, n > 3 ? s.get(3) : null, n > 4 ? s.get(4) : null);
			if (n == 4 && s.get(2).equals("sharedestinations") && m.equals("PUT"))
				return registerDestination(r, me, s.get(3));
			if (n == 3 && s.get(2).equals("picture"))
				return Reply.xml(new FlipXml().open("picture").el("pictureId", UUID.nameUUIDFromBytes(me.email.toLowerCase().getBytes()))
						.el("provider", "FLIPSHARE").el("shareable", "true").el("url", stub_.pictureUrl(r.base, me.email)).close("picture"));
			break;
		case "bins":
			return bins(r, me, s);
		case "assets":
			return assets(r, me, s);
		case "uploads":
			return uploads(r, me, s);
		case "shares":
			return shares(r, me, s);
		}
		return Reply.error(404, "NOT_FOUND", "No such resource: " + r.path);
	}

	// ---- accounts and sessions

	private Reply createAccount(Request r) {
		String email = FlipXml.tag(r.body, "username");
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return Reply.error(400, "INVALID_PARAMETER", "Invalid e-mail address: " + email);
		if (st_.account(email) != null)
			return Reply.error(409, "ALREADY_EXISTS", "An account for " + email + " already exists");
		Account a = st_.newAccount(email, FlipXml.tag(r.body, "friendlyName"));
		return Reply.xml(account(new FlipXml(), a));
	}

	private static FlipXml account(FlipXml x, Account a) {
		return x.open("account").el("username", a.email).el("friendlyName", a.name).el("status", a.status()).close("account");
	}

	/** A new password waits for the mailed link to be followed. */
	private Reply passwordReset(Request r, String email) {
		final Account a = st_.account(email);
		if (a == null)
			return Reply.error(404, "NOT_FOUND", "No account for " + email);
		String password = FlipXml.tag(r.body, "password");
		if (!FlipXml.given(password))
			return Reply.error(400, "INVALID_PARAMETER", "No password");
		a.pendingPassword = password;
		st_.askConfirmation(r.base, a.email, "Confirm your new password", "Use the new password for " + a.email + "?", () -> {
			a.password = a.pendingPassword;
			a.pendingPassword = null;
		}, () -> a.pendingPassword = null);
		return Reply.xml(new FlipXml().open("passwordReset").el("username", a.email).el("status", a.status()).close("passwordReset"));
	}

	private Reply updateAccount(Request r, Account me, String email) {
		if (!me.email.equalsIgnoreCase(email))
			return Reply.error(403, "FORBIDDEN", "Not your account");
		String name = FlipXml.tag(r.body, "friendlyName"), password = FlipXml.tag(r.body, "password");
		if (FlipXml.given(name))
			me.name = name;
		if (FlipXml.given(password)) {
			me.password = password;
			me.pendingPassword = null;
		}
		return Reply.xml(account(new FlipXml(), me));
	}

	private Reply sessions(Request r, String token) {
		if (token == null && r.method.equals("POST")) {
			String scheme = FlipXml.tag(r.body, "authScheme");
			String acc = FlipXml.inner(r.body, "account"), dev = FlipXml.inner(r.body, "device");
			Account a = st_.account(FlipXml.tag(acc, "username"));
			if (a == null)
				return Reply.error(404, "NOT_FOUND", "No account for " + FlipXml.tag(acc, "username"));
			if (a.disabled)
				return Reply.error(403, "ACCOUNT_DISABLED", "The account is disabled");
			final Session sn;
			if ("AUTH_BY_EMAIL".equals(scheme)) {
				sn = st_.newSession(a, FlipXml.tag(dev, "deviceId"), FlipXml.tag(dev, "name"), "PENDING");
				st_.askConfirmation(r.base, a.email, "Sign in on " + sn.deviceName, "Sign in to your account on \"" + sn.deviceName + "\"?",
						() -> sn.status = "SUCCESSFUL", () -> sn.status = "REJECTED");
			} else if ("AUTH_USING_ACCOUNT_CREDENTIALS".equals(scheme)) {
				if (a.password == null || !a.password.equals(FlipXml.tag(acc, "password")))
					return Reply.error(401, "UNAUTHORIZED", "Wrong e-mail address or password");
				sn = st_.newSession(a, FlipXml.tag(dev, "deviceId"), FlipXml.tag(dev, "name"), "SUCCESSFUL");
			} else {
				return Reply.error(400, "INVALID_PARAMETER", "Unknown authScheme " + scheme);
			}
			return session(sn);
		}
		Session sn = token == null ? null : st_.sessions.get(token);
		if (sn == null)
			return Reply.error(404, "NOT_FOUND", "No such session");
		if (r.method.equals("DELETE")) {
			st_.sessions.remove(token);
			return Reply.xml(200, "<session><authToken>" + token + "</authToken><authStatus>DELETED</authStatus></session>");
		}
		return session(sn);
	}

	private static Reply session(Session sn) {
		return Reply.xml(new FlipXml().open("session").el("authToken", sn.token).el("authStatus", sn.status).el("username", sn.account.email).close("session"));
	}

	/** PUT sharedestinations/{id}: keeps the OAuth token of a destination; an empty token removes it. */
	private Reply registerDestination(Request r, Account me, String id) {
		String token = FlipXml.tag(r.body, "oauthToken");
		if (FlipXml.given(token))
			me.destinations.put(id.toUpperCase(), new String[] { token, FlipXml.tag(r.body, "oauthKey"), FlipXml.tag(r.body, "oauthExtra") });
		else
			me.destinations.remove(id.toUpperCase());
		return Reply.xml(new FlipXml().open("destination").el("destinationId", id).el("registered", FlipXml.given(token)).close("destination"));
	}

	/** GET sharedestinations/{id}?token=...: the registered token as a plain "access_token=..." body. */
	private Reply destinationToken(String token, String id) {
		Account me = st_.authorized(token);
		String[] d = me == null ? null : me.destinations.get(id.toUpperCase());
		return d == null ? Reply.error(404, "NOT_FOUND", "No " + id + " destination") : Reply.text(200, "access_token=" + d[0]);
	}

	// ---- contacts and groups

	private Reply contacts(Request r, Account me) {
		int rev = r.query.containsKey("revisionNumber") ? Integer.parseInt(r.query.get("revisionNumber")) : 0;
		List<Contact> list = new ArrayList<Contact>();
		for (Contact c : me.contacts.values())
			if (c.revision > rev && (rev > 0 || !c.deleted))
				list.add(c);
		int start = start(r), max = r.query.containsKey("maxItems") ? Integer.parseInt(r.query.get("maxItems")) : PAGE;
		List<Contact> page = list.subList(Math.min(start, list.size()), Math.min(start + max, list.size()));
		FlipXml x = new FlipXml().open("contactList").page(start, page.size(), list.size()).el("revisionNumber", me.contactsRevision).open("contacts");
		for (Contact c : page)
			contact(x, c, true, r.base);
		return Reply.xml(x.close("contacts").close("contactList"));
	}

	private void contact(FlipXml x, Contact c, boolean full, String base) {
		x.open("contact").el("contactId", c.id);
		if (full) {
			String email = c.email();
			Account a = st_.account(email);
			int uses = 0;
			for (Share s : st_.shares.values())
				if (email != null && FlipSoap.containsIgnoreCase(s.recipients.keySet(), email))
					uses++;
			x.el("revisionNumber", c.revision).el("firstName", c.first).el("lastName", c.last).el("friendlyName", a != null ? a.name : (c.first + " " + c.last).trim())
					.el("profilePhotoLink", a != null ? stub_.pictureUrl(base, a.email) : "").el("usageCount", uses).el("favorite", "false").el("deleted", c.deleted);
		}
		x.open("contactDetails");
		for (String[] d : c.details) {
			x.open("contactDetail");
			if (full)
				x.el("contactDetailId", d[0]);
			x.el("type", d[1]);
			if (full)
				x.el("subtype", d[2]);
			x.el("value", d[3]);
			if (full)
				x.el("description", d[4]).el("preferred", d[5]);
			x.close("contactDetail");
		}
		x.close("contactDetails").close("contact");
	}

	private Reply createContact(Request r, Account me) {
		List<String> details = FlipXml.blocks(r.body, "contactDetail");
		for (String d : details) {
			Contact existing = "EMAIL_ADDRESS".equalsIgnoreCase(FlipXml.tag(d, "type")) ? st_.contactByEmail(me, FlipXml.tag(d, "value")) : null;
			if (existing != null)
				return created(existing);
		}
		String first = FlipXml.tag(r.body, "firstName"), last = FlipXml.tag(r.body, "lastName");
		Contact c = st_.newContact(me, FlipXml.given(first) ? first : "", FlipXml.given(last) ? last : "");
		for (String d : details)
			c.details.add(new String[] { FlipState.guid(), FlipXml.tag(d, "type"), given(FlipXml.tag(d, "subtype"), "PERSONAL"), FlipXml.tag(d, "value"),
					given(FlipXml.tag(d, "description"), ""), given(FlipXml.tag(d, "preferred"), "false") });
		return created(c);
	}

	private static Reply created(Contact c) {
		return Reply.xml(new FlipXml().open("contact").el("contactId", c.id).el("revisionNumber", c.revision).close("contact"));
	}

	private Contact contactFor(Account me, String email) {
		Contact c = st_.contactByEmail(me, email);
		if (c == null) {
			c = st_.newContact(me, email, "");
			c.details.add(new String[] { FlipState.guid(), "EMAIL_ADDRESS", "PERSONAL", email, "", "true" });
		}
		return c;
	}

	private Reply groups(Request r, Account me, String groupId, String contactId) {
		if (groupId == null) {
			if (r.method.equals("POST")) {
				Group g = new Group();
				g.id = FlipState.guid();
				g.name = FlipXml.tag(r.body, "groupName");
				for (String id : FlipXml.tags(r.body, "contactId"))
					if (me.contacts.containsKey(id))
						g.contactIds.add(id);
				me.groups.put(g.id, g);
				return Reply.xml(new FlipXml().open("contactGroup").el("groupId", g.id).el("groupName", g.name).close("contactGroup"));
			}
			List<Group> list = new ArrayList<Group>(me.groups.values());
			int start = start(r);
			List<Group> page = list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size()));
			FlipXml x = new FlipXml().open("contactGroupList").page(start, page.size(), list.size()).open("contactGroups");
			for (Group g : page)
				x.open("contactGroup").el("groupId", g.id).el("groupName", g.name).el("contactCount", g.contactIds.size()).close("contactGroup");
			return Reply.xml(x.close("contactGroups").close("contactGroupList"));
		}
		Group g = me.groups.get(groupId);
		if (g == null)
			return Reply.error(404, "NOT_FOUND", "No such group");
		if (r.method.equals("DELETE")) {
			if (contactId == null)
				me.groups.remove(groupId);
			else
				g.contactIds.remove(contactId);
			return Reply.xml(200, "<contactGroup><groupId>" + g.id + "</groupId></contactGroup>");
		}
		if (r.method.equals("PUT")) {
			if (FlipXml.given(FlipXml.tag(r.body, "groupName")))
				g.name = FlipXml.tag(r.body, "groupName");
			g.contactIds.clear();
			for (String c : FlipXml.blocks(FlipXml.inner(r.body, "contacts"), "contact")) {
				String id = FlipXml.tag(c, "contactId");
				String email = FlipXml.tag(c, "value");
				if (id == null || !me.contacts.containsKey(id))
					id = FlipXml.given(email) ? contactFor(me, email).id : null;
				if (id != null && !g.contactIds.contains(id))
					g.contactIds.add(id);
			}
		}
		FlipXml x = new FlipXml().open("contactGroup").el("groupId", g.id).el("groupName", g.name).open("contacts");
		for (String id : g.contactIds)
			if (me.contacts.get(id) != null && me.contacts.get(id).email() != null)
				contact(x, me.contacts.get(id), false, r.base);
		return Reply.xml(x.close("contacts").close("contactGroup"));
	}

	// ---- channels (bins)

	private Reply bins(Request r, Account me, List<String> s) {
		String m = r.method;
		if (s.size() == 1 && m.equals("POST")) {
			Bin bin = new Bin();
			bin.id = FlipState.guid();
			bin.owner = me.email;
			bin.type = "STANDARD";
			bin.created = bin.modified = st_.now();
			readBin(r.body, bin);
			st_.bins.put(bin.id, bin);
			return Reply.xml(new FlipXml().open("bin").el("binId", bin.id).el("title", bin.title).el("description", bin.description).el("type", bin.type).close("bin"));
		}
		Bin bin = s.size() < 2 ? null : m.equals("GET") ? st_.bin(s.get(1)) : st_.bins.get(s.get(1));
		if (bin == null)
			return Reply.error(404, "NOT_FOUND", "No such channel");
		boolean owner = bin.owner.equalsIgnoreCase(me.email);
		if (!owner && !(m.equals("GET") && FlipSoap.containsIgnoreCase(bin.recipients.keySet(), me.email)))
			return Reply.error(403, "FORBIDDEN", "Not your channel");
		String sub = s.size() > 2 ? s.get(2) : "";
		String item = s.size() > 3 ? s.get(3) : null;
		if (sub.equals("") && m.equals("DELETE")) {
			st_.bins.remove(bin.id);
			return Reply.xml(200, "<bin><binId>" + bin.id + "</binId></bin>");
		}
		if (sub.equals("") && m.equals("PUT")) {
			readBin(r.body, bin);
			bin.modified = st_.now();
			return Reply.xml(200, "<bin><binId>" + bin.id + "</binId></bin>");
		}
		if (sub.equals("recipients")) {
			if (m.equals("POST")) {
				String email = FlipXml.tag(r.body, "username");
				if (email == null || !email.contains("@"))
					return Reply.error(400, "INVALID_PARAMETER", "Invalid recipient " + email);
				String name = FlipXml.tag(r.body, "friendlyName");
				bin.recipients.put(email, FlipXml.given(name) ? name : st_.friendlyName(email));
				bin.modified = st_.now();
				st_.mail(email, me.name + " added you to \"" + bin.title + "\"", bin.description);
			} else if (m.equals("DELETE")) {
				for (String e : new ArrayList<String>(bin.recipients.keySet()))
					if (e.equalsIgnoreCase(item))
						bin.recipients.remove(e);
			}
			FlipXml x = new FlipXml().open("binRecipients").el("binId", bin.id).open("recipients");
			for (String e : bin.recipients.keySet())
				x.open("recipient").el("username", e).el("friendlyName", bin.recipients.get(e)).close("recipient");
			return Reply.xml(x.close("recipients").close("binRecipients"));
		}
		if (sub.equals("binentries")) {
			if (m.equals("GET")) {
				int start = start(r);
				List<String> ids = bin.assetIds;
				List<String> page = ids.subList(Math.min(start, ids.size()), Math.min(start + PAGE, ids.size()));
				FlipXml x = new FlipXml().open("binEntryList").page(start, page.size(), ids.size()).open("binEntries");
				for (String id : page)
					asset(x.open("binEntry").el("binEntryId", id), st_.assets.get(id), me, r.base, false).close("binEntry");
				return Reply.xml(x.close("binEntries").close("binEntryList"));
			}
			String id = m.equals("POST") ? FlipXml.tag(r.body, "assetId") : item;
			if (id == null || st_.assets.get(id) == null || (m.equals("DELETE") && !bin.assetIds.contains(id)))
				return Reply.error(404, "NOT_FOUND", "No such asset " + id);
			if (m.equals("POST") && !bin.assetIds.contains(id))
				bin.assetIds.add(id);
			if (m.equals("DELETE"))
				bin.assetIds.remove(id);
			bin.modified = st_.now();
			return Reply.xml(new FlipXml().open("binEntry").el("binEntryId", id).open("asset").el("assetId", id).close("asset").close("binEntry"));
		}
		return Reply.error(404, "NOT_FOUND", "No such resource: " + r.path);
	}

	private static void readBin(String body, Bin bin) {
		bin.title = given(FlipXml.tag(body, "title"), "");
		bin.description = given(FlipXml.tag(body, "description"), "");
		bin.share = allowed(body, "SHARE", bin.share);
		bin.download = allowed(body, "DOWNLOAD", bin.download);
	}

	/** Whether the body's last permission of that name is ALLOWED; otherwise where it names none. */
	private static boolean allowed(String body, String name, boolean otherwise) {
		boolean allowed = otherwise;
		for (String p : FlipXml.blocks(body, "permission"))
			if (name.equalsIgnoreCase(FlipXml.tag(p, "name")))
				allowed = "ALLOWED".equalsIgnoreCase(FlipXml.tag(p, "value"));
		return allowed;
	}

	// ---- assets and uploads

	/** An asset as the viewer sees it; outside the asset's own resource an empty description is left out. */
	private FlipXml asset(FlipXml x, Asset a, Account viewer, String base, boolean detail) {
		int w = Math.max(1, a.width), h = Math.max(1, a.height);
		x.open("asset").el("assetId", a.id).el("title", a.title);
		if (detail)
			x.el("description", a.description);
		else
			x.opt("description", a.description);
		return x.el("type", a.type)
				.el("state", a.active() ? "ACTIVE" : "PENDING_UPLOAD").el("width", w).el("height", h).el("duration", a.duration)
				.el("favorite", viewer.favorites.contains(a.id)).el("thumbnailUrl", stub_.thumbnailUrl(base, a))
				.el("thumbnailWidth", w >= h ? 192 : Math.max(1, 192 * w / h)).el("thumbnailHeight", w >= h ? Math.max(1, 192 * h / w) : 192)
				.el("userViewCount", viewer.views(a.id)).el("createdAt", FlipXml.date(a.created)).el("modifiedAt", FlipXml.date(a.modified))
				.open("owner").el("username", a.owner).el("friendlyName", st_.friendlyName(a.owner)).close("owner").close("asset");
	}

	private Reply assets(Request r, Account me, List<String> s) {
		if (s.size() == 1 && r.method.equals("POST")) {
			String sig = FlipXml.tag(r.body, "signature");
			Upload u = st_.uploadBySignature(me, sig);
			if (u == null)
				return Reply.error(404, "NOT_FOUND", "No upload with that signature");
			Asset a = null;
			for (Asset x : st_.assets.values())
				if (x.upload == u)
					a = x;
			if (a == null) {
				a = new Asset();
				a.id = FlipState.guid();
				a.owner = me.email;
				a.type = "IMAGE".equalsIgnoreCase(u.type) ? "IMAGE" : "VIDEO";
				a.title = u.file != null ? u.file : u.id;
				a.signature = sig;
				a.duration = u.duration;
				a.created = st_.now();
				st_.attach(a, u);
				st_.assets.put(a.id, a);
			}
			String title = FlipXml.tag(r.body, "title"), description = FlipXml.tag(r.body, "description");
			if (FlipXml.given(title))
				a.title = title;
			if (FlipXml.given(description))
				a.description = description;
			return Reply.xml(asset(new FlipXml(), a, me, r.base, true));
		}
		Asset a = s.size() > 1 ? st_.assets.get(s.get(1)) : null;
		if (a == null)
			return Reply.error(404, "NOT_FOUND", "No such asset");
		if (s.size() == 3 && s.get(2).equals("assetformats")) {
			if (!a.active())
				return Reply.error(404, "NOT_FOUND", "The asset has no media yet");
			String url = stub_.contentUrl(r.base, a.upload);
			FlipXml x = new FlipXml().open("assetFormats");
			if (a.video()) {
				x.open("assetFormat").el("format", "STANDARD").el("bitrate", 1500).el("width", a.width).el("height", a.height).el("url", url + "?quality=standard").close("assetFormat");
				x.open("assetFormat").el("format", "LOW").el("bitrate", 300).el("width", a.width).el("height", a.height).el("url", url + "?quality=low").close("assetFormat");
			} else {
				x.open("assetFormat").el("format", "ORIGINAL").el("width", a.width).el("height", a.height).el("url", url).close("assetFormat");
			}
			return Reply.xml(x.close("assetFormats"));
		}
		if (r.method.equals("PUT")) {
			if (!a.owner.equalsIgnoreCase(me.email))
				return Reply.error(403, "FORBIDDEN", "Not your asset");
			if (FlipXml.tag(r.body, "title") != null)
				a.title = FlipXml.tag(r.body, "title");
			if (FlipXml.tag(r.body, "description") != null)
				a.description = FlipXml.tag(r.body, "description");
			a.modified = st_.now();
		}
		return Reply.xml(asset(new FlipXml(), a, me, r.base, true));
	}

	private FlipXml upload(FlipXml x, Upload u, String base) {
		return x.open("upload").el("uploadId", u.id).el("type", u.type).el("format", u.format).el("width", u.width).el("height", u.height)
				.el("duration", u.duration).el("signature", u.signature).el("state", u.state).el("createdAt", FlipXml.date(u.created))
				.el("modifiedAt", FlipXml.date(u.modified)).el("serviceProviderName", "VMIX").open("serviceProviderUploadConfig")
				.el("uploadUrl", base + "/upload/" + u.id).open("parameters").open("parameter").el("name", "token").el("value", u.token).close("parameter")
				.open("parameter").el("name", "enable_encryption").el("value", "0").close("parameter").close("parameters")
				.close("serviceProviderUploadConfig").close("upload");
	}

	private Reply uploads(Request r, Account me, List<String> s) {
		if (s.size() == 1 && r.method.equals("POST")) {
			String sig = FlipXml.tag(r.body, "signature");
			Upload u = st_.uploadBySignature(me, sig);
			if (u == null || u.completed()) {
				u = new Upload();
				u.id = FlipState.guid();
				u.owner = me.email;
				u.signature = sig;
				u.token = FlipState.guid();
				u.type = FlipXml.tag(r.body, "type");
				u.format = FlipXml.tag(r.body, "format");
				u.width = number(FlipXml.tag(r.body, "width"));
				u.height = number(FlipXml.tag(r.body, "height"));
				u.duration = sig == null || sig.split(",").length < 3 ? 0 : number(sig.split(",")[2]);
				u.created = u.modified = st_.now();
				st_.uploads.put(u.id, u);
			}
			return Reply.xml(upload(new FlipXml(), u, r.base));
		}
		if (s.size() == 1) {
			List<Upload> list = new ArrayList<Upload>();
			String sig = r.query.get("signature");
			for (Upload u : st_.uploads.values())
				if (u.owner.equalsIgnoreCase(me.email) && (sig == null || sig.equals(u.signature)))
					list.add(u);
			int start = start(r);
			List<Upload> page = list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size()));
			FlipXml x = new FlipXml().open("uploadList").page(start, page.size(), list.size()).open("uploads");
			for (Upload u : page)
				upload(x, u, r.base);
			return Reply.xml(x.close("uploads").close("uploadList"));
		}
		Upload u = st_.uploads.get(s.get(1));
		if (u == null || !u.owner.equalsIgnoreCase(me.email))
			return Reply.error(404, "NOT_FOUND", "No such upload");
		if (s.size() == 3 && s.get(2).equals("uploadack") && r.method.equals("PUT")) {
			String spId = FlipXml.tag(r.body, "serviceProviderAssetId");
			if (u.spAssetId == null || !u.spAssetId.equals(spId))
				return Reply.error(400, "INVALID_PARAMETER", "The upload has no media " + spId);
			u.state = "COMPLETED";
			u.modified = st_.now();
			for (Asset a : st_.assets.values())
				if (a.upload == u)
					st_.attach(a, u);
			return Reply.xml(new FlipXml().open("uploadAck").el("uploadId", u.id).el("serviceProviderAssetId", spId).el("state", u.state).close("uploadAck"));
		}
		return Reply.xml(upload(new FlipXml(), u, r.base));
	}

	// ---- shares and comments

	private Reply shares(Request r, Account me, List<String> s) {
		if (s.size() == 1 && r.method.equals("POST"))
			return createShare(r, me);
		if (s.size() == 1) {
			List<Share> list = new ArrayList<Share>();
			for (Share sh : st_.shares.values())
				if (visible(sh, me))
					list.add(sh);
			Collections.sort(list, (a, b) -> b.modified.compareTo(a.modified));
			int start = start(r);
			List<Share> page = list.subList(Math.min(start, list.size()), Math.min(start + PAGE, list.size()));
			FlipXml x = new FlipXml().open("shareList").page(start, page.size(), list.size()).open("shares");
			for (Share sh : page)
				share(x, sh, me, r.base);
			return Reply.xml(x.close("shares").close("shareList"));
		}
		Share sh = st_.shares.get(s.get(1));
		if (sh == null || !visible(sh, me))
			return Reply.error(404, "NOT_FOUND", "No such share");
		if (s.size() == 3 && s.get(2).equals("comments")) {
			if (r.method.equals("POST")) {
				Comment c = new Comment();
				c.id = FlipState.guid();
				c.author = me.email;
				c.text = given(FlipXml.tag(r.body, "value"), "");
				c.created = sh.modified = st_.now();
				sh.comments.add(c);
				return Reply.xml(comment(new FlipXml(), c, r.base));
			}
			int start = start(r);
			List<Comment> page = sh.comments.subList(Math.min(start, sh.comments.size()), Math.min(start + PAGE, sh.comments.size()));
			FlipXml x = new FlipXml().open("commentList").page(start, page.size(), sh.comments.size()).open("comments");
			for (Comment c : page)
				comment(x, c, r.base);
			return Reply.xml(x.close("comments").close("commentList"));
		}
		return Reply.xml(share(new FlipXml(), sh, me, r.base));
	}

	private static boolean visible(Share sh, Account me) {
		return sh.owner.equalsIgnoreCase(me.email) || FlipSoap.containsIgnoreCase(sh.recipients.keySet(), me.email);
	}

	/** A share to e-mail recipients (by contact or contact group) or to a registered social destination. */
	private Reply createShare(Request r, Account me) {
		String b = r.body;
		Share sh = new Share();
		sh.id = FlipState.guid();
		sh.owner = me.email;
		sh.destinationId = FlipXml.tag(b, "destinationId");
		sh.destinationType = FlipXml.tag(b, "destinationType");
		sh.type = FlipXml.tag(b, "type");
		sh.title = given(FlipXml.tag(b, "title"), "");
		sh.message = given(FlipXml.tag(b, "message"), "");
		sh.share = allowed(b, "SHARE", sh.share);
		sh.download = allowed(b, "DOWNLOAD", sh.download);
		for (String id : FlipXml.tags(FlipXml.inner(b, "shareEntries"), "assetId")) {
			if (st_.assets.get(id) == null)
				return Reply.error(404, "NOT_FOUND", "No such asset " + id);
			sh.assetIds.add(id);
		}
		if ("EMAIL".equalsIgnoreCase(sh.destinationType)) {
			for (String gid : FlipXml.tags(FlipXml.inner(b, "contactGroups"), "groupId")) {
				Group g = me.groups.get(gid);
				if (g == null)
					return Reply.error(404, "NOT_FOUND", "No such contact group " + gid);
				sh.groupIds.add(gid);
				for (String cid : g.contactIds)
					addRecipient(sh, me.contacts.get(cid));
			}
			for (String cid : FlipXml.tags(FlipXml.inner(b, "contacts"), "contactId")) {
				if (me.contacts.get(cid) == null)
					return Reply.error(404, "NOT_FOUND", "No such contact " + cid);
				addRecipient(sh, me.contacts.get(cid));
			}
		} else if (me.destinations.get(String.valueOf(sh.destinationId).toUpperCase()) == null) {
			return Reply.error(400, "DESTINATION_NOT_REGISTERED", "No " + sh.destinationId + " account is registered");
		}
		sh.created = sh.modified = st_.now();
		st_.shares.put(sh.id, sh);
		for (String to : sh.recipients.keySet())
			st_.mail(to, me.name + " shared \"" + sh.title + "\" with you", sh.message + "\n" + r.base + "/s/" + sh.id);
		return Reply.xml(new FlipXml().open("share").el("shareId", sh.id).el("title", sh.title).el("message", sh.message).close("share"));
	}

	private void addRecipient(Share sh, Contact c) {
		String email = c == null ? null : c.email();
		if (email != null)
			sh.recipients.put(email, st_.account(email) != null ? st_.friendlyName(email) : (c.first + " " + c.last).trim());
	}

	private FlipXml share(FlipXml x, Share sh, Account me, String base) {
		x.open("share").el("shareId", sh.id).opt("title", sh.title).opt("message", sh.message).el("destinationId", sh.destinationId)
				.el("destinationType", sh.destinationType).el("type", sh.type).open("owner").el("username", sh.owner)
				.el("friendlyName", st_.friendlyName(sh.owner)).el("pictureUrl", stub_.pictureUrl(base, sh.owner)).close("owner")
				.el("createdAt", FlipXml.date(sh.created)).el("modifiedAt", FlipXml.date(sh.modified)).open("permissions")
				.open("permission").el("name", "SHARE").el("value", sh.share ? "ALLOWED" : "DISALLOWED").close("permission")
				.open("permission").el("name", "DOWNLOAD").el("value", sh.download ? "ALLOWED" : "DISALLOWED").close("permission")
				.close("permissions").open("shareEntries");
		for (String id : sh.assetIds)
			if (st_.assets.get(id).active())
				asset(x.open("shareEntry"), st_.assets.get(id), me, base, false).close("shareEntry");
		x.close("shareEntries").open("recipients");
		for (String e : sh.recipients.keySet())
			x.open("recipient").el("username", e).el("friendlyName", given(sh.recipients.get(e), e)).close("recipient");
		x.close("recipients").open("comments");
		for (Comment c : sh.comments)
			comment(x, c, base);
		return x.close("comments").close("share");
	}

	private FlipXml comment(FlipXml x, Comment c, String base) {
		return x.open("comment").el("commentId", c.id).el("type", "TEXT").el("username", c.author).el("value", c.text)
				.el("createdAt", FlipXml.date(c.created)).open("owner").el("username", c.author).el("friendlyName", st_.friendlyName(c.author))
				.el("pictureUrl", stub_.pictureUrl(base, c.author)).close("owner").close("comment");
	}

	// ---- helpers

	private static int start(Request r) {
		return r.query.containsKey("startIndex") ? Math.max(0, Integer.parseInt(r.query.get("startIndex"))) : 0;
	}

	private static String given(String s, String otherwise) {
		return FlipXml.given(s) ? s : otherwise;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
