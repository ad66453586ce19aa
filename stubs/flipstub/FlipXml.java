package flipstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** XML helpers of the service stand-in: a lenient reader for request bodies (the app does not always escape them) and a compact writer. */
final class FlipXml {
	static final String DECL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	private final StringBuilder b_ = new StringBuilder();

	FlipXml open(String name) {
		b_.append('<').append(name).append('>');
		return this;
	}

	FlipXml close(String name) {
		b_.append("</").append(name).append('>');
		return this;
	}

	FlipXml el(String name, Object value) {
		return open(name).text(value).close(name);
	}

	/** Like el, but an empty value leaves the element out (the app reads an empty element as null). */
	FlipXml opt(String name, String value) {
		return value == null || value.length() == 0 ? this : el(name, value);
	}

	FlipXml text(Object value) {
		b_.append(Req.esc(value == null ? "" : String.valueOf(value)));
		return this;
	}

	FlipXml raw(String xml) {
		b_.append(xml);
		return this;
	}

	/** A paginationResult for a page of total items starting at start. */
	FlipXml page(int start, int returned, int total) {
		return open("paginationResult").el("startIndex", start).el("itemsReturned", returned).el("totalItems", total).close("paginationResult");
	}

	public String toString() {
		return b_.toString();
	}

	static String unesc(String s) {
		Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|lt|gt|quot|apos|amp);").matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : e.equals("amp") ? "&"
					: String.valueOf((char) (e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			m.appendReplacement(out, Matcher.quoteReplacement(r));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** The raw inner texts of every element of that name, in document order. */
	static List<String> blocks(String xml, String name) {
		List<String> list = new ArrayList<String>();
		if (xml == null)
			return list;
		Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?(/>|>(.*?)</" + Pattern.quote(name) + "\\s*>)", Pattern.DOTALL).matcher(xml);
		while (m.find())
			list.add(m.group(3) == null ? "" : m.group(3));
		return list;
	}

	/** The raw inner text of the first element of that name, or "". */
	static String inner(String xml, String name) {
		List<String> l = blocks(xml, name);
		return l.isEmpty() ? "" : l.get(0);
	}

	/** The unescaped, trimmed text of the first element of that name, or null. */
	static String tag(String xml, String name) {
		List<String> l = blocks(xml, name);
		return l.isEmpty() ? null : unesc(l.get(0)).trim();
	}

	static List<String> tags(String xml, String name) {
		List<String> list = new ArrayList<String>();
		for (String s : blocks(xml, name))
			list.add(unesc(s).trim());
		return list;
	}

	/** Text that the app sent for a missing value ("null") or nothing counts as absent. */
	static boolean given(String s) {
		return s != null && s.length() > 0 && !s.equals("null");
	}

	/** The service's time stamp: local time, no zone, as the app's date parser reads it. */
	static String date(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
	}
}
