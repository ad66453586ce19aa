/*
 * Exchanges a single-use AuthSub token for a long-lived one. retrieveToken sends a GET carrying
 * the single-use token in the Authorization header and lets the session sign the connection with
 * that token. It requires status 200, reads the body into a string and returns the value after
 * "Token=". It returns null when no such value is found.
 */
package com.prividex.android.youtube;

import com.prividex.android.utils.MiscUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.youtube.YouTubeSession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

public class AndroidYouTubeSessionTokenRetriever {

	private static final String REQUEST_URL = "https://www.google.com/accounts/AuthSubSessionToken";
	private static final String SINGLE_USE_TOKEN_KEY = "Authorization";
	private static final String SINGLE_USE_TOKEN_TEMPLATE = "AuthSub token=\"{0}\"";
	private static final String LONG_LIVED_TOKEN_PREFIX = "Token=";
	private static final String LONG_LIVED_TOKEN_SUFFIX = "\"";

	
	public AndroidYouTubeSessionTokenRetriever() {
		
	}
	
	public String retrieveToken(YouTubeSession session, String singleUseToken) throws IOException {
		
        String response = executeRequest(session, singleUseToken);
        return extractToken(response);
	}

	private String executeRequest(YouTubeSession session, String singleUseToken) throws IOException {
		
		// Example: "abc" becomes AuthSub token="abc".
		String singleUseTokenValue = MessageFormat.format(SINGLE_USE_TOKEN_TEMPLATE, singleUseToken);

		URL url;
		url = new URL(REQUEST_URL);
		
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty(SINGLE_USE_TOKEN_KEY, singleUseTokenValue);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // When session is an AndroidYouTubeAuthSubSession, its sign replaces the Authorization
        // header set above through setRequestProperty and adds the developer key header.
        session.sign(connection, singleUseToken);
        
        connection.connect();
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) { // 200 = OK
            Logger.e("Received wrong HTTP response code: " + responseCode +
            		" while retrieving YouTube AuthSub session token.");
            throw new IOException("Wrong HTTP response code: " + responseCode);
        }
        BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
        String response = MiscUtils.streamToString(inputStream);
        connection.disconnect();

        return response;
    }

    /**
     * The token ends at the earliest double quote, carriage return or line feed, else at the end
     * of the text. Example: "Token=abc\r\nX=1" gives "abc". It returns null when "Token=" is
     * absent or ends the text.
     */
    private String extractToken(String responseString) {
        String token = null;
        int tokenStart = responseString.indexOf(LONG_LIVED_TOKEN_PREFIX);
        if (tokenStart != -1) {
        	tokenStart += LONG_LIVED_TOKEN_PREFIX.length();
        	if (tokenStart < responseString.length()) {
            	int tokenEnd = responseString.indexOf(LONG_LIVED_TOKEN_SUFFIX, tokenStart);
        		if (tokenEnd == -1) {
        			tokenEnd = responseString.length();
        		}
        	
        		// 0x0d and 0x0a are carriage return and line feed; either one found before
        		// tokenEnd moves the end back to it.
        		int newLinePos = responseString.indexOf(0x0d, tokenStart);
        		if (newLinePos != -1 && newLinePos < tokenEnd) {
        			tokenEnd = newLinePos;
        		}
        		newLinePos = responseString.indexOf(0x0a, tokenStart);
        		if (newLinePos != -1 && newLinePos < tokenEnd) {
        			tokenEnd = newLinePos;
        		}
        		
        		token = responseString.substring(tokenStart, tokenEnd);
        	}
        }
        return token;
    }
}
