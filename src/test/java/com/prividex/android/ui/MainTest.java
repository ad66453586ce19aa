package com.prividex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Main's splash and init, then the EULA on a first start. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	static Intent nextStarted(Activity activity) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
		}
		return null;
	}

	@Test
	public void firstStartShowsTheEula() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = nextStarted(main);
		assertNotNull(next);
		assertEquals(EulaView.class.getName(), next.getComponent().getClassName());
	}
}
