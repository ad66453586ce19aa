/*
 * Holds one detail of a contact as plain fields with getters and setters; nothing checks the
 * values, so each string stays null until set.
 */
package com.prividex.common.schemas;

/**
 * One detail of a contact, such as an e-mail address (type EMAIL_ADDRESS) and its value.
 */
public class ContactDetail
{
	private String detailId_;
	private String type_;
	private String subtype_;
	private String value_;
	private String description_;
	/**
	 * False until setPreferred is called.
	 */
	private boolean preferred_;

	public String getDetailId()
	{
		return detailId_;
	}

	public void setDetailId(String detailId)
	{
		detailId_ = detailId;
	}

	public String getType()
	{
		return type_;
	}

	public void setType(String type)
	{
		type_ = type;
	}

	public String getSubtype()
	{
		return subtype_;
	}

	public void setSubtype(String subtype)
	{
		subtype_ = subtype;
	}

	public String getValue()
	{
		return value_;
	}

	public void setValue(String value)
	{
		value_ = value;
	}

	public String getDescription()
	{
		return description_;
	}

	public void setDescription(String description)
	{
		description_ = description;
	}

	public boolean getPreferred()
	{
		return preferred_;
	}

	public void setPreferred(boolean preferred)
	{
		preferred_ = preferred;
	}
}
