/*
 * Builds one Domain from a domain element for SenderHandler. Each channel child is parsed by a
 * FrameHandler into a Frame, validated and appended to the domain's frames, and every other
 * closing tag is passed by name with its text to domain_.setValue. The sent flag and the ViewPort
 * are only handed on to each FrameHandler.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.soap.Domain;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DomainHandler extends DataHandler {
  
  Domain domain_;
  private boolean sent_;  // am I parsing a sent or received message?
  private ViewPort viewPort_;
  
  public static final String TAG_NAME = "domain" ;
  
  DomainHandler( ViewPort viewPort, boolean sent )
  {
    super( TAG_NAME );
    viewPort_ = viewPort;
    domain_ = new Domain();
    sent_ = sent;
  }

@Override
public void localStartElement( String namespaceURI, String localName, String qName, Attributes atts)
throws SAXException, FlipException
{
  if( "channel".equalsIgnoreCase( localName ) == true )
  {
    subHandler_ = new FrameHandler( viewPort_, sent_ );
  }
}

@Override
public void localEndElement( String namespaceURI, String localName, String qName)
throws SAXException, FlipException
{
  if( "channel".equalsIgnoreCase( localName ) == true )
  {
    Frame frame = ((FrameHandler)subHandler_).frame_;
    // If validateParams throws, the frame is not added and the exception leaves the parse.
    frame.validateParams();
    domain_.frames_.addElement( frame );
    
    subHandler_ = null;
  }
  else
  {
    domain_.setValue( localName, stringBuilder_ );
  }
  
}
}
