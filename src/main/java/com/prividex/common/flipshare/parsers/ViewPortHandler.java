/*
 * Builds a ViewPort from a FlipChannelObject element for FlipShareHandler. Two flags track whether
 * parsing is inside a sent or a received section. Accounts inside either section become Senders
 * stored in the matching list, and NamedMediaCollection elements become media lists chosen by
 * collection name. Any other closing tag goes by name with its text to viewPort_.setValue. The
 * same ViewPort is shared with every nested handler, so frames add media to it that collections
 * later look up.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.soap.NamedMediaCollection;
import com.prividex.common.soap.Sender;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ViewPortHandler extends DataHandler {
  
  ViewPort viewPort_;

  /**
   * Each flag is true between the opening and closing tag of its section; both can be true if the
   * sections nest.
   */
  boolean inSent_;
  boolean inReceived_;

  public static final String TAG_NAME = "FlipChannelObject" ;
  public static final String TAG_SENT = "sent";
  public static final String TAG_RECEIVED = "received";
  
  ViewPortHandler()
  {
    super( TAG_NAME );
    inSent_ = false;
    inReceived_ = false;
    viewPort_ = new ViewPort();
  }

@Override
public void localStartElement( String namespaceURI, String localName, String qName, Attributes atts)
throws SAXException, FlipException
{
  if( TAG_RECEIVED.equalsIgnoreCase( localName ) == true )
  {
    inReceived_ = true;
  }
  else if( TAG_SENT.equalsIgnoreCase( localName ) == true )
  {
    inSent_ = true;
  }
  else if( ( inReceived_ == true || inSent_ == true ) && "account".equalsIgnoreCase( localName ) == true )
  {
    // Passing inSent_ marks every frame below this account as sent; if both flags are set, sent
    // wins.
    subHandler_ = new SenderHandler( viewPort_, inSent_ );
  }
  else if( "NamedMediaCollection".equalsIgnoreCase( localName ) == true )
  {
    subHandler_ = new MediaCollectionHandler( viewPort_ );
  }
}

@Override
public void localEndElement( String namespaceURI, String localName, String qName)
throws SAXException, FlipException
{
  if( TAG_RECEIVED.equalsIgnoreCase( localName ) == true )
  {
    inReceived_ = false;
  }
  else if( TAG_SENT.equalsIgnoreCase( localName ) == true )
  {
    inSent_ = false;
  }
  else if( "account".equalsIgnoreCase( localName ) == true )
  {
    // An account closing outside both sections has no sender handler and is ignored.
    if( subHandler_ instanceof SenderHandler )
    {
      Sender sender = ((SenderHandler)subHandler_).sender_;
      sender.validateParams();
      // Sent is checked first, so an account seen with both flags set goes into senders_ only.
      if( inSent_ == true )
      {
        viewPort_.senders_.addElement( sender );
      }
      else if( inReceived_ == true )
      {
        viewPort_.received_.addElement( sender );
      }
      
      subHandler_ = null;
    }
  }
  else if( "NamedMediaCollection".equalsIgnoreCase( localName ) == true )
  {
    NamedMediaCollection collection = ((MediaCollectionHandler)subHandler_).collection_;
    collection.validateParams();
    // Names are compared without regard to case; a collection with any other name is validated and
    // then dropped.
    if( collection.name_.equalsIgnoreCase( "Favorites" ) == true )
    {
      // favorites are special..the elements in the favorites collection
      // should be flagged as a favorite...
      viewPort_.favorites_ = collection.media_;
      for( int ii=0 ; ii < viewPort_.favorites_.size() ; ii++ )
      {
        MediaInstance current = ( MediaInstance )viewPort_.favorites_.elementAt( ii );
        if( current.favorite_ == false )
        {
          Logger.w( "Media in favorite named collection is not flagged as a favorite... " +
                    current.mediaInstanceId_ );
          // Forced on so that every media item in Favorites is flagged, even if its own data said
          // otherwise.
          current.favorite_ = true;
        }
      }
    }
    else if( collection.name_.equalsIgnoreCase( "New" ) == true )
    {
      viewPort_.newVideos_ = collection.media_;
      
      // for each element in the list, mark it as new...
      for( int ii=0 ; ii < viewPort_.newVideos_.size() ; ii++ )
      {
        MediaInstance media = ( MediaInstance )viewPort_.newVideos_.elementAt( ii );
        // Every listed media item is marked new; nothing here clears the flag on media outside the
        // list.
        media.isNew_ = true;
      }
    }
    else if( collection.name_.equalsIgnoreCase( "Snapshots" ) == true )
    {
      // Snapshots are stored as listed, with no per-item flag set.
      viewPort_.snapshots_ = collection.media_;
    }
    subHandler_ = null;
  }
  else
  {
    viewPort_.setValue( localName, stringBuilder_ );
  }
}
}
