/*
 * Gets a media item's sharing state through the service held by FlipShareThreadPool, polls until
 * it is no longer pending upload, and reports an active state as success.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.soap.GetMediaStateResult;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

public class GetMediaStateTask extends FlipShareTask
{
  private static final String SHARINGSTATE_PENDINGUPLOAD = "SharingState_PendingUpload";
  private static final String SHARINGSTATE_ACTIVE        = "SharingState_Active";
  String authorizationToken_;
  String mediaId_;

  /**
   * An invalid token makes the constructor throw, so nothing is queued; queue() comes last, after
   * every field is set.
   */
  public GetMediaStateTask(String authorizationToken, String mediaId, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateGuid(authorizationToken);
    authorizationToken_ = authorizationToken;
    mediaId_ = mediaId;
    queue();
  }

  public void run()
  {
    try
    {
      FlipShareService service = FlipShareThreadPool.getInstance().service_;
      GetMediaStateResult result = service.getMediaState(authorizationToken_, mediaId_);
      // Polls every 5 seconds, with no retry limit, while the state is pending upload; the
      // comparison ignores case.
      while (result.state_.equalsIgnoreCase(SHARINGSTATE_PENDINGUPLOAD))
      {
        Thread.sleep(5 * 1000); //sleep 5 seconds then retry
        result = service.getMediaState(authorizationToken_, mediaId_);
      }
      // Any final state other than active is a failure whose message is the state's text.
      if (!result.state_.equalsIgnoreCase(SHARINGSTATE_ACTIVE))
      {
        throw new FlipException(result.state_);
      }
      notifySuccess(result);
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }
    catch (InterruptedException ex1)
    {
      // An interrupted sleep is reported as a FlipException, so listeners only ever receive that
      // type.
      notifyFailure(new FlipException("Interrupted"));
    }
  }
}
