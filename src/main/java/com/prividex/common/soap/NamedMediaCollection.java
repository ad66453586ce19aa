package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.ValidationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Represents a collection of media. The collection has a name (e.g. New, Favorites, etc.).
 */
public class NamedMediaCollection extends FlipChannelObject
{
	// Node tags
	private static final String TAG_NAME = "name";
	
	/** The name of the collection to return when getting new media on a frame. */
	public static final String COLLECTION_NEW = "New";
	
	/** The name of the collection to return when getting favorite media on a frame. */
	public static final String COLLECTION_FAVORITES = "Favorites";
	
	/** The name of the collection to return when getting snapshots on a frame. */
	public static final String COLLECTION_SNAPSHOTS = "Snapshots";
	
	/** The name of the media collection (see allowed names above). */
	public String name_;
	
	/** A vector containing all of the media instances in this collection. */
	public Vector media_ = new Vector();
	
	/**
	 * Validates the object.  Throws a FlipException if the object
	 * is not valid.
	 * @throws FlipException
	 */
	public void validateParams() throws FlipException
	{
		// The name may be any string; it is not checked against the COLLECTION_ constants.
		if (this.name_ == null)
			throw new FlipException("name cannot be null");

		// Every element of media_ must be a MediaInstance.
		ValidationUtils.validateVector(this.media_, MediaInstance.class, "media instance");
	}
	
	/**
	 * Assigns the name value.
	 */
	@Override
	public void setValue(String elementType, String value)
	{
		if (TAG_NAME.equalsIgnoreCase(elementType))
			this.name_ = value;
	}
	
	/**
	 * Loads the collection data from a file deserialization stream
	 * @param in The input stream
	 */
	public void load(DataInputStream in) throws IOException, FlipException
	{
		super.load(in);
		
		this.name_ = readString(in);
		
		// The count comes before the elements; it must match the size written by save, followed by
		// that many MediaInstance records.
		int count = in.readInt();
		// A fresh vector replaces the old one, so loading never adds to existing contents.
		this.media_ = new Vector();
		
		for (int i = 0; i < count; i++)
		{
			MediaInstance current = new MediaInstance();
			current.load(in);
			this.media_.addElement(current);
		}
	}
	
	/**
	 * Saves the object to a serialization stream.
	 * @param out The output stream
	 */
	public void save(DataOutputStream out) throws IOException, FlipException
	{
		super.save(out);
		
		writeString(out, this.name_);
		
		out.writeInt(this.media_.size());
		
		for (int i = 0; i < this.media_.size(); i++)
		{
			// The cast fails with ClassCastException if media_ holds anything other than
			// MediaInstance.
			MediaInstance current = (MediaInstance)this.media_.elementAt(i);
			current.save(out);
		}
	}
	
	public boolean compare(Object object)
	{
        if (!super.compare(object))
        	return false;
        
        if (!(object instanceof NamedMediaCollection))
        	return false;
        
        NamedMediaCollection nmc = (NamedMediaCollection)object;
        
        if (!StringUtils.compare(nmc.name_, this.name_))
        	return false;
        
        // Compares the members field by field through MediaInstance.compare, not by ID only.
        if (!MediaInstance.compareVectors(nmc.media_, this.media_))
        	return false;
		
		return true;
	}

}
