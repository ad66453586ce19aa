package com.prividex.android.media;

/**
 * An asset created on the service from a finished upload.
 */
public class Asset {

	/**
	 * Only the id can be read back. The other fields are set but never read in this class.
	 */
	private String id_;
	private String title_;
	private String description_;
	private String state_;

	public String getId() {
		return id_;
	}

	public void setId(String id) {
		id_ = id;
	}

	public void setTitle(String title) {
		title_ = title;
	}

	public void setDescription(String description) {
		description_ = description;
	}

	public void setState(String state) {
		state_ = state;
	}
}
