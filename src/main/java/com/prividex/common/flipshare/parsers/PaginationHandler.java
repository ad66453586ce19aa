/*
 * Reads a paginationResult element into a PaginationInfo for ContactListHandler, parsing the
 * startIndex, itemsReturned and totalItems children as integers and ignoring any other child.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.schemas.PaginationInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PaginationHandler extends DataHandler
{
  /**
   * ContactListHandler reads this when the element closes; fields whose tags are absent are never
   * set.
   */
  PaginationInfo paginationInfo;
  
  public final static String TAG_NAME = "paginationResult";
  public static final String TAG_START_INDEX = "startIndex";
  public static final String TAG_ITEMS_RETURNED = "itemsReturned";
  public static final String TAG_TOTAL_ITEMS = "totalItems";
  
  PaginationHandler()
  {
    super( TAG_NAME );
    paginationInfo = new PaginationInfo();
  }

  @Override public void localStartElement( String namespaceURI, String localName,
      String qName, Attributes atts ) throws SAXException
  {
  }

  @Override public void localEndElement( String namespaceURI, String localName,
      String qName ) throws SAXException
  {
    if( TAG_START_INDEX.equalsIgnoreCase( localName ) )
    {
      // Integer.parseInt throws a NumberFormatException on text such as "" or "1.0", and
      // ContactListParser reports it as a FlipException.
      paginationInfo.setStartIndex( Integer.parseInt( stringBuilder_ ) );
    }
    
    else if( TAG_ITEMS_RETURNED.equalsIgnoreCase( localName ) )
    {
      paginationInfo.setItemsReturned( Integer.parseInt( stringBuilder_ ) );
    }
    
    else if( TAG_TOTAL_ITEMS.equalsIgnoreCase( localName ) )
    {
      paginationInfo.setTotalItems( Integer.parseInt( stringBuilder_ ) );
    }
  }
}
