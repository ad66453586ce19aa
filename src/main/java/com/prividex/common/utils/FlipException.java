/*
 * Checked exception with a message and an optional cause kept in its own field, which getCause
 * returns in place of the superclass cause.
 */
package com.prividex.common.utils;

/**
 * Exception type used to wrap various exception types to simplify error handling
 * 
 *
 */
public class FlipException extends java.lang.Exception
{

    private static final long serialVersionUID = 3210832490480594449L;

    public FlipException()
    {
    }

    public FlipException(String message, Throwable cause)
    {
        super(message);
        this.cause_ = cause;
    }

    public FlipException(String message)
    {
        super(message);
    }

    public FlipException(Throwable cause)
    {
        // The message is taken from the cause, so cause must not be null.
        super(cause.getMessage());
        this.cause_ = cause;
    }

    Throwable cause_;

    public Throwable getCause()
    {
        return cause_;
    }
}
