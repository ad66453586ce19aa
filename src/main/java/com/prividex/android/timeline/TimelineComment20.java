package com.prividex.android.timeline;

/**
 * Comment editor for Android 2.0 and later, where the closing transition can be set.
 */
public class TimelineComment20 extends TimelineComment
{
    public TimelineComment20()
    {
        // Installing Animation20 is what lets this editor set the closing transition.
        animation_ = new Animation20();
    }
}
