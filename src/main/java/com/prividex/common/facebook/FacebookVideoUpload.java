/*
 * Builds a video.upload request carrying a title and description, and sends it to a separate video
 * address by overriding getBaseUrl.
 */
package com.prividex.common.facebook;

public class FacebookVideoUpload extends FacebookMethod
{
	//Videos are uploaded to a dedicated end point instead of the default one.
	
	private static final String METHOD_NAME = "video.upload";
	private static final String FACEBOOK_VIDEO = 
		"http://api-video.facebook.com/restserver.php";

	private static final String PARAM_TITLE = "title";
	private static final String PARAM_DESCRIPTION = "description";
	
	private FacebookSession session;
	
	public FacebookVideoUpload(
		FacebookSession session, String apiKey,
		String title, String description)
	{
		super(session, METHOD_NAME, apiKey);
		this.session = session;
		

		// Null is rejected but empty strings pass, unlike the album name in
		// FacebookPhotosCreateAlbum.
		if(title == null)
			throw new IllegalArgumentException("title cannot be null");
		
		if(description == null)
			throw new IllegalArgumentException("description cannot be null");
		
		addParameter(PARAM_TITLE, title);
		addParameter(PARAM_DESCRIPTION, description);
	}
	
	/**
	 * Fixed video address, returned in place of the inherited base URL.
	 */
	public String getBaseUrl()
	{
		return FACEBOOK_VIDEO;
	}
}
