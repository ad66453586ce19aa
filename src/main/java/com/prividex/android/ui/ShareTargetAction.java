/*
 * Single action run when a share target entry is chosen.
 */
package com.prividex.android.ui;

public interface ShareTargetAction
{
    public void doAction();
}
