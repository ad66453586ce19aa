/*
 * Base of a tree of SAX handlers in which each handler either processes an event itself or
 * forwards it to its current subHandler_, so the deepest active handler receives element and text
 * events. A parent creates a child in localStartElement and harvests it in localEndElement when
 * the child's node name closes, so a child never sees its own start or end tag. Text is collected
 * per element and reset on every start and end, and each event first checks the controller for an
 * abort.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.utils.FlipException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract public class DataHandler extends DefaultHandler
{
  protected DataHandler subHandler_;
  private String nodeName_;
  /**
   * A String rebuilt by concatenation on each characters call; it holds the text of the current
   * leaf element.
   */
  protected String stringBuilder_;
  protected ParserController controller_;
  
  DataHandler( String nodeName )
  {
    stringBuilder_ = "";
    subHandler_ = null;
    controller_ = null;
    nodeName_ = nodeName;
  }
  DataHandler( String nodeName, ParserController controller)
  {
    stringBuilder_ = "";
    subHandler_ = null;
    nodeName_ = nodeName;
    controller_ = controller;
  }
  
  private void checkAborted()
  {
    if ( controller_ != null)
    {
      if ( controller_.aborted() )
      {
        // This exception is unchecked, so it passes through the SAX callbacks; ContactListParser
        // turns it into a FlipException.
        throw new RuntimeException( "aborted" );
      }
    }
  }

  
  abstract public void localStartElement( String namespaceURI, String localName, String qName, Attributes atts ) 
    throws SAXException, FlipException;
  
  abstract public void localEndElement( String namespaceURI, String localName, String qName ) 
    throws SAXException, FlipException;
  
    @Override public void startElement( String uri, String localName, String qName, Attributes atts ) 
    throws SAXException
    {
      super.startElement( uri, localName, qName, atts );
      checkAborted();
      stringBuilder_ = "";
      if( subHandler_ != null )
      {
        subHandler_.startElement( uri, localName, qName, atts );
        return;
      }
      else
      {
        try
        {
          localStartElement( uri, localName, qName, atts );
          return;
        }
        catch( FlipException e )
        {
          throw new RuntimeException( e.toString() );
        }
      }      
}

    @Override public void endElement( String uri, String localName, String qName ) 
  throws SAXException
  {
      super.endElement( uri, localName, qName );
      checkAborted();
      // When the closing tag matches the child's node name, the parent handles it, which is how
      // children get harvested. For example, </contact> under ContactListHandler reaches
      // ContactListHandler's localEndElement, not the ContactHandler's.
      if ( subHandler_ != null && subHandler_.nodeName_.equalsIgnoreCase( localName ) != true )
      {
        subHandler_.endElement( uri, localName, qName );
      }
      else
      {
        try
        {
          localEndElement( uri, localName, qName );
        }
        catch( FlipException e )
        {
          throw new RuntimeException( e.toString() );
        }
      }
      // Cleared so that the text of a closed element does not carry over into the next element's
      // value.
      stringBuilder_ = "";
}
  
  @Override public void characters( char ch[], int start, int length ) 
    throws SAXException
  {
    super.characters( ch, start, length );
    checkAborted();
    if( subHandler_ != null )
    {
      subHandler_.characters( ch, start, length );
      return;
    }
    // otherwise...collect the raw text
    stringBuilder_ += new String( ch, start, length );
    return;
  }
}
