package com.prividex.common.twitter;

/**
 * Error from a Twitter call; the HTTP response code is 0 when the error did not come from a reply.
 */
public class TwitterException extends Exception
{
    private static final long serialVersionUID = 2405361375412457285L;

    private int responseCode_ = 0;

    public TwitterException(String message)
    {
        super(message);
    }

    /**
     * responseCode is the HTTP status of the reply that caused the error.
     */
    public TwitterException(String message, int responseCode)
    {
        super(message);
        responseCode_ = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode_;
    }
}
