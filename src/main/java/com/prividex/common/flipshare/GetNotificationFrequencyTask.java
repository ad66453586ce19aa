/*
 * Reads the notification frequency for a token from the service held by FlipShareThreadPool and
 * hands the NotificationFrequency to the listener, or the FlipException on failure.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

public class GetNotificationFrequencyTask extends FlipShareTask
{
  String authorizationToken_;

  /**
   * The token must be a valid GUID, otherwise the constructor throws before queue().
   */
  public GetNotificationFrequencyTask(String authorizationToken, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateGuid(authorizationToken);
    authorizationToken_ = authorizationToken;
    queue();
  }

  public void run()
  {
    try
    {
      FlipShareService service = FlipShareThreadPool.getInstance().service_;
      NotificationFrequency frequency = service.getNotificationFrequency(authorizationToken_);

      notifySuccess(frequency);
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }
  }
}
