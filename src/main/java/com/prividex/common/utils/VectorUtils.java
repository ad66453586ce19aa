package com.prividex.common.utils;

import java.util.Vector;

public class VectorUtils
{
	/** Returns a new vector holding the single given element. */
	public static <T> Vector<T> vectorize(T element)
	{
		Vector<T> vector = new Vector<T>();
		// A null element is kept as one null entry.
		vector.addElement(element);
		return vector;
	}
}
