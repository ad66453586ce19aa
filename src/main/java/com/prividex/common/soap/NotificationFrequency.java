/*
 * Converts a notification frequency between the wire strings Immediate, Daily, Weekly and Never
 * and the Frequency enum. A value can be built from a string or from an enum constant. The string
 * constructor matches through getFrequency and rejects null or unmatched input, and parse reads
 * the string from a named XML node and passes it to that constructor. getFrequencyString turns the
 * stored constant back into its canonical string, and equals compares the constants.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class NotificationFrequency
{
	public static final String FREQUENCY_IMMEDIATE = "Immediate";
	public static final String FREQUENCY_DAILY = "Daily";
	public static final String FREQUENCY_WEEKLY = "Weekly";
	public static final String FREQUENCY_NEVER = "Never";
	
	/**
	 * Enum names differ from the wire strings (IMMEDIATELY against Immediate), so conversion runs
	 * through getFrequency and getFrequencyString rather than the enum's own names.
	 */
	public static enum Frequency { IMMEDIATELY, DAILY, WEEKLY, NEVER }
	
	public final Frequency frequency_;

	public NotificationFrequency(String frequencyString) throws FlipException
	{
		
		if (frequencyString == null)
			throw new FlipException(new NullPointerException("Invalid notification frequency: (null)"));
		
		this.frequency_ = getFrequency(frequencyString);
		if (this.frequency_ == null)
			throw new FlipException(new IllegalArgumentException("Invalid notification frequency: " + frequencyString));
	}
	
	public NotificationFrequency(Frequency frequency) throws FlipException
	{
		if (frequency == null)
			throw new FlipException(new NullPointerException("Invalid notification frequency: (null)"));
		
		this.frequency_ = frequency;
	}
	
	/**
	 * Converts the frequency string to an enumerated value.
	 * null is returned if the string does not match a frequency.
	 * @param frequencyString The frequency string to convert
	 * @return A corresponding Frequency enumerated value
	 */
	 protected static Frequency getFrequency(String frequencyString)
	 {
	 	Frequency result = null;

	 	// Matching ignores case, like the equalsIgnoreCase checks elsewhere, so "daily" is accepted.
	 	if (FREQUENCY_IMMEDIATE.equalsIgnoreCase(frequencyString))
			result = Frequency.IMMEDIATELY;
		else if (FREQUENCY_DAILY.equalsIgnoreCase(frequencyString))
			result = Frequency.DAILY;
		else if (FREQUENCY_WEEKLY.equalsIgnoreCase(frequencyString))
			result = Frequency.WEEKLY;
		else if (FREQUENCY_NEVER.equalsIgnoreCase(frequencyString))
			result = Frequency.NEVER;
		
		return result;
	 }
	
	/**
	 * frequency_ is final and both constructors reject null, so the switch always receives a
	 * constant. It returns the canonical spelling, so a value built from "daily" yields "Daily".
	 */
	public String getFrequencyString()
	{
		String result = null;
		
		switch (this.frequency_)
		{
			case IMMEDIATELY:
				result = FREQUENCY_IMMEDIATE;
				break;
			case DAILY:
				result = FREQUENCY_DAILY;
				break;
			case WEEKLY:
				result = FREQUENCY_WEEKLY;
				break;
			case NEVER:
				result = FREQUENCY_NEVER;
				break;
		}
			
		return result;
	}
	
	public static NotificationFrequency parse(Node xml, String nodeName) throws FlipException
	{
		String message = XMLUtils.extractString(xml, nodeName);

		return new NotificationFrequency(message);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
        
        if (!(obj instanceof NotificationFrequency))
        	return false;
        
        NotificationFrequency temp = (NotificationFrequency)obj;
		return this.frequency_.equals(temp.frequency_);
	}
}
