/*
 * Builds a users.getinfo request for the session's own uid, asking for username, first and last
 * name. It formats the reply as "first last", reading only the first user node of the response.
 */
package com.prividex.common.facebook;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class FacebookUserName extends FacebookMethod
{
	/**
	 * Returns user name (first and last) of the session's user.
	 */

	private static final String METHOD_NAME = "users.getinfo";
	
	//Required parameters
	private static final String PARAM_UIDS = "uids";
	private static final String PARAM_FIELDS = "fields"; 
	
	private static final String FIELDS = "username,first_name,last_name";

	//Response tags
	
	private static final String TAG_RESPONSE = "users_getinfo_response";
	private static final String TAG_USER = "user";
	private static final String TAG_FIRST_NAME = "first_name";
	private static final String TAG_LAST_NAME = "last_name";

	public FacebookUserName(
		FacebookSession session, String apiKey)
	{
		super(session, METHOD_NAME, apiKey);
		// The uid String is taken when the request is built, so a later setUid on the session does
		// not change this call.
		addParameter(PARAM_UIDS, session.getUid());
		addParameter(PARAM_FIELDS, FIELDS);
	}
	
	public Object formatResponse(Node xml, String xmlResponse)
		throws FacebookException
	{
		String result = "";
		
		try
		{
			Node responseNode = XMLUtils.findFirstMatchingChildNode(xml, TAG_RESPONSE);
			Node userNode = XMLUtils.findFirstMatchingChildNode(responseNode, TAG_USER);
			String firstName = XMLUtils.extractString(userNode, TAG_FIRST_NAME);
			String lastName = XMLUtils.extractString(userNode, TAG_LAST_NAME);
			// The username field that was requested is not read here. The two names are joined by
			// one space, so "X" and "Y" give "X Y".
			result = firstName + " " + lastName;
		}
		catch(FlipException e)
		{
			throw new FacebookException(e.toString());
		}
		
		return result;
	}
}
