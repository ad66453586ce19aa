/*
 * Builds one ContactDetail from the child elements of a contactDetail element, setting a field as
 * each child closes, using the text gathered by DataHandler. ContactHandler creates this handler
 * when a contactDetail opens and takes contactDetail_ when that element closes, so the handler
 * never sees its own tags. Tag names match without regard to case, and unknown child tags are
 * ignored.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.schemas.ContactDetail;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContactDetailHandler extends DataHandler
{
  /**
   * ContactHandler reads this directly once the element closes; it starts empty, so any child tag
   * that is absent simply leaves its setter uncalled.
   */
  ContactDetail contactDetail_;
  
  public static final String TAG_NAME = "contactDetail";
  public static final String TAG_CONTACT_DETAIL_ID = "contactDetailId";
  public static final String TAG_TYPE = "type";
  public static final String TAG_SUBTYPE = "subtype";
  public static final String TAG_VALUE = "value";
  public static final String TAG_DESCRIPTION = "description";
  public static final String TAG_PREFERRED = "preferred";
  private static final String BOOLEAN_TRUE = "true";
  
  ContactDetailHandler( )
  {
    super( TAG_NAME );
    contactDetail_ = new ContactDetail();
  }
  
  @Override public void localStartElement( String namespaceURI, String localName,
      String qName, Attributes atts ) throws SAXException
  {
  }

  @Override public void localEndElement( String namespaceURI, String localName,
      String qName ) throws SAXException
  {
    if( TAG_TYPE.equalsIgnoreCase( localName ) )
    {
      contactDetail_.setType( stringBuilder_ );
    }
    else if( TAG_CONTACT_DETAIL_ID.equalsIgnoreCase( localName ) )
    {
      contactDetail_.setDetailId( stringBuilder_ );
    }
    else if( TAG_SUBTYPE.equalsIgnoreCase( localName ) )
    {
      contactDetail_.setSubtype( stringBuilder_ );
    }
    else if( TAG_VALUE.equalsIgnoreCase( localName ) )
    {
      contactDetail_.setValue( stringBuilder_ );
    }
    else if( TAG_DESCRIPTION.equalsIgnoreCase( localName ) )
    {
      contactDetail_.setDescription( stringBuilder_ );
    }
    else if( TAG_PREFERRED.equalsIgnoreCase( localName ) )
    {
      // Only the text true, in any case, counts as true: TRUE gives true, while yes, 1 or an empty
      // element give false.
      if( stringBuilder_.equalsIgnoreCase( BOOLEAN_TRUE ) == true )
      {
        contactDetail_.setPreferred( true );
      }
      else
      {
        contactDetail_.setPreferred( false );
      }
    }
  }
}
