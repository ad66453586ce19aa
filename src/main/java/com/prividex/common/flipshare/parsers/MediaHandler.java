/*
 * Fills one MediaInstance from a media item for FrameHandler by passing every closing child tag
 * name and its text to media_.setValue. It starts no nested handlers, so deeper elements also
 * arrive here under their own names.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MediaHandler extends DataHandler {
  
  MediaInstance media_;
  
  public static final String TAG_NAME = "media" ;
  
  public MediaHandler()
  {
    super( TAG_NAME );
    media_ = new MediaInstance();
  }

@Override
public void localStartElement( String namespaceURI, String localName, String qName, Attributes atts)
throws SAXException, FlipException
{
}

@Override
public void localEndElement( String namespaceURI, String localName, String qName)
throws SAXException, FlipException
{
  media_.setValue( localName, stringBuilder_ );
}
}
