/*
 * Fetches a channel's recipient list through the static REST service call, rather than the pool's
 * service instance, and reports the Vector to the listener.
 */
package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

import java.util.Vector;

public class GetRecipientsTask extends FlipShareTask
{
  String authId_;
  String channelId_;

  /**
   * Neither id is validated before queue(), unlike in the other tasks.
   */
  public GetRecipientsTask(String authId, String channelId, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    authId_ = authId;
    channelId_ = channelId;
    queue();
  }

  public void run()
  {
    try
    {
      Vector v = FlipShareService.getRecipientList(authId_, channelId_);
      notifySuccess(v);
    }
    catch (FlipException e)
    {
      // A failure is logged with the channel id before the listener receives it.
      Logger.e("cannot get recipient list for " + channelId_, e);
      notifyFailure(e);
    }
  }
}
