/*
 * Builds the parameterless photos.getalbums request and turns its XML reply into a Vector of
 * AlbumInfo, keeping only albums the user may upload to. formatResponse walks the direct children
 * of the response node. It skips any child not named album (compared ignoring case), such as text
 * nodes between elements, and any album whose can_upload flag reads false.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FacebookPhotosGetAlbums extends FacebookMethod
{
	/**
	 * Returns the user's photo albums that can be uploaded to.
	 */

	private static final String METHOD_NAME = "photos.getalbums";
	
	//Response tags and attributes
	
	private static final String TAG_RESPONSE = "photos_getalbums_response";
	private static final String TAG_ALBUM = "album";
	private static final String TAG_CAN_UPLOAD = "can_upload";
	private static final String TAG_AID = "aid";
	private static final String TAG_NAME = "name";

	public FacebookPhotosGetAlbums(
		FacebookSession session, String apiKey)
	{
		super(session, METHOD_NAME, apiKey);
	}
	
	public Object formatResponse(Node xml, String xmlResponse)
		throws FacebookException
	{
		// An empty Vector, not null, is returned when no child qualifies.
		Vector result = new Vector();
		
		try
		{
			Node responseNode = XMLUtils.findFirstMatchingChildNode(xml, TAG_RESPONSE);
			NodeList albums = responseNode.getChildNodes();
			for(int i=0; i<albums.getLength(); i++)
			{
				Node albumNode = albums.item(i);
				if(
					TAG_ALBUM.equalsIgnoreCase(albumNode.getNodeName()) && 
					XMLUtils.extractBool(albumNode, TAG_CAN_UPLOAD))
				{
					AlbumInfo info = new AlbumInfo();
					info.aid_ = XMLUtils.extractString(albumNode, TAG_AID);
					info.name_ = XMLUtils.extractString(albumNode, TAG_NAME);
					
					result.addElement(info);
				}
			}
		}
		catch(FlipException e)
		{
			throw new FacebookException(e.toString());
		}
		
		return result;
	}
	
	/**
	 * Inner, non-static holder for one album's aid and name, both filled from the album node
	 * through XMLUtils.
	 */
	public class AlbumInfo
	{
		public String aid_;
		public String name_;
	}
}
