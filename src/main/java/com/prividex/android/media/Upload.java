/*
 * Holds the fields of an upload as read from the service: its id, media type, format and size,
 * state and times, and where and how to send the bytes (provider, URL, token, signature,
 * encryption). It is filled through setters and does no checking of its own.
 */
package com.prividex.android.media;

import java.util.Date;

/**
 * An upload registered with the service's REST interface, with the provider settings to send the
 * bytes to.
 */
public class Upload {

	private String uploadId_;
	private String type_;
	private String format_;
	private int bitrate_;
	private int width_;
	private int height_;
	private int duration_;
	private String signature_;
	private String state_;
	/**
	 * The dates are the same objects the setters receive; nothing is copied.
	 */
	private Date created_;
	private Date modified_;
	private String serviceProvider_;
	private String uploadURL_;
	private String token_;
	/**
	 * False until setEncrypted says otherwise.
	 */
	private boolean encrypted_ = false;

	/**
	 * Only id, signature, upload URL, token and encryption can be read back; the other fields only
	 * have setters.
	 */
	public String getUploadId() {
		return uploadId_;
	}

	public void setUploadId(String uploadId) {
		uploadId_ = uploadId;
	}

	public void setType(String type) {
		type_ = type;
	}

	public void setFormat(String format) {
		format_ = format;
	}

	public void setBitrate(int bitrate) {
		bitrate_ = bitrate;
	}

	public void setWidth(int width) {
		width_ = width;
	}

	public void setHeight(int height) {
		height_ = height;
	}

	public void setDuration(int duration) {
		duration_ = duration;
	}

	public String getSignature() {
		return signature_;
	}

	public void setSignature(String signature) {
		signature_ = signature;
	}

	public void setState(String state) {
		state_ = state;
	}

	public void setCreated(Date created) {
		created_ = created;
	}

	public void setModified(Date modified) {
		modified_ = modified;
	}

	public void setServiceProvider(String serviceProvider) {
		serviceProvider_ = serviceProvider;
	}

	public String getUploadURL() {
		return uploadURL_;
	}

	public void setUploadURL(String uploadURL) {
		uploadURL_ = uploadURL;
	}

	public String getToken() {
		return token_;
	}

	public void setToken(String token) {
		token_ = token;
	}

	public boolean isEncrypted() {
		return encrypted_;
	}

	public void setEncrypted(boolean encrypted) {
		encrypted_ = encrypted;
	}
}
