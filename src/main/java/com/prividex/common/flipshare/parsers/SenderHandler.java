/*
 * Builds one Sender from an account element for ViewPortHandler. Each domain child is parsed by a
 * DomainHandler, validated and appended to sender_.domains_, and every other closing tag goes by
 * name with its text to sender_.setValue. The sent flag and the ViewPort are passed down
 * unchanged, so frames deep inside know which section they belong to.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.soap.Domain;
import com.prividex.common.soap.Sender;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SenderHandler extends DataHandler {
  
  Sender sender_;
  private boolean sent_;  // am I parsing a sent or received message?
  private ViewPort viewPort_;
  
  public static final String TAG_NAME = "account" ;
  
  SenderHandler( ViewPort viewPort, boolean sent )
  {
    super( TAG_NAME );
    viewPort_ = viewPort;
    sender_ = new Sender();
    sent_ = sent;
  }

@Override
public void localStartElement( String namespaceURI, String localName, String qName, Attributes atts)
throws SAXException, FlipException
{
  if( "domain".equalsIgnoreCase( localName ) == true )
  {
    subHandler_ = new DomainHandler( viewPort_, sent_ );
  }
}

@Override
public void localEndElement( String namespaceURI, String localName, String qName)
throws SAXException, FlipException
{
  if( "domain".equalsIgnoreCase( localName ) == true )
  {
    // Taken only after the whole domain, with its channels, has been parsed.
    Domain domain = ((DomainHandler)subHandler_).domain_;
    domain.validateParams();
    sender_.domains_.addElement( domain );
    
    subHandler_ = null;
  }
  else
  {
    sender_.setValue( localName, stringBuilder_ );
  }
}
}
