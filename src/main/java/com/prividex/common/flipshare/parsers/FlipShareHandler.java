/*
 * Top-level handler for a FlipShare document: it gives the FlipChannelObject element to a
 * ViewPortHandler and keeps the resulting ViewPort. It is built with a controller, so every event
 * is checked for an abort.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlipShareHandler extends DataHandler
{
	ViewPort viewPort_;
	public static final String TAG_NAME = "FlipShare";
	
	FlipShareHandler( ParserController controller )
	{
		super( TAG_NAME, controller );
		// Stays null if the document has no FlipChannelObject element.
		viewPort_ = null;
	}
	
  @Override public void localStartElement( String namespaceURI, String localName,
      String qName, Attributes atts ) throws SAXException, FlipException
  {
    if( ViewPortHandler.TAG_NAME.equalsIgnoreCase( localName ) == true )
    {
      subHandler_ = new ViewPortHandler();
	  }
  }

  @Override public void localEndElement( String namespaceURI, String localName,
      String qName ) throws SAXException, FlipException
  {
    if( ViewPortHandler.TAG_NAME.equalsIgnoreCase( localName ) )
    {
      viewPort_ = ((ViewPortHandler)subHandler_).viewPort_;
      // Validated only after the whole element, including its collections, has been parsed.
      viewPort_.validateParams();
      subHandler_ = null;
    }
  }
}
