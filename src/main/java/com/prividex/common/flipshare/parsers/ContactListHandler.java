/*
 * Top-level handler for a contactList document: it hands paginationResult to a PaginationHandler
 * and each contact to a ContactHandler, and it keeps the list-level revisionNumber. The results
 * stay in package fields that ContactListParser reads after parsing ends. Only the constructor
 * that takes a controller enables abort checks, because DataHandler polls the controller only when
 * it is non-null.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.schemas.PaginationInfo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContactListHandler extends DataHandler 
{
  PaginationInfo paginationInfo_;
  /**
   * Holds the contacts in document order; it is an empty list, not null, when the document has
   * none.
   */
  ArrayList contacts_;
  /**
   * Stays 0 when no list-level revisionNumber closes; a revisionNumber inside a contact goes to
   * that contact's ContactHandler instead.
   */
  int revisionNumber;
  
  public final static String TAG_NAME = "contactList";
  public final static String TAG_PAGINATION = "paginationResult";
  public static final String TAG_CONTACT = "contact";
  public static final String TAG_REVISION_NUMBER = "revisionNumber";
  public static final String TAG_FIRST_NAME = "firstName";
  public static final String TAG_LAST_NAME = "lastName";
  public static final String TAG_FAVORITE = "favorite";
  public static final String TAG_DELETED = "deleted";
  public static final String TAG_CONTACT_DETAILS = "contactDetails";


  
  ContactListHandler()
  {
    super( TAG_NAME );
    contacts_ = new ArrayList();
  }
  
  public ContactListHandler( ParserController controller )
  {
    super( TAG_NAME, controller );
    contacts_ = new ArrayList();
  }

  @Override public void localStartElement( String namespaceURI, String localName,
      String qName, Attributes atts ) throws SAXException
  {
    if ( TAG_PAGINATION.equalsIgnoreCase( localName ) )
    {
      subHandler_ = new PaginationHandler();
    }
    else if( TAG_CONTACT.equalsIgnoreCase( localName ) )
    {
      subHandler_ = new ContactHandler();
    }

  }

  @Override public void localEndElement( String namespaceURI, String localName,
      String qName ) throws SAXException
  {
    if ( TAG_PAGINATION.equalsIgnoreCase( localName ) )
    {
      // The finished PaginationInfo is read before the delegate is cleared; a second
      // paginationResult would replace the first.
      paginationInfo_ = ( ( PaginationHandler )subHandler_).paginationInfo;
      subHandler_ = null;
    }
    else if( TAG_CONTACT.equalsIgnoreCase( localName ) )
    {
      contacts_.add( ( ( ContactHandler )subHandler_ ).contact_ );
      subHandler_ = null;
    }
    else if( TAG_REVISION_NUMBER.equalsIgnoreCase( localName ) )
    {
      revisionNumber = Integer.parseInt( stringBuilder_ );
    }
  }

}
