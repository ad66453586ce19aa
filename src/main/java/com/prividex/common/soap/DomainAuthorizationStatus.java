/*
 * Holds the outcome of a domain authorization check: a validated response, a status limited to
 * four words compared without regard to case, and a migration flag. parse reads all three from
 * child elements of one node.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class DomainAuthorizationStatus {

	public FlipShareResponse response_;

	public String status_;
	public boolean migrationPending_;

	private static final String DOMAIN_STATUS_SUCCESSFUL = "Successful";
	private static final String DOMAIN_STATUS_PENDING = "Pending";
	private static final String DOMAIN_STATUS_INVALID = "Invalid";
	private static final String DOMAIN_STATUS_REJECTED = "Rejected";

	private static final String PARAM_RESULT = "result";
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_MIGRATIONPENDING = "migrationPending";

	public DomainAuthorizationStatus(FlipShareResponse response, String status, boolean migrationPending) throws FlipException {
		if(response == null)
			throw new FlipException(new NullPointerException("Invalid response: (null)"));
		if(status == null)
			throw new FlipException(new NullPointerException("Invalid authorization status: (null)"));
		// For example "pending" is accepted, while any word outside the four, such as "Unknown",
		// throws a FlipException.
		if(	(!DOMAIN_STATUS_SUCCESSFUL.equalsIgnoreCase(status)) &&
			(!DOMAIN_STATUS_PENDING.equalsIgnoreCase(status)) &&
			(!DOMAIN_STATUS_INVALID.equalsIgnoreCase(status)) &&
			(!DOMAIN_STATUS_REJECTED.equalsIgnoreCase(status)))
			throw new FlipException(new IllegalArgumentException("Invalid authorization status: " + status));

		response_ = response;
		status_ = status;
		migrationPending_ = migrationPending;
	}

	public boolean isSuccess() {
		// Pending counts as success. With a successful response, "Pending" makes both isSuccess
		// and isPending true, while "Rejected" or "Invalid" makes both false. A failed response
		// makes both false whatever the status.
		return (response_.isSuccess() && (DOMAIN_STATUS_SUCCESSFUL.equalsIgnoreCase(status_) ||
										  DOMAIN_STATUS_PENDING.equalsIgnoreCase(status_)));
	}

	public boolean isPending() {
		return (response_.isSuccess() && (DOMAIN_STATUS_PENDING.equalsIgnoreCase(status_)));
	}

	public static DomainAuthorizationStatus parse(Node currentNode) throws FlipException {

		FlipShareResponse response = FlipShareResponse.parse(currentNode, PARAM_RESULT);
		String status = XMLUtils.extractString(currentNode, PARAM_STATUS);
		boolean migrationPending = XMLUtils.extractBool(currentNode, PARAM_MIGRATIONPENDING);

		return new DomainAuthorizationStatus(response, status, migrationPending);
	}
}
