/*
 * Builds a NamedMediaCollection for ViewPortHandler. Each mediaId child is looked up in the shared
 * ViewPort and the resulting MediaInstance is appended, while other closing tags go by name with
 * their text to collection_.setValue.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.soap.MediaInstance;
import com.prividex.common.soap.NamedMediaCollection;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MediaCollectionHandler extends DataHandler {
  
  NamedMediaCollection collection_;
  
  public static final String TAG_NAME = "NamedMediaCollection" ;
  
  MediaCollectionHandler( ViewPort viewPort )
  {
    super( TAG_NAME );
    viewPort_ = viewPort;
    collection_ = new NamedMediaCollection();
  }

private ViewPort viewPort_;

@Override
public void localStartElement( String namespaceURI, String localName, String qName, Attributes atts)
throws SAXException, FlipException
{
}

@Override
public void localEndElement( String namespaceURI, String localName, String qName)
throws SAXException, FlipException
{
  if( "mediaId".equalsIgnoreCase( localName ) == true )
  {
    String mediaId = stringBuilder_;
    // The lookup runs when the id closes, against the ViewPort as it has been filled so far;
    // FrameHandler adds media to it through addMedia while channels are parsed.
    MediaInstance media = viewPort_.getMedia( mediaId );
    collection_.media_.addElement( media );
    
    subHandler_ = null;
  }
  else
  {
    collection_.setValue( localName, stringBuilder_ );
  }
  
}
}
