package com.prividex.android.media;

/**
 * The profile picture of an account as the service describes it.
 */
public class ProfilePicture {

	/**
	 * Only the URL can be read back. The id, provider and shareable flag are set but not read
	 * here.
	 */
	private String id_;
	private String provider_;
	private boolean shareable_;
	private String url_;

	public void setId(String id) {
		id_ = id;
	}

	public void setProvider(String provider) {
		provider_ = provider;
	}

	public void setShareable(boolean shareable) {
		shareable_ = shareable;
	}

	public String getUrl() {
		return url_;
	}

	public void setUrl(String url) {
		url_ = url;
	}
}
