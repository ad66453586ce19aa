/*
 * Checks that FlipShareResponse accepts each known response code, reports success correctly and
 * rejects unknown codes, both through the constructor and through parse. Failures surface as
 * RuntimeExceptions naming the case. Expected rejections are caught as FlipException and ignored.
 */
package com.prividex.common.soap.test;

import com.prividex.common.soap.FlipShareResponse;
import com.prividex.common.utils.FlipException;

public class FlipShareResponseTests extends FlipObjectTest {
	
	public void run() {
		try {
			@SuppressWarnings("unused")
			FlipShareResponse response;
			// A lowercase and an uppercase name must both be accepted, so codes are matched
			// without regard to case. The rest of the list must all be valid codes.
			response = new FlipShareResponse("Successful".toLowerCase());
			response = new FlipShareResponse("Security_Unauthorized".toUpperCase());
			response = new FlipShareResponse("Error_Invalid_Parameter");
			response = new FlipShareResponse("Error_Database_General");
			response = new FlipShareResponse("Error_Account_Nonexistent");
			response = new FlipShareResponse("Error_Account_AlreadyExists");
			response = new FlipShareResponse("Error_Domain_Nonexistent");
			response = new FlipShareResponse("Error_Domain_AlreadyExists");
			response = new FlipShareResponse("Error_Frame_Nonexistent");
			response = new FlipShareResponse("Error_Frame_AlreadyExists");
			response = new FlipShareResponse("Error_Media_Nonexistent");
			response = new FlipShareResponse("Error_Media_AlreadyExists");
			response = new FlipShareResponse("Error_Communication");
			response = new FlipShareResponse("Error_LimitExceeded_Storage");
			response = new FlipShareResponse("Error_LimitExceeded_Frame");
			response = new FlipShareResponse("Error_LimitExceeded_Recipient");
			response = new FlipShareResponse("Error_LimitExceeded_MediaCount");
			response = new FlipShareResponse("Error_SharedFrame_Nonexistent");
		} catch (FlipException e) {
			throw new RuntimeException("FlipShareResponse constructor (valid parameters) test failed!");
		}
		
		try {
			// Checks both directions: Successful must report success, and an unauthorized response
			// must not. A FlipException from either construction fails the block as a whole.
			if (!(new FlipShareResponse("Successful").isSuccess())) {
				throw new RuntimeException("FlipShareResponse isSuccess (true) test failed!");
			}
			if ((new FlipShareResponse("Security_Unauthorized").isSuccess())) {
				throw new RuntimeException("FlipShareResponse isSuccess (false) test failed!");
			}
		} catch (FlipException e) {
			throw new RuntimeException("FlipShareResponse isSuccess test failed!");
		}
		
		try {
			@SuppressWarnings("unused")
			FlipShareResponse response;
			// Any name outside the known codes must be rejected at construction.
			response = new FlipShareResponse("test");
			throw new RuntimeException("FlipShareResponse constructor (invalid parameters) test failed!");
		} catch (FlipException e) { }
		
		try {
			// The second argument of parse names the child element to read, here response under
			// the test element. Both documents must parse.
			String[] testXml = { "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <response>Successful</response>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <response>Error_Database_General</response>" +
					"</test>" };
			for (int x = 0; x < testXml.length; x++) {
				@SuppressWarnings("unused")
				FlipShareResponse response;
				response = FlipShareResponse.parse(generateNode(testXml[x], "test"), "response");
			}
		} catch (FlipException e) {
			throw new RuntimeException("FlipShareResponse valid xml parsing test failed!");
		}

		try {
			// Bob is not a response code, so parsing must throw FlipException. Reaching the next
			// throw means parse accepted it.
			String testXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <response>Bob</response>" + 
					"</test>";
				@SuppressWarnings("unused")
				FlipShareResponse response;
				response = FlipShareResponse.parse(generateNode(testXml, "test"), "response");
			throw new RuntimeException("FlipShareResponse invalid xml parsing test failed!");
		} catch (FlipException e) { }
	}
}
