/*
 * Asks the service whether the account with the given email has a password, and reports the answer
 * to the listener as a Boolean.
 */
package com.prividex.common.flipshare;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

public class HasPasswordTask extends FlipShareTask
{
  String email_;

  /**
   * A malformed email makes the constructor throw, so no task is queued.
   */
  public HasPasswordTask(String email, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateEmail(email);
    email_ = email;
    queue();
  }

  public void run()
  {
    try
    {
      boolean result = FlipShareThreadPool.getInstance().service_.hasPassword(email_);
      notifySuccess(new Boolean(result));
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }
  }
}
