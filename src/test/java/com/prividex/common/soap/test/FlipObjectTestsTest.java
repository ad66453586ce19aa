package com.prividex.common.soap.test;

import static org.junit.Assert.fail;

import com.prividex.android.soap.WebServiceHelperAndroid;

import org.junit.Test;

/** The built-in self-tests of the SOAP objects and validators pass. */
public class FlipObjectTestsTest {

	@Test
	public void selfTestsPass() {
		// the self-tests parse XML through the platform helper, registered as at the app's start
		WebServiceHelperAndroid.register(null);
		// A RuntimeException from a self-test becomes a failure carrying its message. Other
		// throwables still end the test as errors.
		try {
			FlipObjectTests.run();
		} catch (RuntimeException e) {
			fail(e.getMessage());
		}
	}
}
