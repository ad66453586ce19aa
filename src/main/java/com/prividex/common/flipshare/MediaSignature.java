/*
 * Builds a comma-separated signature string for a local media file from fixed fields, the file's
 * duration, the user, and a size and hash that a subclass computes with HASH_KEY.
 */
package com.prividex.common.flipshare;

import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.ValidationUtils;

public abstract class MediaSignature
{
  private static final String VERSION = "1";
  private static final String START_TIME = "0";
  private static final String SOURCE_OFFSET = "0";
  private static final String HASH_KEY = "ABCDEFGHIJ";

  private MediaInstance media_;
  private String user_;

  /**
   * Rejects null media, media without a non-empty local URL, and a user that fails email
   * validation; the email failure is rethrown as an unchecked exception.
   */
  public MediaSignature(MediaInstance media, String user)
  {
    if (media == null)
    {
      throw new NullPointerException("media must not be null!");
    }
    if (!media.localFile_ || media.localUrl_ == null || media.localUrl_.length() == 0)
    {
      throw new IllegalArgumentException("media must be a valid video!");
    }
    try
    {
      ValidationUtils.validateEmail(user);
    }
    catch (FlipException e)
    {
      throw new IllegalArgumentException("Invalid user: " + user);
    }
    media_ = media;
    user_ = user;
  }

  /**
   * Field order is version, start time, duration, source offset, size, hash, user. For example,
   * duration 12, size 2048, hash h and user u give 1,0,12,0,2048,h,u. getFileInfo runs again on
   * every call.
   */
  public String generate()
  {
    StringBuffer result = new StringBuffer();
    FileInfo info = getFileInfo(media_, HASH_KEY);
    result.append(VERSION);
    result.append("," + START_TIME);
    result.append("," + media_.duration_);
    result.append("," + SOURCE_OFFSET);
    result.append("," + info.size);
    result.append("," + info.hash);
    result.append("," + user_);
    return result.toString();
  }

  protected abstract FileInfo getFileInfo(MediaInstance media, String hashKey); 

  /**
   * This is a non-static inner class, so creating one needs an enclosing MediaSignature instance.
   */
  public class FileInfo
  {
    public long size;
    public String hash;

    public FileInfo()
    {
      size = 0;
      hash = "";
    }
  }
}
