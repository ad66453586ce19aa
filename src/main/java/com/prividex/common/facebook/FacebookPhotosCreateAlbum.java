/*
 * Builds the photos.createalbum request with the album name as its one required parameter, and
 * reads the new album's aid from the XML reply as a String.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class FacebookPhotosCreateAlbum extends FacebookMethod
{
	/**
	 * Creates a new album with the given name and returns its aid.
	 */

	private static final String METHOD_NAME = "photos.createalbum";

	//Required parameters
	
	private static final String PARAM_NAME = "name";
	
	//Response tags and attributes
	
	private static final String TAG_RESPONSE = "photos_createalbum_response";
	private static final String TAG_AID = "aid";	

	public FacebookPhotosCreateAlbum(
		FacebookSession session, String apiKey,
		String name)
	{
		super(session, METHOD_NAME, apiKey);
		
		// An empty name is rejected as well as null, so the request is never built without a
		// usable name.
		if(name == null || name.length() == 0)
			throw new IllegalArgumentException("name cannot be null or empty");
		
		addParameter(PARAM_NAME, name);
	}
	
	public Object formatResponse(Node xml, String xmlResponse)
		throws FacebookException
	{
		try
		{
			Node responseNode = XMLUtils.findFirstMatchingChildNode(xml, TAG_RESPONSE);
			String aid = XMLUtils.extractString(responseNode, TAG_AID);
			return aid;
		}
		catch(FlipException e)
		{
			// XML read errors are rewrapped with only their text, so callers need to handle
			// FacebookException alone.
			throw new FacebookException(e.toString());
		}
	}
}
