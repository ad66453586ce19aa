/*
 * Checks that AuthorizeDomainResult accepts or rejects token and response pairs, both when built
 * directly and when parsed from XML. Any unexpected outcome becomes a RuntimeException whose
 * message names the failed case. Blocks that must succeed rethrow a caught FlipException. Blocks
 * that must fail put a throw right after the call; it runs only if the call succeeded, and the
 * empty catch absorbs the expected FlipException. The XML cases build their nodes through
 * generateNode from the base class.
 */
package com.prividex.common.soap.test;

import com.prividex.common.soap.AuthorizeDomainResult;
import com.prividex.common.soap.FlipShareResponse;
import com.prividex.common.utils.FlipException;

public class AuthorizeDomainResultTests extends FlipObjectTest {

	public void run() {
		try {
			@SuppressWarnings("unused")
			AuthorizeDomainResult result;
			// A failing response is accepted with a real, empty or null token. A successful
			// response must carry a non-empty token, as the next two blocks require.
			result = new AuthorizeDomainResult(new FlipShareResponse("Successful"), "token");
			result = new AuthorizeDomainResult(new FlipShareResponse("Security_Unauthorized"), "token");
			result = new AuthorizeDomainResult(new FlipShareResponse("Security_Unauthorized"), "");
			result = new AuthorizeDomainResult(new FlipShareResponse("Security_Unauthorized"), null);
		} catch (FlipException e) {
			throw new RuntimeException("AuthorizeDomainResult constructor (valid parameters) test failed!");
		}
		
		try {
			@SuppressWarnings("unused")
			AuthorizeDomainResult result;
			result = new AuthorizeDomainResult(new FlipShareResponse("Successful"), "");
			// Reached only if the constructor accepted an empty token with a successful response.
			// Being a RuntimeException, it is not caught by the FlipException catch below and ends
			// the whole run.
			throw new RuntimeException("AuthorizeDomainResult constructor (invalid parameters) test failed!");
		} catch (FlipException e) { }

		try {
			@SuppressWarnings("unused")
			AuthorizeDomainResult result;
			result = new AuthorizeDomainResult(new FlipShareResponse("Successful"), null);
			throw new RuntimeException("AuthorizeDomainResult constructor (invalid parameters) test failed!");
		} catch (FlipException e) { }

		try {
			// Each of the four documents must parse. Together they cover a padded token, a
			// whitespace-only token and an empty token element, so blank token content has to be
			// accepted when the result is Security_Unauthorized.
			String[] testXml = { "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Successful</result>" +
						"   <authorizationToken>" +
							"       some_guid   " +
						"</authorizationToken>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Security_Unauthorized</result>" +
						"   <authorizationToken>" +
							"       some_guid   " +
						"</authorizationToken>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Security_Unauthorized</result>" +
						"   <authorizationToken>" +
							"   " +
						"</authorizationToken>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Security_Unauthorized</result>" +
						"   <authorizationToken>" +
						"</authorizationToken>" +
					"</test>" };
			for (int x = 0; x < testXml.length; x++) {
				@SuppressWarnings("unused")
				AuthorizeDomainResult result;
				result = AuthorizeDomainResult.parse(generateNode(testXml[x], "test"));
			}
		} catch (FlipException e) {
			throw new RuntimeException("AuthorizeDomainResult valid xml parsing test failed!");
		}

		// A Successful result with no authorizationToken element at all must make parse throw
		// FlipException.
		try {
			String testXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <result>Successful</result>" +
					"</test>";
				@SuppressWarnings("unused")
				AuthorizeDomainResult result;
				result = AuthorizeDomainResult.parse(generateNode(testXml, "test"));
			throw new RuntimeException("AuthorizeDomainResult invalid xml parsing test failed!");
		} catch (FlipException e) { }
	}
}
