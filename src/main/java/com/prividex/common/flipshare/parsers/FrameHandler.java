/*
 * Builds one Frame from a channel element for DomainHandler and records whether the frame comes
 * from a sent or received section. Inner media elements become MediaInstance objects that go both
 * into the frame and into the shared ViewPort, and permissions become a string Vector. Any other
 * closing tag is passed by name with its text to frame_.setValue.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FrameHandler extends DataHandler {
  
  Frame frame_;
  private ViewPort viewPort_;
  
  private int mediaLevel_;

  public static final String TAG_NAME = "channel" ;
  
  FrameHandler( ViewPort viewPort, boolean sent )
  {
    super( TAG_NAME );
    mediaLevel_ = 0;
    viewPort_ = viewPort;
    frame_ = new Frame();
    frame_.sent_ = sent;
  }

@Override
public void localStartElement( String namespaceURI, String localName, String qName, Attributes atts)
throws SAXException, FlipException
{
  if( "media".equalsIgnoreCase( localName ) == true )
  {
    // For <media><media>…</media></media>, the wrapper opens at level 0 and only raises the level
    // to 1; the inner item opens at 1, gets a MediaHandler and raises the level to 2.
    if( mediaLevel_ > 0 )
    {
      subHandler_ = new MediaHandler();
    }
    mediaLevel_ += 1;
  }
  else if( "permissions".equalsIgnoreCase( localName ) == true )
  {
    subHandler_ = new PermissionsHandler();
  }
}

@Override
public void localEndElement( String namespaceURI, String localName, String qName)
throws SAXException, FlipException
{
  if( "media".equalsIgnoreCase( localName ) == true )
  {
    mediaLevel_ = mediaLevel_ - 1;
    // Closing the item drops the level from 2 to 1 and harvests the item; closing the wrapper
    // drops it from 1 to 0 with no handler involved.
    if( mediaLevel_ > 0 )
    {
      MediaInstance media = ((MediaHandler)subHandler_).media_;
      media.validateParams();
      frame_.media_.addElement( media );
      viewPort_.addMedia( media );
      
      subHandler_ = null;
    }
  }
  else if( "permissions".equalsIgnoreCase( localName ) == true )
  {
    // the strings in permissions need to be inserted directly into the
    // permissions_ vector
    Vector permissions = ((PermissionsHandler)subHandler_).permissions_;
    frame_.permissions_ = permissions;
    subHandler_ = null;
  }
	else
  {
    frame_.setValue( localName, stringBuilder_ );
  }
  
}
}
