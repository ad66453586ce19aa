package com.prividex.common.utils;

import com.prividex.common.soap.WebServiceHelper;

import java.util.Date;
import java.util.Vector;

/**
 * String helpers shared by the SOAP objects and the service agents.
 */
public class StringUtils
{
	/**
	 * Made on the first parseDate and then shared; only set under the StringUtils class lock.
	 */
	private static WebServiceHelper helper_ = null;

	/** True when both are null or both hold the same text. */
	public static boolean compare(String s1, String s2)
	{
		if (s1 == null)
			return (s2 == null);
		return s1.equals(s2);
	}

	/** Compares two vectors of strings element by element. */
	public static boolean compareVectors(Vector v1, Vector v2)
	{
		// Elements are matched with equals; a null element matches only null.
		return ValidationUtils.compareVectors(v1, v2, new ValidationUtils.IVectorComparator()
		{
			public boolean compare(Object o1, Object o2)
			{
				if (o1 == null)
					return (o2 == null);
				return o1.equals(o2);
			}
		});
	}

	/** Position of the last occurrence of sub in s, or -1 when there is none. */
	public static int lastIndexOf(String s, String sub)
	{
		// Throws NullPointerException when s or sub is null.
		return s.lastIndexOf(sub);
	}

	/**
	 * Splits s at every separator; empty pieces are dropped, so "a&&b&" gives "a" and "b".
	 */
	public static Vector<String> tokenize(String s, char separator)
	{
		Vector<String> tokens = new Vector<String>();
		if (s == null)
			return tokens;
		int start = 0;
		// The <= takes the text after the last separator; start then passes length, which ends the
		// loop. For "a&&b&", start goes 0, 2, 3, 5, 6.
		while (start <= s.length())
		{
			int end = s.indexOf(separator, start);
			if (end == -1)
				end = s.length();
			if (end > start)
				tokens.addElement(s.substring(start, end));
			start = end + 1;
		}
		return tokens;
	}

	public static int parseInt(String value) throws FlipException
	{
		if (value == null)
			throw new FlipException(new NullPointerException("Invalid number: (null)"));
		try
		{
			// Surrounding spaces are allowed, so " 42 " gives 42; an out-of-range value fails like
			// bad text.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new FlipException(ex);
		}
	}

	/** "true" (in any case) and "1" are true, any other text is false. */
	public static boolean parseBool(String value) throws FlipException
	{
		if (value == null)
			throw new FlipException(new NullPointerException("Invalid boolean: (null)"));
		value = value.trim();
		// Other text such as "yes" or "2" gives false rather than an error.
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	/** Parses a service time stamp with the registered platform WebServiceHelper. */
	public static Date parseDate(String value) throws FlipException
	{
		if (value == null)
			throw new FlipException(new NullPointerException("Invalid date: (null)"));
		synchronized (StringUtils.class)
		{
			if (helper_ == null)
				helper_ = WebServiceHelper.newInstance();
		}
		// The helper is used outside the lock, so its parseDate may run on several threads at
		// once.
		return helper_.parseDate(value.trim());
	}
}
