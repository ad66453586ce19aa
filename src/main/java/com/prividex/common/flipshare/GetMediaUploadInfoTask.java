/*
 * Requests upload info for a token and signature through the service held by FlipShareThreadPool,
 * and passes the GetMediaUploadInfoResult to the listener unchanged, or the FlipException on
 * failure.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.soap.GetMediaUploadInfoResult;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

public class GetMediaUploadInfoTask extends FlipShareTask
{
  String authorizationToken_;
  String signature_;

  /**
   * Only the token is validated; the signature is passed through as given.
   */
  public GetMediaUploadInfoTask(String authorizationToken, String signature, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateGuid(authorizationToken);
    authorizationToken_ = authorizationToken;
    signature_ = signature;
    queue();
  }

  public void run()
  {
    try
    {
      FlipShareService service = FlipShareThreadPool.getInstance().service_;
      GetMediaUploadInfoResult result = service.getMediaUploadInfo(authorizationToken_, signature_);
      // This is the result type that FlipShareUploadTask's InfoListener casts to.
      notifySuccess(result);
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }
  }
}
