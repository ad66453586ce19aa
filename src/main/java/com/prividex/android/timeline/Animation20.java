package com.prividex.android.timeline;

import android.app.Activity;

/**
 * Activity Transition that applies the given enter and exit animations
 */
public class Animation20 implements IAnimation {

    @Override
    public void overridePendingTransition(Activity activity, int enter, int exit) {
        // Applies the given enter and exit animation resources to the next transition.
        activity.overridePendingTransition(enter, exit);
    }
}
