/*
 * Reads a media state string out of a parsed XML response and holds it. parse scans the direct
 * children of the given node for a mediaStates element, ignoring case, and steps into that
 * element's first child. It then takes the text of any child of that node named state. The
 * constructor rejects a null value, so a response without a state ends in a FlipException.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetMediaStateResult
{
	// Nodes
	private static final String PARAM_MEDIA_STATES_NODE = "mediaStates";
	
	// Attributes
	private static final String PARAM_STATE = "state";
		
	/** The state of the media. */
	public String state_;
	
	public GetMediaStateResult(String state) throws FlipException
	{
		if (state == null)
			throw new FlipException(new NullPointerException("Invalid state: (null)"));
		
		this.state_ = state;
	}
	
	public static GetMediaStateResult parse(Node xml) throws FlipException
	{
		String stateString = null;
		
		NodeList nodes = xml.getChildNodes();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node current = nodes.item(i);
			
			if (current.getNodeName().equalsIgnoreCase(PARAM_MEDIA_STATES_NODE))
			{
				Node mediaState = current.getChildNodes().item(0);
				if (mediaState == null)
					continue;
				NodeList mediaStateParams = mediaState.getChildNodes();
				
				for (int j = 0; j < mediaStateParams.getLength(); j++)
				{	
					Node mediaStateParam = mediaStateParams.item(j);
					// If several state children match, the last one read wins.
					if (mediaStateParam.getNodeName().equalsIgnoreCase(PARAM_STATE))
						stateString = XMLUtils.extractStringFromCurrentNode(mediaStateParam);
				}
			}
		}
		
		return new GetMediaStateResult(stateString);
	}
}
