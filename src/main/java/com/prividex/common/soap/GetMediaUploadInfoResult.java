/*
 * Holds the upload target and header data for a media upload, read from an XML response. parse
 * pulls the uploadUrl and headerData strings from the given node and hands both to the
 * constructor. The constructor throws a FlipException wrapping a NullPointerException if either
 * value is null; empty strings pass.
 */
package com.prividex.common.soap;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.XMLUtils;

import org.w3c.dom.Node;

public class GetMediaUploadInfoResult
{
	private static final String PARAM_UPLOAD_URL = "uploadUrl";
	private static final String PARAM_HEADER_DATA = "headerData";
		
	/** The URL to upload the media to. */
	public String uploadUrl_;
	
	/** The header data to send with the upload. */
	public String headerData_;
	
	public GetMediaUploadInfoResult(String uploadUrl, String headerData) throws FlipException
	{
		if (uploadUrl == null)
			throw new FlipException(new NullPointerException("Invalid uploadUrl: (null)"));
		
		if (headerData == null)
			throw new FlipException(new NullPointerException("Invalid headerData: (null)"));
		
		this.uploadUrl_ = uploadUrl;
		this.headerData_ = headerData;
	}
	
	public static GetMediaUploadInfoResult parse(Node xml) throws FlipException
	{
		String uploadUrl = XMLUtils.extractString(xml, PARAM_UPLOAD_URL);
		String headerData = XMLUtils.extractString(xml, PARAM_HEADER_DATA);
		
		return new GetMediaUploadInfoResult(uploadUrl, headerData);
	}
}
