/*
 * Builds the photos.upload call with a caption and an optional album id. The image itself is not a
 * parameter and is attached through FacebookMethod's data.
 */
package com.prividex.common.facebook;

//----------------------------------------------------------------------
public class FacebookPhotoUpload extends FacebookMethod
{
//----------------------------------------------------------------------
  public FacebookPhotoUpload(FacebookSession session, String apiKey, String name)
  {
    super(session, METHOD_NAME, apiKey);
    // The caption may be empty but not null.
    if (name == null)
    {
      throw new IllegalArgumentException("caption cannot be null");
    }
    addParameter(PARAM_CAPTION, name);
  }

//----------------------------------------------------------------------
  public FacebookPhotoUpload(FacebookSession session, String apiKey, String name, String aid)
  {
    this(session, apiKey, name);
    // A null or empty album id is skipped here, while addAlbumId passes its value straight to
    // addParameter, which rejects null.
    if (aid != null && aid.length() > 0)
      addParameter(PARAM_AID, aid);
  }

//----------------------------------------------------------------------
  public void addAlbumId(String albumId)
  {
    addParameter(PARAM_AID, albumId);
  }

//----------------------------------------------------------------------
  private static final String METHOD_NAME = "photos.upload";
  private static final String PARAM_CAPTION = "caption";
  private static final String PARAM_AID = "aid";
}
