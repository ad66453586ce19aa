/*
 * Supplies the Android-side transport for the shared bit.ly agent. It URL-encodes values, requests
 * a URI over HTTP and parses the response body into an XML DOM that it returns to the base class.
 * Parser and configuration failures are rethrown as IOException, and the stream and connection are
 * released on every path.
 */
package com.prividex.android.bitly;

import com.prividex.common.bitly.BitlyAgent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AndroidBitlyAgent extends BitlyAgent {

	private static final String LOGIN = "YOUR_BITLY_LOGIN";
	private static final String API_KEY = "YOUR_BITLY_API_KEY";	
	
	public AndroidBitlyAgent() {
		super(LOGIN, API_KEY);
	}

	@Override
	public String encodeValue(String value) {
		// Uses the platform default charset; for example, spaces become '+'.
		return URLEncoder.encode(value);
	}

	@Override
	protected Node executeRequest(String method_uri) throws IOException {
		
        HttpURLConnection con = null;
        InputStream is = null;
        Node root = null;
        try {
        	URL url = new URL(method_uri);
	        con = (HttpURLConnection) url.openConnection();
	        
	        // Reading the response code sends the request. Any status other than 200 fails, for
	        // example with "Invalid response from server: 404".
	        int responseCode = con.getResponseCode();
			if (responseCode!=HttpURLConnection.HTTP_OK)
				throw new IOException("Invalid response from server: " + responseCode); 
	        
	        is =  con.getInputStream();
	
	        BufferedInputStream bis = new BufferedInputStream(is);
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db;
			db = dbf.newDocumentBuilder();
	        Document dom = db.parse(bis);
	        
	        // A Document is itself a Node, so the whole document is returned rather than its root
	        // element.
	        root = dom;
        }
        catch (SAXException e) {
        	throw new IOException(e.toString());
		} catch (ParserConfigurationException e) {
			throw new IOException(e.toString());
		} catch (FactoryConfigurationError e) {
			throw new IOException(e.toString());
		}
        finally {
        	// Close failures are ignored so that they do not replace an exception already being
        	// thrown.
        	if(is != null)
        		try { is.close(); } catch (IOException e) {}
        	if (con != null)
        		con.disconnect();
        }
        return root;
	}

}
