/*
 * Lets a caller stop parsing, since DataHandler polls aborted on every SAX event.
 */
package com.prividex.common.flipshare.parsers;

public interface ParserController 
{
	public boolean aborted();
}
