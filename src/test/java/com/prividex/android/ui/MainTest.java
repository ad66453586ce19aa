package com.prividex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.prividex.android.JobSupport.nextStarted;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Main's splash and init, then the EULA on a first start. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void firstStartShowsTheEula() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = nextStarted(main);
		assertNotNull(next);
		assertEquals(EulaView.class.getName(), next.getComponent().getClassName());
	}
}
