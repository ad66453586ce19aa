/*
 * Parses a contact list stream into a ContactListResult with a namespace-aware SAX parser driven
 * by ContactListHandler, then copies the handler's pagination, contacts and revision number into
 * the result. Parser setup, SAX, I/O and runtime failures, including an abort raised through the
 * controller, all leave as a FlipException.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.utils.FlipException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ContactListParser
{
	public static ContactListResult parse( InputStream stream, ParserController controller ) 
	throws FlipException
	{
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware( true );
			try
			{
				// External general and parameter entities are not resolved when the parser
				// supports turning these features off.
				factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch( Exception e )
			{
				// the parser does not support these features; continue without them
			}
			SAXParser parser = factory.newSAXParser();	    
			ContactListHandler handler = new ContactListHandler( controller );

			parser.parse( stream, handler );
			return new ContactListResult( handler.paginationInfo_, handler.contacts_, handler.revisionNumber );
		}
		catch( ParserConfigurationException e )
		{
			throw new FlipException( e );
		}
		catch( SAXException e )
		{
			throw new FlipException( e );
		}
		catch( IOException e )
		{
			throw new FlipException( e );
		}
		catch( RuntimeException e )
		{
			// Catches the "aborted" exception thrown by DataHandler as well as number format
			// errors; only their text form is kept.
			throw new FlipException( e.toString() );
		}
	}

}
