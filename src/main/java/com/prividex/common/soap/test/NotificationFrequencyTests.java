/*
 * Checks that NotificationFrequency accepts the four frequency names in any case and rejects
 * others. It does this both through the constructor and through parse, which reads a named child
 * element. Expected rejections are swallowed as FlipException. Unexpected outcomes throw
 * RuntimeException.
 */
package com.prividex.common.soap.test;

import com.prividex.common.soap.NotificationFrequency;
import com.prividex.common.utils.FlipException;

public class NotificationFrequencyTests extends FlipObjectTest {
	
	public void run() {
		try {
			@SuppressWarnings("unused")
			NotificationFrequency freq;
			// Lowercase and uppercase forms must both be accepted, so names are matched without
			// regard to case.
			freq = new NotificationFrequency("Immediate".toLowerCase());
			freq = new NotificationFrequency("Daily".toUpperCase());
			freq = new NotificationFrequency("Weekly");
			freq = new NotificationFrequency("Never");
		} catch (FlipException e) {
			throw new RuntimeException("NotificationFrequency constructor (valid parameters) test failed!");
		}
		
		try {
			@SuppressWarnings("unused")
			NotificationFrequency freq;
			freq = new NotificationFrequency("test");
			throw new RuntimeException("NotificationFrequency constructor (invalid parameter) test failed!");
		} catch (FlipException e) { }
		
		try {
			// The named element appears alone, between siblings and before siblings whose text is
			// also a valid frequency. Parsing must therefore pick the child by its name, not by
			// its position.
			String[] testXml = { "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <testNotFreq>Immediate</testNotFreq>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
							"   <a>Immediate</a>" +
						"   <testNotFreq>Daily</testNotFreq>" + 
							"   <b>Weekly</b>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <testNotFreq>Weekly</testNotFreq>" + 
						"   <a>Immediate</a>" +
							"   <b>Weekly</b>" +
					"</test>", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <testNotFreq>Never</testNotFreq>" +
					"</test>" };
			for (int x = 0; x < testXml.length; x++) {
				@SuppressWarnings("unused")
				NotificationFrequency freq;
				freq = NotificationFrequency.parse(generateNode(testXml[x], "test"), "testNotFreq");
			}
		} catch (FlipException e1) {
			throw new RuntimeException("NotificationFrequency valid XML parsing test failed!");
		}
		
		try {
			// Bob is not a frequency, so parse must throw FlipException.
			String testXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<test>" +
						"   <testNotFreq>Bob</testNotFreq>" +
					"</test>";
				@SuppressWarnings("unused")
				NotificationFrequency freq;
				freq = NotificationFrequency.parse(generateNode(testXml, "test"), "testNotFreq");
			throw new RuntimeException("NotificationFrequency invalid XML parsing test failed!");
		} catch (FlipException e2) { }
	}
}
