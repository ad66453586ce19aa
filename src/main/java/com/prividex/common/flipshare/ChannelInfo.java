/*
 * Holds a channel's auth token, name, description and download and reshare flags as given to the
 * constructor, and exposes them through getters. The fields are package-private and not final, so
 * code in this package can still change them.
 */
package com.prividex.common.flipshare;

public class ChannelInfo {
	
	String authToken_;
	String channelName_;
	String description_;
	boolean canDownload_;
	boolean canReshare_;
	
	public ChannelInfo(String authToken, String channelName, String description, boolean canDownload, boolean canReshare) {
		authToken_ = authToken;
		channelName_ = channelName;
		description_ = description;
		canDownload_ = canDownload;
		canReshare_ = canReshare;
	}
	
	public String getAuthToken() {
		return authToken_;
	}
	
	public String getChannelName() {
		return channelName_;
	}
	
	public String getDescription() {
		return description_;
	}
	
	public boolean canDownload() {
		return canDownload_;
	}
	
	public boolean canReshare() {
		return canReshare_;
	}

}
