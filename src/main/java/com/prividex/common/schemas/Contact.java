/*
 * Holds one contact from the service: id, revision, names, favourite and deleted flags and a list
 * of ContactDetail entries. equals and hashCode look only at contactId, so in a HashSet a second
 * object with the same id but other names or details is not added.
 */
package com.prividex.common.schemas;

import java.util.ArrayList;

/**
 * A contact of the account as the service lists it. Two contacts are the same contact when their
 * ids match.
 */
public class Contact
{
	private String contactId_;
	private int revisionNumber_;
	private String firstName_;
	private String lastName_;
	private String friendlyName_;
	private String profilePhotoLink_;
	/**
	 * Kept as a String, as the setter receives it.
	 */
	private String usageCount_;
	private boolean favorite_;
	private boolean deleted_;
	/**
	 * Starts empty so addDetail works without setup; getContactDetails hands out this list itself,
	 * so changes to it change the contact.
	 */
	private ArrayList<ContactDetail> contactDetails_ = new ArrayList<ContactDetail>();

	public String getContactId()
	{
		return contactId_;
	}

	public void setContactId(String contactId)
	{
		contactId_ = contactId;
	}

	public int getRevisionNumber()
	{
		return revisionNumber_;
	}

	public void setRevisionNumber(int revisionNumber)
	{
		revisionNumber_ = revisionNumber;
	}

	public String getFirstName()
	{
		return firstName_;
	}

	public void setFirstName(String firstName)
	{
		firstName_ = firstName;
	}

	public String getLastName()
	{
		return lastName_;
	}

	public void setLastName(String lastName)
	{
		lastName_ = lastName;
	}

	public String getFriendlyName()
	{
		return friendlyName_;
	}

	public void setFriendlyName(String friendlyName)
	{
		friendlyName_ = friendlyName;
	}

	public void setProfilePhotoLink(String profilePhotoLink)
	{
		profilePhotoLink_ = profilePhotoLink;
	}

	public void setUsageCount(String usageCount)
	{
		usageCount_ = usageCount;
	}

	public boolean isFavorite()
	{
		return favorite_;
	}

	public void setFavorite(boolean favorite)
	{
		favorite_ = favorite;
	}

	public void setDeleted(boolean deleted)
	{
		deleted_ = deleted;
	}

	public ArrayList<ContactDetail> getContactDetails()
	{
		return contactDetails_;
	}

	public void addDetail(ContactDetail detail)
	{
		contactDetails_.add(detail);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Contact))
			return false;
		String id = ((Contact)obj).contactId_;
		// Two contacts without an id are equal to each other.
		return (contactId_ == null) ? (id == null) : contactId_.equals(id);
	}

	@Override
	public int hashCode()
	{
		// Null id hashes to 0, in line with equals treating null ids as equal.
		return (contactId_ == null) ? 0 : contactId_.hashCode();
	}
}
