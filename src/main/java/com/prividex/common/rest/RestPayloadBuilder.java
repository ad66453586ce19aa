/*
 * Builds XML text by appending to one StringBuilder, ending every append with CRLF. Tags and data
 * are appended exactly as given, and callers must pair addTag with addEndTag in the right order
 * themselves.
 */
package com.prividex.common.rest;

public class RestPayloadBuilder {
	public static String DEFAULT_SCHEMA = "xmlns=\"http://schemas.vendor.example/fd/2009\"";
	/**
	 * Changing the schema through setSchema affects only tags appended afterwards.
	 */
	protected String schema = DEFAULT_SCHEMA;
	protected StringBuilder builder = new StringBuilder();

	public void addHeader() {
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");
	}

	public void addTag(String tag) {
		builder.append("<" + tag + ">\r\n");
	}

	public void addEndTag(String tag) {
		builder.append("</" + tag + ">\r\n");
	}

	public void addTag(String tag, String data) {
		builder.append("<" + tag + ">" + data + "</" + tag + ">\r\n");
	}

	public void addTagWithSchema(String tag, String data) {
		builder.append("<" + tag + " " + schema + ">" + data + "</" + tag + ">\r\n");
	}

	public void addTagWithSchema(String tag) {
		builder.append("<" + tag + " " + schema + ">\r\n");
	}

	public String toString() {
		return builder.toString();
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	/**
	 * Returns the live buffer, so anything appended to it also shows up in toString.
	 */
	public StringBuilder getBuilder() {
		return builder;
	}

}
