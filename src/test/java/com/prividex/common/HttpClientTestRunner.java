package com.prividex.common;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from HttpClient 4.5 instead of the few classes that android-all carries.
 * Robolectric shares a sandbox between runners whose configurations match without comparing packages, so the class
 * android-all's copy breaks is also named, which keeps this runner's sandbox apart.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes that are not acquired come from the parent class loader, so every test under
		// this runner gets the test class path's HttpClient rather than android-all's.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
