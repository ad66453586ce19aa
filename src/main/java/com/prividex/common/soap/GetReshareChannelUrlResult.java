/*
 * Holds the outcome of a reshare-channel URL request: a FlipShareResponse parsed from the result
 * element, and a URL string read from the given node under the name value.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class GetReshareChannelUrlResult
{
	// Element nodes
	private static final String PARAM_RESULT = "result";

	// Attribute nodes
	private static final String PARAM_URL = "value";

	public FlipShareResponse response_;
	public String url_;

	public GetReshareChannelUrlResult(FlipShareResponse response, String url) throws FlipException
	{
		if (response == null)
			throw new FlipException(new NullPointerException("Invalid response: (null)"));

		// The URL is required, and must be non-empty, only when the response reports success; a
		// failed response keeps whatever url was given, null or empty included.
		if (response.isSuccess())
		{
			if (url == null)
				throw new FlipException(new NullPointerException("Invalid url: (null)"));

			if (url.length() == 0)
				throw new FlipException(new IllegalArgumentException("Invalid url: " + url));
		}

		this.response_ = response;
		this.url_ = url;
	}

	public static GetReshareChannelUrlResult parse(Node xml) throws FlipException
	{
		FlipShareResponse response = FlipShareResponse.parse(xml, PARAM_RESULT);
		String url = XMLUtils.extractString(xml, PARAM_URL);

		return new GetReshareChannelUrlResult(response, url);
	}
}
