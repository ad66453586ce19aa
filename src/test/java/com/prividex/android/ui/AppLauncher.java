/*
 * Runs the app as a launcher would and keeps following it for launcher.seconds (default 10). Each
 * turn of the loop runs the main looper's pending work, then brings up any activity the current
 * one started for a result; when there is none, it waits 50 ms. Once the time is up, the last
 * activity reached is printed with every visible, non-empty text in its view tree.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import com.prividex.common.HttpClientTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of a start: resolves the launcher activity from the manifest, brings it up under
 * Robolectric, follows the activities it starts and prints each screen with its visible texts.
 * Not a test (its name keeps `mvn test` from running it); the README's start command runs it.
 */
@RunWith(HttpClientTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher intent is resolved against the manifest, and the found class is set on the
		// intent so that start() can load it by name.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = start(launch);
		// The run time in seconds comes from the system property launcher.seconds.
		long seconds = Long.getLong("launcher.seconds", 10);
		for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			// Only intents that name a component are followed; implicit ones such as a contact
			// pick are skipped.
			ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null)
				activity = start(next.intent);
			else
				Thread.sleep(50);
		}
		show(activity);
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		// The class named by the intent is loaded and cast to Activity without a check.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("started " + type.getName());
		return activity;
	}

	private static void show(Activity activity) {
		System.out.println("== screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		texts(activity.getWindow().getDecorView());
	}

	private static void texts(View view) {
		// A hidden view ends its whole subtree. Otherwise texts are printed depth first, skipping
		// empty ones.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}
}
