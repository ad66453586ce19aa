package flipstub;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The in-memory state of the service stand-in: accounts, sessions, channels, media, shares, contacts and the mail it "sent". */
final class FlipState {

	static final class Account {
		String email, name, password, pendingPassword;
		boolean disabled;
		String frequency = "Immediate";
		int contactsRevision;
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		final Map<String, Group> groups = new LinkedHashMap<String, Group>();
		final Map<String, String[]> destinations = new HashMap<String, String[]>();
		final Set<String> favorites = new HashSet<String>();
		final Map<String, Integer> views = new HashMap<String, Integer>();

		String status() {
			if (disabled)
				return "DISABLED";
			if (password == null)
				return pendingPassword != null ? "PASSWORD_SET_PENDING" : "PASSWORD_NOT_SET";
			return pendingPassword != null ? "PASSWORD_RESET_PENDING" : "PASSWORD_SET";
		}

		int views(String assetId) {
			Integer n = views.get(assetId);
			return n == null ? 0 : n;
		}
	}

	static final class Session {
		String token, deviceId, deviceName, status;
		Account account;
	}

	static final class Contact {
		String id, first, last;
		int revision;
		boolean deleted;
		final List<String[]> details = new ArrayList<String[]>(); // id, type, subtype, value, description, preferred

		String email() {
			for (String[] d : details)
				if ("EMAIL_ADDRESS".equalsIgnoreCase(d[1]))
					return d[3];
			return null;
		}
	}

	static final class Group {
		String id, name;
		final List<String> contactIds = new ArrayList<String>();
	}

	/** A channel ("bin"): a STANDARD one of the app's channel screens, or a reshare channel made by CreateReshareChannel. */
	static final class Bin {
		String id, owner, title, description = "", type, message;
		boolean share, download;
		final Map<String, String> recipients = new LinkedHashMap<String, String>();
		final List<String> assetIds = new ArrayList<String>();
		Date created = new Date(), modified = new Date();
	}

	static final class Upload {
		String id, owner, signature, type, format, token, file, spAssetId, state = "CREATED";
		int width, height, duration;
		byte[] data = new byte[0];
		Date created = new Date(), modified = new Date();

		boolean completed() {
			return "COMPLETED".equals(state);
		}
	}

	static final class Asset {
		String id, owner, type, title, description = "", signature, hbToken, lbToken;
		int width, height, duration;
		Upload upload;
		Date created = new Date(), modified = new Date();

		boolean active() {
			return upload != null && upload.completed();
		}

		boolean video() {
			return "VIDEO".equals(type);
		}
	}

	static final class Share {
		String id, owner, destinationId, destinationType, type, title, message;
		boolean share, download;
		final List<String> assetIds = new ArrayList<String>();
		final List<String> groupIds = new ArrayList<String>();
		final Map<String, String> recipients = new LinkedHashMap<String, String>();
		final List<Comment> comments = new ArrayList<Comment>();
		Date created = new Date(), modified = new Date();
	}

	static final class Comment {
		String id, author, text;
		Date created = new Date();
	}

	/** A confirmation that a mail asked for: the link confirms (or rejects) it. */
	static final class Pending {
		String code, email;
		Runnable confirm, reject;
	}

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	final Map<String, Bin> bins = new LinkedHashMap<String, Bin>();
	final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	final Map<String, Asset> assets = new LinkedHashMap<String, Asset>();
	final Map<String, Share> shares = new LinkedHashMap<String, Share>();
	final Map<String, Pending> pending = new LinkedHashMap<String, Pending>();
	final List<String[]> outbox = new ArrayList<String[]>(); // to, subject, body
	private long lastTime_;

	static String guid() {
		return UUID.randomUUID().toString();
	}

	/** Increasing times that never run ahead of the clock. */
	Date now() {
		lastTime_ = Math.max(System.currentTimeMillis(), lastTime_ + 1);
		return new Date(lastTime_);
	}

	Account account(String email) {
		return email == null ? null : accounts.get(email.toLowerCase());
	}

	Account newAccount(String email, String name) {
		Account a = new Account();
		a.email = email;
		a.name = FlipXml.given(name) ? name : email;
		accounts.put(email.toLowerCase(), a);
		return a;
	}

	/** The account of a confirmed session, or null. */
	Account authorized(String token) {
		Session s = token == null ? null : sessions.get(token);
		return s != null && "SUCCESSFUL".equals(s.status) && !s.account.disabled ? s.account : null;
	}

	String friendlyName(String email) {
		Account a = account(email);
		return a != null ? a.name : email;
	}

	Session newSession(Account a, String deviceId, String deviceName, String status) {
		Session s = new Session();
		s.token = guid();
		s.account = a;
		s.deviceId = deviceId;
		s.deviceName = deviceName;
		s.status = status;
		sessions.put(s.token, s);
		return s;
	}

	/** Records a mail that asks the owner of email to confirm; its links are base/confirm/code and base/reject/code. */
	void askConfirmation(String base, String email, String subject, String what, Runnable confirm, Runnable reject) {
		Pending p = new Pending();
		p.code = guid();
		p.email = email;
		p.confirm = confirm;
		p.reject = reject;
		pending.put(p.code, p);
		mail(email, subject, what + "\nConfirm: " + base + "/confirm/" + p.code + "\nNot you? " + base + "/reject/" + p.code);
	}

	boolean resolve(String code, boolean confirm) {
		Pending p = pending.remove(code);
		if (p == null)
			return false;
		(confirm ? p.confirm : p.reject).run();
		return true;
	}

	int confirmAll(String email) {
		List<String> codes = new ArrayList<String>();
		for (Pending p : pending.values())
			if (p.email.equalsIgnoreCase(email))
				codes.add(p.code);
		for (String c : codes)
			resolve(c, true);
		return codes.size();
	}

	void mail(String to, String subject, String body) {
		outbox.add(new String[] { to, subject, body });
	}

	/**
	 * The channel of that id: a bin, or a contact group of any account, which is a channel to the app (the channels
	 * it makes are contact groups): the group's contacts are its recipients and the media shared to it its entries.
	 * A group is read as a channel, never written as one.
	 */
	Bin bin(String id) {
		if (id == null || bins.containsKey(id))
			return id == null ? null : bins.get(id);
		for (Account a : accounts.values())
			if (a.groups.containsKey(id))
				return channel(a, a.groups.get(id));
			else if (id.equals(FlipSoap.myChannelId(a)))
				return myChannel(a);
		return null;
	}

	/** The account's own "MyChannel" frame: all its media, no recipients. */
	Bin myChannel(Account acc) {
		Bin mine = new Bin();
		mine.id = FlipSoap.myChannelId(acc);
		mine.owner = acc.email;
		mine.title = acc.name;
		mine.type = "MyChannel";
		mine.share = mine.download = true;
		for (Asset a : assets.values())
			if (a.owner.equalsIgnoreCase(acc.email))
				mine.assetIds.add(a.id);
		return mine;
	}

	/** Every channel: the bins and the contact groups. */
	List<Bin> channels() {
		List<Bin> all = new ArrayList<Bin>(bins.values());
		for (Account a : accounts.values())
			for (Group g : a.groups.values())
				all.add(channel(a, g));
		return all;
	}

	private Bin channel(Account owner, Group g) {
		Bin bin = new Bin();
		bin.id = g.id;
		bin.owner = owner.email;
		bin.title = g.name;
		bin.type = "STANDARD";
		bin.share = bin.download = true;
		for (String id : g.contactIds)
			if (owner.contacts.get(id) != null && owner.contacts.get(id).email() != null)
				bin.recipients.put(owner.contacts.get(id).email(), friendlyName(owner.contacts.get(id).email()));
		for (Share s : shares.values())
			if (s.groupIds.contains(g.id))
				for (String a : s.assetIds)
					if (!bin.assetIds.contains(a))
						bin.assetIds.add(a);
		return bin;
	}

	Contact contactByEmail(Account a, String email) {
		for (Contact c : a.contacts.values())
			if (!c.deleted && email.equalsIgnoreCase(c.email()))
				return c;
		return null;
	}

	Contact newContact(Account a, String first, String last) {
		Contact c = new Contact();
		c.id = guid();
		c.first = first;
		c.last = last;
		c.revision = ++a.contactsRevision;
		a.contacts.put(c.id, c);
		return c;
	}

	/** The latest upload of that account with that signature. */
	Upload uploadBySignature(Account a, String signature) {
		Upload found = null;
		for (Upload u : uploads.values())
			if (u.owner.equalsIgnoreCase(a.email) && u.signature != null && u.signature.equals(signature))
				found = u;
		return found;
	}

	/** Gives an asset its bytes once its upload is complete, with the play tokens of its formats. */
	void attach(Asset asset, Upload u) {
		asset.upload = u;
		if (asset.width <= 0)
			asset.width = u.width;
		if (asset.height <= 0)
			asset.height = u.height;
		if (asset.hbToken == null) {
			asset.hbToken = "hb-" + guid();
			asset.lbToken = "lb-" + guid();
		}
		asset.modified = now();
	}

	Asset assetByPlayToken(String token) {
		for (Asset a : assets.values())
			if (token.equals(a.hbToken) || token.equals(a.lbToken))
				return a;
		return null;
	}

	/** Expected byte count of an upload: the fifth field of the media signature (version, start, duration, offset, size, hash, user). */
	static long signatureSize(String signature) {
		try {
			return Long.parseLong(signature.split(",")[4].trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A password check that takes the password itself or its MD5, SHA-1 or SHA-256 hex digest. */
	static boolean passwordMatches(String password, String given) {
		if (password == null || given == null)
			return false;
		if (password.equals(given))
			return true;
		for (String alg : new String[] { "MD5", "SHA-1", "SHA-256" }) {
			try {
				StringBuilder sb = new StringBuilder();
				for (byte x : MessageDigest.getInstance(alg).digest(password.getBytes("UTF-8")))
					sb.append(String.format("%02x", x));
				if (sb.toString().equalsIgnoreCase(given))
					return true;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return false;
	}
}
