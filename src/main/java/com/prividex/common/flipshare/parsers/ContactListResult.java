/*
 * Holds what one contact list parse produced: the pagination block, the contacts and the list
 * revision number. It stores and returns the references it is given, so the list from
 * getContactList is the same one the handler filled.
 */
package com.prividex.common.flipshare.parsers;

import com.prividex.common.schemas.PaginationInfo;

import java.util.ArrayList;

public class ContactListResult {
	
	PaginationInfo paginationInfo;
	/**
	 * A raw list; when ContactListParser builds the result, it holds Contact objects.
	 */
	ArrayList contactList;
	int revisionNumber;
	
	public ContactListResult( PaginationInfo paginationInfo, ArrayList contactList, int revisionNumber )
	{
		this.paginationInfo = paginationInfo;
		this.contactList = contactList;
		this.revisionNumber = revisionNumber;
	}

	public PaginationInfo getPaginationInfo() {
		return paginationInfo;
	}

	public void setPaginationInfo(PaginationInfo paginationInfo) {
		this.paginationInfo = paginationInfo;
	}

	public ArrayList getContactList() {
		return contactList;
	}

	public void setContactList(ArrayList contactList) {
		this.contactList = contactList;
	}

	public int getRevisionNumber() {
		return revisionNumber;
	}

	public void setRevisionNumber(int revisionNumber) {
		this.revisionNumber = revisionNumber;
	}
}
