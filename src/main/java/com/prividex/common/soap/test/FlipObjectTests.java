/*
 * Runs the validation and device self-tests, then each value-object test class in turn. The first
 * failing check throws a RuntimeException, which stops every later test.
 */
package com.prividex.common.soap.test;

import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.ValidationUtils;

public class FlipObjectTests {
	
	public static void run() {
		ValidationUtils.testEmailValidation();
		
		ValidationUtils.testGuidValidation();
		
		DeviceUtils.runTest();
		
		FlipShareResponseTests fsrt = new FlipShareResponseTests();
		fsrt.run();

		NotificationFrequencyTests nft = new NotificationFrequencyTests();
		nft.run();
		
		AuthorizeDomainResultTests adrt = new AuthorizeDomainResultTests();
		adrt.run();
		
		DomainAuthorizationStatusTests dast = new DomainAuthorizationStatusTests();
		dast.run();
	}
}
