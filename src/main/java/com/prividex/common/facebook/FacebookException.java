/*
 * Checked exception raised by the Facebook calls, built empty, from a message, or from another
 * throwable.
 */
package com.prividex.common.facebook;

//----------------------------------------------------------------------
/**
 * This is the base Facebook exception.
 */
//----------------------------------------------------------------------
public class FacebookException extends Exception
{
  private static final long serialVersionUID = -1707832053899322668L;

  public FacebookException()
  {
    super();
  }

  public FacebookException(String detailMessage)
  {
    super(detailMessage);
  }

  /**
   * Only the throwable's toString is kept, as the message; it is not set as the cause.
   */
  public FacebookException(Throwable throwable)
  {
    super(throwable.toString());
  }
}
