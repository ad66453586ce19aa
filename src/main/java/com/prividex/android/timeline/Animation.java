package com.prividex.android.timeline;

import android.app.Activity;

/**
 * Default Activity Transition (i.e. no transition)
 */
public class Animation implements IAnimation {

    /**
     * Does nothing, so the platform default transition is kept.
     */
    @Override
    public void overridePendingTransition(Activity activity, int enter, int exit) {
    }
}
