/*
 * A MultiShare that only groups media whose Facebook upload type is 0, where the type is computed
 * from the item and the flags given at construction. Other media are refused with false and never
 * join a group.
 */
package com.prividex.android.utils;

import com.prividex.common.soap.MediaInstance;

//-----------------------------------------------------------------------------
public class MultiShareFacebook extends MultiShare
{
	//-----------------------------------------------------------------------------
	private int flags_ = 0;
	
	//-----------------------------------------------------------------------------
	public MultiShareFacebook( int flags )
	{
		super();
		
		flags_ = flags;
	}

	//-----------------------------------------------------------------------------
	/**
	 * Only takes media whose Facebook upload type is 0.
	 */
	public boolean addMedia( MediaInstance media )
	{
		int type = MediaTrackerShareByFacebook.getUploadType( media, flags_ );
		
		if ( type != 0 )
			return false;
	
		return super.addMedia( media );
	}
}
