package com.prividex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.widgets.MainMenuController;
import com.prividex.android.widgets.TransferProgressIndicators;

/**
 * Base of the app's plain (non-list) screens: the same inflater factory, transfer indicators,
 * external intent handling and main menu as FlipListActivity. No content view is set here, so
 * subclasses may still request window features after super.onCreate.
 */
public class FlipActivity extends Activity {
	TransferProgressIndicators progressIndicators_ = new TransferProgressIndicators();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		// Only one factory can be installed per inflater, so an existing one is left in place.
		if (inflater.getFactory() == null) {
			LayoutInflater.Factory factory;
			// From 1.6 on, the inflater factory made for that version is used; older versions get
			// the base one.
			if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_1_6) {
				factory = new FlipInflaterFactory16(inflater, new Handler());
			}
			else {
				factory = new FlipInflaterFactory(inflater, new Handler());
			}
			inflater.setFactory(factory);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate, so the indicators attach to its content
		// view and external intents are handled on a fully built screen.
		progressIndicators_.attach(this);
		IntentUtils.handleExternalIntents(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the attach in onPostCreate.
		progressIndicators_.detach();
	}

	/**
	 * Called when the shown data may have changed; screens override it to redraw.
	 */
	public void refresh() {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MainMenuController.getInstance(this).onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MainMenuController.getInstance(this).onOptionsItemSelected(this, item);
	}
}
