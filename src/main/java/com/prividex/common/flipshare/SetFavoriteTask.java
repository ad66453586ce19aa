/*
 * Sets or clears a media item's favorite flag within a frame, then starts a refresh of the cached
 * viewport for the same token.
 */
package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.FlipShareService;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IViewPortCache;
import com.prividex.common.utils.ValidationUtils;

public class SetFavoriteTask extends FlipShareTask
{
  String authorizationToken_;
  String frameId_;
  String mediaInstanceId_;
  boolean favorite_;

  /**
   * All three ids must be GUIDs, otherwise the constructor throws before queue().
   */
  public SetFavoriteTask(String authorizationToken, String frameId, String mediaInstanceId, boolean favorite, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateGuid(authorizationToken);
    ValidationUtils.validateGuid(frameId);
    ValidationUtils.validateGuid(mediaInstanceId);
    authorizationToken_ = authorizationToken;
    frameId_ = frameId;
    mediaInstanceId_ = mediaInstanceId;
    favorite_ = favorite;
    queue();
  }

  public void run()
  {
    try
    {
      FlipShareService service = FlipShareThreadPool.getInstance().service_;
      service.setFavorite(this.authorizationToken_, this.frameId_, this.mediaInstanceId_, this.favorite_);
      // Success carries no payload, only null.
      notifySuccess(null);
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }

    //now that we've set a favorite, refresh the cached viewport
    try
    {
      // The refresh runs after the listener has been notified, whether setFavorite succeeded or
      // failed. The viewport is looked up by token, and a FlipException while starting the refresh
      // is only logged.
      ViewPort vp = (ViewPort)ViewPorts.getInstance().getViewPorts().get(authorizationToken_);
      IViewPortCache cache = ViewPorts.getInstance().getCache();
      new CacheViewPortTask(authorizationToken_, cache, vp);
    }
    catch (FlipException ex)
    {
      Logger.e("Could not refresh cache for " + authorizationToken_, ex);
    }
  }
}
