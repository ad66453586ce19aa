/*
 * Holds a required state string and reads a GetMediaStateResult from a DOM node. parse scans the
 * node's children for elements named mediaStates, ignoring case. For each match it looks only at
 * that element's first child and takes the text of any state element beneath it.
 */
package com.prividex.common.rest;

import com.prividex.common.soap.GetMediaStateResult;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetContactsResult {

	public String state_;

	private static final String PARAM_MEDIA_STATES_NODE = "mediaStates";

	private static final String PARAM_STATE = "state";

	public GetContactsResult(String state) throws FlipException {
		// A null state is rejected, so state_ is never null after construction.
		if(state == null)
			throw new FlipException(new NullPointerException("Invalid state: (null)"));
		state_ = state;
	}


	public static GetMediaStateResult parse(Node currentNode) throws FlipException {

		String primaryContacts = null;
		final NodeList contactList = currentNode.getChildNodes();
		for (int i = 0; i < contactList.getLength(); ++i) {
				final Node current = contactList.item(i);
						if (current.getNodeName().equalsIgnoreCase(PARAM_MEDIA_STATES_NODE)) {
							final Node mediaStateNode = current.getChildNodes().item(0);
							// A mediaStates element with no children is skipped rather than
							// treated as an error.
							if (mediaStateNode == null)
								continue;
							final NodeList mediaStates = mediaStateNode.getChildNodes();
							for (int j = 0; j < mediaStates.getLength(); ++j) {
								final Node mediaStateNode2 = mediaStates.item(j);
								if (mediaStateNode2.getNodeName().equalsIgnoreCase(PARAM_STATE)) {
										// A later match overwrites an earlier one, so the last
										// state found wins. If none is found, null is passed on.
										primaryContacts = XMLUtils.extractStringFromCurrentNode(mediaStateNode2);
									}
							}
						}
		}

		return new GetMediaStateResult(primaryContacts);
	}
}
