package com.prividex.android.timeline;

import android.app.Activity;

//
// Abstraction of Animation Interface
//
interface IAnimation {
    /**
     * Lets callers pick a transition strategy without depending on one implementation.
     */
    public void overridePendingTransition(Activity activity, int enter, int exit);
}
