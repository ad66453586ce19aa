/*
 * Checks that DomainAuthorizationStatus validates its status name, both through the constructor
 * and through parse. It uses the same pattern as the other test classes: a rethrow where success
 * is required, and a throw after the call where a FlipException is required. The status is
 * validated even when the wrapped response is not a success. In that case an unknown or null
 * status still has to be rejected.
 */
package com.prividex.common.soap.test;

import com.prividex.common.soap.DomainAuthorizationStatus;
import com.prividex.common.soap.FlipShareResponse;
import com.prividex.common.utils.FlipException;

public class DomainAuthorizationStatusTests extends FlipObjectTest {

	@Override
	protected void run() {
		try {
			@SuppressWarnings("unused")
			DomainAuthorizationStatus status;
			// Lowercase and uppercase spellings are expected to pass, so status names must be
			// matched without regard to case.
			status = new DomainAuthorizationStatus(new FlipShareResponse("Successful"), 
					"Successful".toLowerCase(), true);
			status = new DomainAuthorizationStatus(new FlipShareResponse("Security_Unauthorized"), 
					"Pending".toUpperCase(), true);
			status = new DomainAuthorizationStatus(new FlipShareResponse("Security_Unauthorized"), 
					"Rejected", true);
			status = new DomainAuthorizationStatus(new FlipShareResponse("Security_Unauthorized"), 
					"Invalid", true);
		} catch (FlipException e) {
			throw new RuntimeException("DomainAuthorizationStatus constructor (valid parameters) test failed!");
		}
		
		try {
			@SuppressWarnings("unused")
			DomainAuthorizationStatus status;
			// Rejection here can come only from the status, because the same response value passes
			// in the valid-parameter block above.
			status = new DomainAuthorizationStatus(new FlipShareResponse("Security_Unauthorized"), "test", true);
			throw new RuntimeException("DomainAuthorizationStatus constructor (invalid parameters) test failed!");
		} catch (FlipException e) { }

		try {
			@SuppressWarnings("unused")
			DomainAuthorizationStatus status;
			// A null status is treated like an unknown name and must raise FlipException rather
			// than a NullPointerException. A NullPointerException would not be caught and would
			// abort the run.
			status = new DomainAuthorizationStatus(new FlipShareResponse("Security_Unauthorized"), null, true);
			throw new RuntimeException("DomainAuthorizationStatus constructor (invalid parameters) test failed!");
		} catch (FlipException e) { }

		try {
			// The five documents cover every valid status with both migrationPending values. The
			// last document spells the result as Error_account_nonexistent, so result parsing must
			// also ignore case.
			String[] testXml = { "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Successful</result>" +
						"   <status>Successful</status>" +
						"   <migrationPending>false</migrationPending>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Successful</result>" +
						"   <status>Pending</status>" +
						"   <migrationPending>true</migrationPending>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Successful</result>" +
						"   <status>Invalid</status>" +
						"   <migrationPending>false</migrationPending>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Successful</result>" +
						"   <status>Rejected</status>" +
						"   <migrationPending>true</migrationPending>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Error_account_nonexistent</result>" +
						"   <status>Rejected</status>" +
						"   <migrationPending>true</migrationPending>" +
					"</test>" };
			for (int x = 0; x < testXml.length; x++) {
				@SuppressWarnings("unused")
				DomainAuthorizationStatus status;
				status = DomainAuthorizationStatus.parse(generateNode(testXml[x], "test"));
			}
		} catch (FlipException e) {
			throw new RuntimeException("DomainAuthorizationStatus valid xml parsing test failed!");
		}

		// The status text test is not a known name and must fail parsing even though the result
		// and the flag are valid.
		try {
			String testXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Successful</result>" +
						"   <status>test</status>" +
						"   <migrationPending>true</migrationPending>" +
					"</test>";
				@SuppressWarnings("unused")
				DomainAuthorizationStatus status;
				status = DomainAuthorizationStatus.parse(generateNode(testXml, "test"));
			throw new RuntimeException("DomainAuthorizationStatus invalid xml parsing test failed!");
		} catch (FlipException e) { }
	}
}
