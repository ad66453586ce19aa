/*
 * Builds the parameterless video.getuploadlimits request and reads the length and size limits from
 * the response node into an UploadLimits object. A read error is rethrown as FacebookException
 * carrying its text.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class FacebookVideoGetUploadLimits extends FacebookMethod
{
	private static final String METHOD_NAME = "video.getuploadlimits";
	
	private static final String TAG_RESPONSE = "video_getuploadlimits_response";
	private static final String TAG_LENGTH = "length";
	private static final String TAG_SIZE = "size";

	public FacebookVideoGetUploadLimits(
		FacebookSession session, String apiKey)
	{
		super(session, METHOD_NAME, apiKey);
	}
	
	public Object formatResponse(Node xml, String xmlResponse)
		throws FacebookException
	{
		try
		{
			UploadLimits result = new UploadLimits();
			Node responseNode = XMLUtils.findFirstMatchingChildNode(xml, TAG_RESPONSE);
			// Both values are read with extractInt and widened to long.
			result.length = XMLUtils.extractInt(responseNode, TAG_LENGTH);
			result.size = XMLUtils.extractInt(responseNode, TAG_SIZE);
			return result;
		}
		catch(FlipException e)
		{
			throw new FacebookException(e.toString());
		}
	}
	
	/**
	 * Inner holder whose package-private fields can be read only from this package.
	 */
	public class UploadLimits
	{
		long length;
		long size;
	}
}
