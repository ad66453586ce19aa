/*
 * Base class for the value-object tests. Its constructor creates one WebServiceHelper per test
 * instance and rethrows any FlipException unchecked; the node and date helpers then reuse that
 * helper.
 */
package com.prividex.common.soap.test;

import com.prividex.common.soap.WebServiceHelper;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import java.util.Date;

import org.w3c.dom.Node;

public abstract class FlipObjectTest {

	private WebServiceHelper helper_;
	
	public FlipObjectTest() {
		try {
			helper_ = WebServiceHelper.newInstance();
		} catch (FlipException ex) {
			throw new RuntimeException(ex.toString());
		}
	}
	
	protected abstract void run();
	
	/**
	 * Parses the whole string, then returns the first child named mainNode, so parse methods
	 * receive the element that holds the fields.
	 */
	protected Node generateNode(String xml, String mainNode) throws FlipException {
		Node node = helper_.nodeFromString(xml);
		return XMLUtils.findFirstMatchingChildNode(node, mainNode);
	}

	protected Date parseDate(String date) {
		try {
			return helper_.parseDate(date);
		} catch (FlipException ex) {
			throw new RuntimeException(ex.toString());
		}
	}
}
