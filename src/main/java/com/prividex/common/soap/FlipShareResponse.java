/*
 * Wraps a service result code and rejects any code outside its eighteen known values, compared
 * without regard to case. isSuccess tests for the success code, and parse builds an instance from
 * the text of a named child element.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class FlipShareResponse {
	
	/**
	 * Stored with the casing it was received in, so getCode may return "successful" rather than
	 * SUCCESSFUL. Callers should compare it against the constants without regard to case.
	 */
	private String message_;

	public static final String SUCCESSFUL = "Successful";
	public static final String SECURITY_UNAUTHORIZED = "Security_Unauthorized";
	public static final String ERROR_INVALID_PARAMETER = "Error_Invalid_Parameter";
	public static final String ERROR_DATABASE_GENERAL = "Error_Database_General";
	public static final String ERROR_ACCOUNT_NONEXISTENT = "Error_Account_Nonexistent";
	public static final String ERROR_ACCOUNT_ALREADYEXISTS = "Error_Account_AlreadyExists";
	public static final String ERROR_DOMAIN_NONEXISTENT = "Error_Domain_Nonexistent";
	public static final String ERROR_DOMAIN_ALREADYEXISTS = "Error_Domain_AlreadyExists";
	public static final String ERROR_FRAME_NONEXISTENT = "Error_Frame_Nonexistent";
	public static final String ERROR_FRAME_ALREADYEXISTS = "Error_Frame_AlreadyExists";
	public static final String ERROR_MEDIA_NONEXISTENT = "Error_Media_Nonexistent";
	public static final String ERROR_MEDIA_ALREADYEXISTS = "Error_Media_AlreadyExists";
	public static final String ERROR_COMMUNICATION = "Error_Communication";
	public static final String ERROR_LIMITEXCEEDED_STORAGE = "Error_LimitExceeded_Storage";
	public static final String ERROR_LIMITEXCEEDED_FRAME = "Error_LimitExceeded_Frame";
	public static final String ERROR_LIMITEXCEEDED_RECIPIENT = "Error_LimitExceeded_Recipient";
	public static final String ERROR_LIMITEXCEEDED_MEDIACOUNT = "Error_LimitExceeded_MediaCount";
	public static final String ERROR_SHAREDFRAME_NONEXISTENT = "Error_SharedFrame_Nonexistent";

	public FlipShareResponse(String message) throws FlipException {
		if(message == null)
			throw new FlipException(new NullPointerException("Invalid Flip Share response: (null)"));
		// Each constant must also appear in this check. A code defined above but missing here
		// would be rejected as invalid.
		if(	(!SUCCESSFUL.equalsIgnoreCase(message)) &&
			(!SECURITY_UNAUTHORIZED.equalsIgnoreCase(message)) &&
			(!ERROR_INVALID_PARAMETER.equalsIgnoreCase(message)) &&
			(!ERROR_DATABASE_GENERAL.equalsIgnoreCase(message)) &&
			(!ERROR_ACCOUNT_NONEXISTENT.equalsIgnoreCase(message)) &&
			(!ERROR_ACCOUNT_ALREADYEXISTS.equalsIgnoreCase(message)) &&
			(!ERROR_DOMAIN_NONEXISTENT.equalsIgnoreCase(message)) &&
			(!ERROR_DOMAIN_ALREADYEXISTS.equalsIgnoreCase(message)) &&
			(!ERROR_FRAME_NONEXISTENT.equalsIgnoreCase(message)) &&
			(!ERROR_FRAME_ALREADYEXISTS.equalsIgnoreCase(message)) &&
			(!ERROR_MEDIA_NONEXISTENT.equalsIgnoreCase(message)) &&
			(!ERROR_MEDIA_ALREADYEXISTS.equalsIgnoreCase(message)) &&
			(!ERROR_COMMUNICATION.equalsIgnoreCase(message)) &&
			(!ERROR_LIMITEXCEEDED_STORAGE.equalsIgnoreCase(message)) &&
			(!ERROR_LIMITEXCEEDED_FRAME.equalsIgnoreCase(message)) &&
			(!ERROR_LIMITEXCEEDED_RECIPIENT.equalsIgnoreCase(message)) &&
			(!ERROR_LIMITEXCEEDED_MEDIACOUNT.equalsIgnoreCase(message)) &&
			(!ERROR_SHAREDFRAME_NONEXISTENT.equalsIgnoreCase(message)))
			throw new FlipException(new IllegalArgumentException("Invalid Flip Share response: " + message));
		
		message_ = message;
	}

	public String getCode() {
		return message_;
	}
	
	public boolean isSuccess() {
		// message_ is never null after construction, so this call cannot fail.
		return (message_.equalsIgnoreCase(SUCCESSFUL));
	}

	public static FlipShareResponse parse(Node currentNode, String id) throws FlipException {

		// id names the child element holding the code. If the lookup yields null, the constructor
		// throws a FlipException wrapping a NullPointerException.
		String message = XMLUtils.extractString(currentNode, id);
		return new FlipShareResponse(message);
	}
}
