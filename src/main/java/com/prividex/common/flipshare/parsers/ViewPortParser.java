/*
 * Parses an XML stream with a namespace-aware SAX parser and returns the ViewPort gathered by a
 * FlipShareHandler built around the caller's controller. Every failure reaches the caller as a
 * FlipException, whether it comes from parser setup, malformed XML, the stream or an unchecked
 * error.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ViewPortParser {

	public static ViewPort parse(InputStream in, ParserController controller) throws FlipException {

		try {
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			saxFactory.setNamespaceAware(true);
			// Do not resolve external entities from the incoming document
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A new factory, parser and handler are created on each call, so no parser state is
			// shared between calls.
			SAXParser parser = saxFactory.newSAXParser();
			FlipShareHandler handler = new FlipShareHandler(controller);
			// The parse call drives the handler callbacks synchronously, so viewPort_ is read only
			// after the whole document has been processed.
			parser.parse(in, handler);
			return handler.viewPort_;
		}
		catch (ParserConfigurationException e) {
			throw new FlipException(e);
		}
		catch (SAXException e) {
			throw new FlipException(e);
		}
		catch (IOException e) {
			throw new FlipException(e);
		}
		catch (RuntimeException e) {
			// Unchecked errors, including ones thrown from inside the handler, are wrapped by
			// their string form rather than as a cause.
			throw new FlipException(e.toString());
		}
	}
}
