/*
 * Exchanges a play token for a playback URL through the service held by FlipShareThreadPool, and
 * reports the URL string to the listener.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

public class PlayTokenUrlTask extends FlipShareTask
{
  String authorizationToken_;
  String playToken_;
  String deviceId_;
  String deviceName_;
  String locale_;

  /**
   * Requires a GUID authorization token and a non-empty play token. An empty play token also fails
   * with a FlipException wrapping a NullPointerException.
   */
  public PlayTokenUrlTask(String authorizationToken, String playToken, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateGuid(authorizationToken);
    if (playToken == null || playToken.equals(""))
    {
      throw new FlipException(new NullPointerException("Invalid play token: null or empty"));
    }

    authorizationToken_ = authorizationToken;
    playToken_ = playToken;
    queue();
  }

  public void run()
  {
    try
    {
      FlipShareService service = FlipShareThreadPool.getInstance().service_;
      String result = service.getPlayTokenUrl(authorizationToken_, playToken_);
      notifySuccess(result);
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }
  }
}
