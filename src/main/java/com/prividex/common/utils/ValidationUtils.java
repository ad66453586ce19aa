package com.prividex.common.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Parameter checks used by the SOAP objects and tasks; each throws FlipException on bad input.
 * testEmailValidation and testGuidValidation are the self-tests of the e-mail and GUID checks.
 */
public class ValidationUtils
{
	/** Decides whether two vector elements are equal. */
	public interface IVectorComparator
	{
		public boolean compare(Object o1, Object o2);
	}

	/**
	 * Both cases of the hex digits are listed, so upper- and lower-case GUIDs pass, e.g.
	 * 01234567-89AB-CDEF-0123-456789ABCDEF.
	 */
	private static final String HEX = "0123456789abcdefABCDEF";
	private static final String EMAIL_LOCAL_CHARS = "!#$%&'*+/=?^_`{|}~-";

	/** A GUID in its 8-4-4-4-12 hex digit form, e.g. 01234567-89ab-cdef-0123-456789abcdef. */
	public static void validateGuid(String guid) throws FlipException
	{
		if (guid == null)
			throw new FlipException(new NullPointerException("Invalid GUID: (null)"));
		// 36 characters are 32 hex digits and 4 hyphens; the loop stops at the first wrong
		// character.
		boolean valid = (guid.length() == 36);
		for (int i = 0; valid && i < guid.length(); i++)
		{
			char c = guid.charAt(i);
			// Hyphens at 8, 13, 18 and 23 leave digit groups at 0-7, 9-12, 14-17, 19-22 and 24-35,
			// the 8-4-4-4-12 form.
			if (i == 8 || i == 13 || i == 18 || i == 23)
				valid = (c == '-');
			else
				valid = (HEX.indexOf(c) != -1);
		}
		if (!valid)
			throw new FlipException(new IllegalArgumentException("Invalid GUID: " + guid));
	}

	/**
	 * An address local@domain: the local part holds letters, digits, dots (not first, last or
	 * doubled) and the characters of EMAIL_LOCAL_CHARS; the domain has at least two labels of
	 * letters, digits and inner hyphens, the last one of two or more letters.
	 */
	public static void validateEmail(String email) throws FlipException
	{
		if (email == null)
			throw new FlipException(new NullPointerException("Invalid e-mail address: (null)"));
		int at = email.indexOf('@');
		// at <= 0 rejects both a missing '@' (-1) and an empty local part (0). A second '@' makes
		// lastIndexOf differ. An '@' at the end leaves an empty domain, which isValidDomain
		// rejects.
		if (at <= 0 || at != email.lastIndexOf('@') || !isValidLocalPart(email.substring(0, at))
				|| !isValidDomain(email.substring(at + 1)))
			throw new FlipException(new IllegalArgumentException("Invalid e-mail address: " + email));
	}

	private static boolean isValidLocalPart(String local)
	{
		// The dot rules are checked on the whole local part first; it is never empty here, because
		// validateEmail requires at > 0.
		if (local.startsWith(".") || local.endsWith(".") || local.indexOf("..") != -1)
			return false;
		for (int i = 0; i < local.length(); i++)
		{
			char c = local.charAt(i);
			// Only ASCII letters and digits pass, so accented or other non-ASCII letters are
			// rejected.
			if (!isAsciiLetterOrDigit(c) && c != '.' && EMAIL_LOCAL_CHARS.indexOf(c) == -1)
				return false;
		}
		return true;
	}

	private static boolean isValidDomain(String domain)
	{
		Vector<String> labels = StringUtils.tokenize(domain, '.');
		// Fewer than two labels rejects a domain with no dot, e.g. "john@example". Stray dots are
		// checked on the whole string, e.g. ".example.com" or "example..com".
		if (labels.size() < 2 || domain.startsWith(".") || domain.endsWith(".") || domain.indexOf("..") != -1)
			return false;
		for (int i = 0; i < labels.size(); i++)
		{
			String label = labels.elementAt(i);
			// Hyphens may only be inside a label: "-example" and "example-" both fail.
			if (label.startsWith("-") || label.endsWith("-"))
				return false;
			for (int j = 0; j < label.length(); j++)
			{
				char c = label.charAt(j);
				if (!isAsciiLetterOrDigit(c) && c != '-')
					return false;
			}
		}
		// Earlier labels may be all digits, e.g. "123.example.info", but the last one must be at
		// least two letters, so "example.c" and "example.c0m" fail.
		String tld = labels.lastElement();
		if (tld.length() < 2)
			return false;
		for (int j = 0; j < tld.length(); j++)
		{
			if (!isAsciiLetter(tld.charAt(j)))
				return false;
		}
		return true;
	}

	private static boolean isAsciiLetter(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isAsciiLetterOrDigit(char c)
	{
		return isAsciiLetter(c) || (c >= '0' && c <= '9');
	}

	/** An absolute URL that java.net.URL accepts. */
	public static void validateURL(String url) throws FlipException
	{
		if (url == null)
			throw new FlipException(new NullPointerException("Invalid URL: (null)"));
		try
		{
			new URL(url);
		}
		catch (MalformedURLException ex)
		{
			throw new FlipException("Invalid URL: " + url, ex);
		}
	}

	/** The vector must exist and hold only non-null instances of type. */
	public static void validateVector(Vector vector, Class type, String name) throws FlipException
	{
		if (vector == null)
			throw new FlipException(new NullPointerException("Invalid " + name + " collection: (null)"));
		for (int i = 0; i < vector.size(); i++)
		{
			Object current = vector.elementAt(i);
			// Checked before isInstance so that a null element gets its own message; an empty
			// vector passes.
			if (current == null)
				throw new FlipException(new NullPointerException("Invalid " + name + ": (null)"));
			if (!type.isInstance(current))
				throw new FlipException(new IllegalArgumentException("Invalid " + name + ": " + current));
		}
	}

	/**
	 * Equal when both are null, or both have the same size and the comparator accepts every pair
	 * at the same index.
	 */
	public static boolean compareVectors(Vector v1, Vector v2, IVectorComparator comparator)
	{
		// Two nulls are equal, and null against a vector is not. The comparator may still receive
		// null elements.
		if (v1 == null || v2 == null)
			return (v1 == v2);
		if (v1.size() != v2.size())
			return false;
		for (int i = 0; i < v1.size(); i++)
		{
			if (!comparator.compare(v1.elementAt(i), v2.elementAt(i)))
				return false;
		}
		return true;
	}

	/** Checks validateEmail against known good and bad addresses; throws RuntimeException on a mismatch. */
	public static void testEmailValidation()
	{
		String[] valid = { "a@b.co", "john.smith@example.com", "JOHN_SMITH+tag@Mail.Example.org",
				"o'brien@sub-domain.example.net", "x1@123.example.info" };
		// null is among the bad inputs: validateEmail must throw FlipException for it, not a
		// NullPointerException.
		String[] invalid = { null, "", "plainaddress", "@example.com", "john@", "john@example",
				"john@@example.com", "jo@hn@example.com", ".john@example.com", "john.@example.com",
				"jo..hn@example.com", "john@.example.com", "john@example..com", "john@example.c",
				"john@-example.com", "john@example-.com", "john smith@example.com", "john@exa mple.com",
				"john@example.c0m" };
		for (int i = 0; i < valid.length; i++)
		{
			try
			{
				validateEmail(valid[i]);
			}
			catch (FlipException e)
			{
				throw new RuntimeException("validateEmail (valid address) test failed: " + valid[i]);
			}
		}
		for (int i = 0; i < invalid.length; i++)
		{
			try
			{
				validateEmail(invalid[i]);
				// This RuntimeException is not a FlipException, so the empty catch below lets it
				// through.
				throw new RuntimeException("validateEmail (invalid address) test failed: " + invalid[i]);
			}
			catch (FlipException e) { }
		}
	}

	/** Checks validateGuid against known good and bad GUIDs; throws RuntimeException on a mismatch. */
	public static void testGuidValidation()
	{
		String[] valid = { "00000000-0000-0000-0000-000000000000", "01234567-89ab-cdef-0123-456789abcdef",
				"01234567-89AB-CDEF-0123-456789ABCDEF" };
		String[] invalid = { null, "", "0123456789abcdef0123456789abcdef",
				"{01234567-89ab-cdef-0123-456789abcdef}", "01234567-89ab-cdef-0123-456789abcde",
				"01234567-89ab-cdef-0123-456789abcdef0", "0123456-789ab-cdef-0123-456789abcdef",
				"01234567-89ab-cdef-0123-456789abcdeg", "01234567_89ab_cdef_0123_456789abcdef" };
		for (int i = 0; i < valid.length; i++)
		{
			try
			{
				validateGuid(valid[i]);
			}
			catch (FlipException e)
			{
				throw new RuntimeException("validateGuid (valid GUID) test failed: " + valid[i]);
			}
		}
		for (int i = 0; i < invalid.length; i++)
		{
			try
			{
				validateGuid(invalid[i]);
				throw new RuntimeException("validateGuid (invalid GUID) test failed: " + invalid[i]);
			}
			catch (FlipException e) { }
		}
	}
}
