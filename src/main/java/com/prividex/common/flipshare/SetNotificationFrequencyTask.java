/*
 * Stores a new notification frequency for a token through the service held by FlipShareThreadPool
 * and reports success with a null payload.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

public class SetNotificationFrequencyTask extends FlipShareTask
{
  String authorizationToken_;
  NotificationFrequency frequency_;

  /**
   * Needs a GUID token and a non-null frequency. A null frequency throws a FlipException wrapping
   * a NullPointerException, so both checks fail with the same exception type.
   */
  public SetNotificationFrequencyTask(String authorizationToken, NotificationFrequency frequency, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateGuid(authorizationToken);
    if (frequency == null)
    {
      throw new FlipException(new NullPointerException("Invalid notification frequency: (null)"));
    }
    authorizationToken_ = authorizationToken;
    frequency_ = frequency;
    queue();
  }

  public void run()
  {
    try
    {
      FlipShareService service = FlipShareThreadPool.getInstance().service_;
      service.setNotificationFrequency(authorizationToken_, frequency_);
      notifySuccess(null);
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }
  }
}
