/*
 * Creates a reshare channel for one or more media items and reports that channel's URL, shortened
 * when a BitlyAgent is given. The convenience constructors wrap a single id in a Vector or pass a
 * null agent, and all of them delegate to the last constructor, which validates the input and
 * queues the task.
 */
package com.prividex.common.flipshare;

import com.prividex.common.bitly.BitlyAgent;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.FlipShareService;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;
import com.prividex.common.utils.VectorUtils;

import java.io.IOException;
import java.util.Vector;

public class GetReshareUrlTask extends FlipShareTask
{
  String authorizationToken_;
  String channelId_;
  Vector medias_;
  String message_;
  BitlyAgent bitly_;

  public GetReshareUrlTask(String authorizationToken, String channelId, String mediaInstanceId, String message, ITaskListener listener, Object taskId) throws FlipException
  {
    this(authorizationToken, channelId, VectorUtils.vectorize(mediaInstanceId), message, null, listener, taskId);
  }

  public GetReshareUrlTask(String authorizationToken, String channelId, Vector medias, String message, ITaskListener listener, Object taskId) throws FlipException
  {
    this(authorizationToken, channelId, medias, message, null, listener, taskId);
  }

  public GetReshareUrlTask(String authorizationToken, String channelId, String mediaInstanceId, String message, BitlyAgent bitly, ITaskListener listener, Object taskId) throws FlipException
  {
    this(authorizationToken, channelId, VectorUtils.vectorize(mediaInstanceId), message, bitly, listener, taskId);
  }

  /**
   * Checks run in this order: token and channel must be GUIDs, medias must hold at least one
   * entry, each entry must be a String GUID, and message must not be null. A null or empty list
   * throws the unchecked IllegalArgumentException; a failed GUID check or a null message throws
   * FlipException.
   */
  public GetReshareUrlTask(String authorizationToken, String channelId, Vector medias, String message, BitlyAgent bitly, ITaskListener listener, Object taskId) throws FlipException
  {
    super(listener, taskId);
    ValidationUtils.validateGuid(authorizationToken);
    ValidationUtils.validateGuid(channelId);
    if (medias == null || medias.size() == 0)
    {
      throw new IllegalArgumentException("medias should not be null nor empty!");
    }
    for (int i = 0; i < medias.size(); i++)
    {
      String mediaId = (String)medias.elementAt(i);
      ValidationUtils.validateGuid(mediaId);
    }
    if (message == null)
    {
      throw new FlipException("Subject cannot be null");
    }
    authorizationToken_ = authorizationToken;
    channelId_ = channelId;
    medias_ = medias;
    message_ = message;
    bitly_ = bitly;
    queue();
  }

  public void run()
  {
    try
    {
      FlipShareService service = FlipShareThreadPool.getInstance().service_;
      // The channel is created first so that its URL can be read next. message_ and medias_ are
      // passed along with a fixed kind, a single-space string and an empty Vector.
      service.createReshareChannel(authorizationToken_, channelId_, "ShareExternal", " ", message_, new Vector(), medias_);
      String url = service.getReshareChannelUrl(authorizationToken_, channelId_);
      // Shortening is optional: an IOException from the shortener is logged, and the unshortened
      // URL is reported instead.
      if (bitly_ != null)
      {
        try
        {
          url = bitly_.shorten(url);
        }
        catch (IOException e)
        {
          Logger.w("Could not shorten reshare url", e);
        }
      }
      notifySuccess(url);
    }
    catch (FlipException ex)
    {
      notifyFailure(ex);
    }
  }
}
