/*
 * Collects the text of each permission child of a permissions element into a Vector, in document
 * order and with duplicates kept; FrameHandler then installs that Vector on its Frame. Other child
 * tags are ignored.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.utils.FlipException;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PermissionsHandler extends DataHandler {
  
  Vector permissions_;

  public static final String TAG_NAME = "permissions" ;
  private static final String TAG_PERMISSION = "permission";
  
  PermissionsHandler()
  {
    super( TAG_NAME );
    permissions_ = new Vector();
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
    if( TAG_PERMISSION.equalsIgnoreCase( localName ) == true )
    {
      // An empty permission element adds an empty string.
      permissions_.addElement( stringBuilder_ );
    }
  }
}
