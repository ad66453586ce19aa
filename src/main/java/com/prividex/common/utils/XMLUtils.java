package com.prividex.common.utils;

import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the service replies. Child elements are matched by name without regard to
 * case. The extract methods named after a child throw FlipException when that child is missing,
 * except extractNodeString and extractNodeInt, which give null and 0 for an optional child.
 */
public class XMLUtils
{
	/** The first child element with the given name, or null when there is none. */
	public static Node findFirstChildNode(Node parent, String name)
	{
		// A null parent gives null, so extractNodeString on a missing parent also gives null.
		if (parent == null)
			return null;
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Only element nodes match, and case is ignored: "status" finds <Status>.
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(child.getNodeName()))
				return child;
		}
		return null;
	}

	/** Like findFirstChildNode, but a missing child (or parent) throws FlipException. */
	public static Node findFirstMatchingChildNode(Node parent, String name) throws FlipException
	{
		if (parent == null)
			throw new FlipException(new NullPointerException("Cannot find " + name + " in (null)"));
		Node child = findFirstChildNode(parent, name);
		if (child == null)
			throw new FlipException("Missing element: " + name);
		return child;
	}

	/**
	 * The text of the node itself with surrounding whitespace trimmed, or null when it holds no
	 * text at all.
	 */
	public static String extractStringFromCurrentNode(Node node) throws FlipException
	{
		if (node == null)
			throw new FlipException(new NullPointerException("Invalid node: (null)"));
		// text stays null until a text or CDATA child appears, so <a/> gives null while <a> </a>
		// gives "".
		StringBuffer text = null;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			// Only direct text children count, joined in order: "a" followed by CDATA "b" gives
			// "ab". Text inside nested elements is skipped.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				if (text == null)
					text = new StringBuffer();
				text.append(child.getNodeValue());
			}
		}
		return (text == null) ? null : text.toString().trim();
	}

	/** The text of the named child (see extractStringFromCurrentNode); the child is required. */
	public static String extractString(Node parent, String name) throws FlipException
	{
		return extractStringFromCurrentNode(findFirstMatchingChildNode(parent, name));
	}

	/** The text of the named child, or null when the child is missing. */
	public static String extractNodeString(Node parent, String name) throws FlipException
	{
		Node child = findFirstChildNode(parent, name);
		return (child == null) ? null : extractStringFromCurrentNode(child);
	}

	public static int extractInt(Node node) throws FlipException
	{
		// Unlike extractNodeInt, empty or missing text goes to parseInt as it is.
		return StringUtils.parseInt(extractStringFromCurrentNode(node));
	}

	public static int extractInt(Node parent, String name) throws FlipException
	{
		return extractInt(findFirstMatchingChildNode(parent, name));
	}

	/** The number in the named child; 0 when the child is missing or empty. */
	public static int extractNodeInt(Node parent, String name) throws FlipException
	{
		String value = extractNodeString(parent, name);
		// Empty and whitespace-only text give 0, because the text was already trimmed.
		if (value == null || value.length() == 0)
			return 0;
		return StringUtils.parseInt(value);
	}

	/** "true" and "1" are true (see StringUtils.parseBool). */
	public static boolean extractBool(Node node) throws FlipException
	{
		return StringUtils.parseBool(extractStringFromCurrentNode(node));
	}

	public static boolean extractBool(Node parent, String name) throws FlipException
	{
		return extractBool(findFirstMatchingChildNode(parent, name));
	}

	public static Date extractDate(Node node) throws FlipException
	{
		return StringUtils.parseDate(extractStringFromCurrentNode(node));
	}

	public static Date extractDate(Node parent, String name) throws FlipException
	{
		return extractDate(findFirstMatchingChildNode(parent, name));
	}

	/** Escapes the five XML special characters; null stays null. */
	public static String stringToXMLString(String value)
	{
		if (value == null)
			return null;
		// Only a starting capacity: each escaped character adds to the length, e.g. "&" becomes 5
		// characters.
		StringBuffer result = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				// Quotes are escaped too, so the result fits in single- or double-quoted
				// attributes.
				case '\'': result.append("&apos;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}
}
