package com.prividex.android.utils;

/**
 * An interface that can be used by child activities to request the parent to
 * display a dialog.
 * 
 */
public interface IMediaShareDialog {

	/**
	 * Show the ask for a new account dialog box.
	 */
	public void showAddAccount();

	/**
	 * Show the verify account by email dialog.
	 */
	public void showVerifyEmail();
}
