/*
 * Groups media uploaded together by authorization token and reports when every upload in a group
 * has finished. addMedia records each item twice under its token, once in the MediaInstance list
 * and once in a list of pending instance ids. onUploaded removes one pending id. When a group's
 * list empties, it gathers the non-empty asset ids of that group's media and hands them to the
 * registered listener, or shows an upload-failure toast when there are none. Groups are never
 * removed, so containsMedia keeps finding their media after completion.
 */
package com.prividex.android.utils;

import com.prividex.android.ui.R;
import com.prividex.android.ui.TransferService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

//-----------------------------------------------------------------------------
public class MultiShare
{
	//-----------------------------------------------------------------------------
	public interface OnUploadsCompletedListener 
	{
		public void onUploadsCompleted( String token, Vector<String> mediaAdded );
	}

	//-----------------------------------------------------------------------------
	private Map<String,Vector<MediaInstance>>		media_ = new HashMap<String,Vector<MediaInstance>>();
	private Map<String,Vector<String>>				uploads_ = new HashMap<String, Vector<String>>();
	private OnUploadsCompletedListener				listener_;

	//-----------------------------------------------------------------------------
	public boolean addMedia( MediaInstance media )
	{
		String token = getToken(media);
		
		Vector<MediaInstance> currentMedia = media_.get(token);
		
		if ( currentMedia == null )
		{
			currentMedia = new Vector<MediaInstance>();
			media_.put(token,currentMedia);
		}
		// Adding the same media twice stores two entries, and its id must then be reported twice
		// before the group counts as done.
		currentMedia.add( media );
		
		// ------------------------------------------------------------------------
		Vector<String> currentUpload = uploads_.get(token);
		
		if ( currentUpload == null )
		{
			currentUpload = new Vector<String>();
			uploads_.put(token,currentUpload);
		}
		currentUpload.add( media.mediaInstanceId_ );
		
		return true;
	}

	//-----------------------------------------------------------------------------
	public boolean containsMedia( MediaInstance media )
	{
		String token = getToken(media);
		
		Vector<MediaInstance> currentMedia = media_.get(token);
	
		if ( currentMedia != null )
			return currentMedia.contains( media );

		return false;
	}
	
	//-----------------------------------------------------------------------------
	public void setOnUploadsCompletedListener( OnUploadsCompletedListener listener )
	{
		// There is a single slot, so a later call replaces the earlier listener for all groups.
		listener_ = listener;
	}
	
	//-----------------------------------------------------------------------------
	public void onUploaded( MediaInstance media )
	{
		String token 	= getToken(media);

		Vector<MediaInstance> currentMedia = media_.get(token);
		Vector<String> currentUpload = uploads_.get(token);
		// The media must have been added under the same token beforehand. Vector.remove drops only
		// the first matching id.
		currentUpload.remove( media.mediaInstanceId_ );
		
		// Without a listener, a group finishing is silent and nothing is reported.
		if ( currentUpload.isEmpty() && listener_ != null )
		{
			Vector<String> assetIds = new Vector<String>();
			for ( MediaInstance mediaInstance : currentMedia )
			{
				if ( mediaInstance.getAssetId() != null && mediaInstance.getAssetId().length() > 0 )
					assetIds.add( mediaInstance.getAssetId() );
			}
			
			if ( assetIds.size() > 0 )
				listener_.onUploadsCompleted( token, assetIds );
			else
			{
				TransferService svc = TransferService.Instance();
				if (svc != null)
					svc.showToast(R.string.upload_fail);				
			}
		}
	}
	
	//-----------------------------------------------------------------------------
	/**
	 * Returns the authorization token of the media. For imported media this is the
	 * upload token if it is a valid GUID, otherwise the primary account's token.
	 * 
	 * @param media
	 * @return token
	 */
	public static String getToken( MediaInstance media )
	{
		String token = media.authorizationToken_;
		
		if ( media.imported_ )
		{
			try
				{ 
					ValidationUtils.validateGuid( media.uploadToken_ );
					token = media.uploadToken_;
				}
			catch ( FlipException ex )
				{ token = MiscUtils.getPrimaryAccount().getAuthorizationToken(); }
		}
		
		return token;
	}
}
