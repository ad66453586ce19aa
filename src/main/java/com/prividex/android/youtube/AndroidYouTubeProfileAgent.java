/*
 * Fetches the profile feed at the "default" user path and returns the username from it.
 * getUsername sends a GET signed by the given session and throws IOException on any status other
 * than 200. It then reads the whole body into a string and returns the text between the first
 * yt:username tags, found by plain string search rather than XML parsing.
 */
package com.prividex.android.youtube;

import com.prividex.android.utils.MiscUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.youtube.YouTubeSession;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidYouTubeProfileAgent {

	private static final String REQUEST_URL = "http://gdata.youtube.com/feeds/api/users/default";
	private static final String USERNAME_TAG_NAME = "yt:username";
	
	private YouTubeSession session_;


	public AndroidYouTubeProfileAgent(YouTubeSession session) {
		session_ = session;
	}
	
	public String getUsername() throws IOException {
        String response = executeRequest();
        return extractTaggedValue(response, USERNAME_TAG_NAME);
	}
	
    private String executeRequest() throws IOException {

		URL url;
		url = new URL(REQUEST_URL);
		
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.setDoOutput(false);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // Must precede getResponseCode, which sends the request; headers cannot be added after
        // that.
        session_.sign(connection);

        int responseCode = connection.getResponseCode();
        if (responseCode != 200) { // 200 = OK
            Logger.e("Received wrong HTTP response code: " + responseCode +
            		" while retrieving username from YouTube.");
            throw new IOException("Wrong HTTP response code: " + responseCode);
        }
        BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
        String response = MiscUtils.streamToString(inputStream);
        // Only reached on a 200 response; the error path throws before disconnecting.
        connection.disconnect();

        return response;
    }

    /**
     * Example: "<yt:username>abc</yt:username>" gives "abc" and empty tags give "". A missing
     * closing tag takes the rest of the text, while a missing opening tag, or one ending the text,
     * throws IOException.
     */
    private String extractTaggedValue(String responseString, String tagName) throws IOException {
    	final String OPENING_TAG = "<" + tagName + ">";
        final String CLOSING_TAG = "</" + tagName + ">";
    	String value = null;
        int start = responseString.indexOf(OPENING_TAG);
        if (start != -1) {
        	start += OPENING_TAG.length();
        	if (start < responseString.length()) {
            	int end = responseString.indexOf(CLOSING_TAG, start);
        		if (end == -1) {
        			end = responseString.length();
        		}
    			value = responseString.substring(start, end);
        	}
        }
        if (value == null) {
        	throw new IOException("Value for tag <" + tagName + "> not found.");
        }
        return value;
    }
}
