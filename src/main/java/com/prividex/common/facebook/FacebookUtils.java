/*
 * Checks a session against the service through a FacebookAgent, signing each call with the
 * session's secret. isUserLoggedIn compares the server's logged-in uid with the session's uid. On
 * a mismatch it logs out and saves a blank session to the settings. hasPermissions checks each
 * comma-separated permission with its own call.
 */
package com.prividex.common.facebook;

import com.prividex.android.settings.FlipSettings;
import com.prividex.common.log.Logger;
import com.prividex.common.utils.StringUtils;

import java.util.Vector;

public class FacebookUtils
{
	public static boolean isUserLoggedIn
		(FacebookSession session, FacebookAgent agent, String permissions)
	{
		boolean result = false;

		try
		{
			if(session == null || session.getUid() == null || session.getUid().length() == 0)
				return false;
			
			FacebookMethod method = new FacebookGetLoggedInUser(session, "YOUR_FACEBOOK_API_KEY");
			// A match returns true at once. A mismatch falls through to the reset and returns
			// false, as does any FacebookException.
			String loggedUid = (String) agent.executeMethod(method, session.getSecret());
			if(loggedUid.equalsIgnoreCase(session.getUid()))
				return true;
			
			try
			{
				// A logout failure is only logged, so the stored session is still cleared.
				method = new FacebookLogout(session, "YOUR_FACEBOOK_API_KEY");
				agent.executeMethod(method, session.getSecret());
			}
			catch(FacebookException e)
			{
				Logger.e("FacebookUtils:isUserLoggedIn", e);
			}

			FlipSettings.GetInstance().setFacebookSession(new FacebookSession());
			FlipSettings.GetInstance().saveSettings();
		}
		catch(FacebookException e)
		{
			//a failed check counts as not logged in
		}
			
		return result;
	}

	public static boolean hasPermissions(
		FacebookSession session, FacebookAgent agent, String permissions)
	{
		boolean result = false;
		
		try 
		{ 
			if(session == null || session.getUid() == null || session.getUid().length() == 0)
				return false;
			
			// One call is made per token. The first answer other than "true" (ignoring case)
			// returns false, and a failed call is logged and also yields false.
			Vector tokens = StringUtils.tokenize(permissions, ',');
			for(int i = 0; i < tokens.size(); i++)
			{
				String token = (String) tokens.elementAt(i);
				FacebookHasPermissions method = new FacebookHasPermissions(session, "YOUR_FACEBOOK_API_KEY", token);
				String rawResponse = (String) agent.executeMethod(method, session.getSecret());
				if(!rawResponse.equalsIgnoreCase("true"))
					return false;
			}
			result = true;
		} 
		catch(FacebookException e)
		{ 
			Logger.e("FacebookUtils:hasPermissions", e);
		}		
		
		return result;
	}
}
