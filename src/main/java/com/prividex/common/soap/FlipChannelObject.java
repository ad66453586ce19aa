package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of the objects of a view port tree. The parsers hand each child element to setValue and
 * check the result with validateParams; load and save (de)serialize the tree for the cache, each
 * subclass reading and writing its own fields after the base's.
 */
public abstract class FlipChannelObject
{
	/** Stores the text of the child element named name; unknown names are ignored. */
	public abstract void setValue(String name, String value) throws FlipException;

	/** Throws FlipException if a required field is missing or invalid. */
	public abstract void validateParams() throws FlipException;

	/** Reads the object as save wrote it; the base part is the class name, which must match. */
	public void load(DataInputStream in) throws IOException, FlipException
	{
		String type = readString(in);
		// A cache entry written by another class fails here instead of being misread field by
		// field. Renaming a subclass makes its cached entries unreadable.
		if (!getClass().getName().equals(type))
			throw new FlipException("Expected " + getClass().getName() + " but found " + type);
	}

	public void save(DataOutputStream out) throws IOException, FlipException
	{
		// The class name goes first so load can check it before the subclass fields.
		writeString(out, getClass().getName());
	}

	/** Field-by-field equality; the base part only checks that the classes are the same. */
	public boolean compare(Object object)
	{
		// The classes must be identical; an instance of a subclass does not compare equal.
		return (object != null) && (object.getClass() == getClass());
	}

	/** Reads a string written by writeString, which may be null. */
	protected static String readString(DataInputStream in) throws IOException
	{
		// The flag tells a null string from an empty one.
		if (!in.readBoolean())
			return null;
		return in.readUTF();
	}

	protected static void writeString(DataOutputStream out, String value) throws IOException
	{
		out.writeBoolean(value != null);
		// writeUTF throws for a string longer than 65535 encoded bytes.
		if (value != null)
			out.writeUTF(value);
	}
}
