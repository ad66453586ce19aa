/*
 * Builds one Contact from a contact element, setting each scalar field as its child element closes
 * and collecting contactDetail children through nested ContactDetailHandler instances. While a
 * detail handler is active, DataHandler routes every event inside the detail to it. The closing
 * contactDetail tag comes back here, where the finished detail is appended and the delegate is
 * dropped. ContactListHandler creates this handler on an opening contact tag and reads contact_
 * when that tag closes.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.schemas.Contact;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContactHandler extends DataHandler
{
  Contact contact_;
  
  public static final String TAG_NAME = "contact";
  public static final String TAG_CONTACTID = "contactId";
  public static final String TAG_REVISION_NUMBER = "revisionNumber";
  public static final String TAG_FIRST_NAME = "firstName";
  public static final String TAG_LAST_NAME = "lastName";
  public static final String TAG_FAVORITE = "favorite";
  public static final String TAG_DELETED = "deleted";
  public static final String TAG_CONTACT_DETAIL = "contactDetail";
  private static final String BOOLEAN_TRUE = "true";

  
  ContactHandler( )
  {
    super( TAG_NAME );
    contact_ = new Contact();
  }
  
  @Override public void localStartElement( String namespaceURI, String localName,
      String qName, Attributes atts ) throws SAXException
  {
    if( TAG_CONTACT_DETAIL.equalsIgnoreCase( localName ) )
    {
      // A fresh handler is made for each detail, so each contactDetail yields its own object,
      // appended in document order.
      subHandler_ = new ContactDetailHandler();
    }
  }

  @Override public void localEndElement( String namespaceURI, String localName,
      String qName ) throws SAXException
  {
    if( TAG_CONTACTID.equalsIgnoreCase( localName ) )
    {
      contact_.setContactId( stringBuilder_ );
    }
    else if( TAG_REVISION_NUMBER.equalsIgnoreCase( localName ) )
    {
      // Integer.parseInt rejects empty or padded text such as "" or " 3" with a
      // NumberFormatException, which ContactListParser turns into a FlipException.
      contact_.setRevisionNumber( Integer.parseInt( stringBuilder_ ) );
    }
    else if( TAG_FIRST_NAME.equalsIgnoreCase( localName ) )
    {
      contact_.setFirstName( stringBuilder_ );
    }
    else if( TAG_LAST_NAME.equalsIgnoreCase( localName ) )
    {
      contact_.setLastName( stringBuilder_ );
    }
    else if( TAG_FAVORITE.equalsIgnoreCase( localName ) )
    {
      if( stringBuilder_.equalsIgnoreCase( BOOLEAN_TRUE ) == true )
      {
        contact_.setFavorite( true );
      }
      else
      {
        contact_.setFavorite( false );
      }
    }
    else if( TAG_DELETED.equalsIgnoreCase( localName ) )
    {
      if( stringBuilder_.equalsIgnoreCase( BOOLEAN_TRUE ) == true )
      {
        contact_.setDeleted( true );
      }
      else
      {
        contact_.setDeleted( false );
      }
    }
    else if( TAG_CONTACT_DETAIL.equalsIgnoreCase( localName ) )
    {
      contact_.getContactDetails().add( ( ( ContactDetailHandler )subHandler_ ).contactDetail_ );
      // Clearing the delegate lets later sibling tags such as firstName reach this handler again.
      subHandler_ = null;
    }
  }
}
