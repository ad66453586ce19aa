package com.prividex.android.utils;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;

import java.util.ArrayList;

/**
 * An e-mail recipient parsed from RFC 822 text: the address and an optional display name.
 */
public class Address {

	private String address_;
	private String name_;

	private Address(String address, String name) {
		address_ = address;
		name_ = name;
	}

	public String getAddress() {
		return address_;
	}

	/**
	 * Splits a comma separated recipient text into its addresses; entries without an address part
	 * are skipped, invalid ones are kept (isAllValid tells them apart).
	 */
	public static Address[] parse(String addressList) {
		ArrayList<Address> addresses = new ArrayList<Address>();
		// Null text gives an empty array.
		if (addressList != null) {
			for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
				String address = token.getAddress();
				if (address != null && address.length() > 0) {
					String name = token.getName();
					// An empty name is stored as null so toString leaves it out.
					addresses.add(new Address(address, (name != null && name.length() > 0) ? name : null));
				}
			}
		}
		return addresses.toArray(new Address[addresses.size()]);
	}

	/**
	 * Joins the addresses with commas, each with its display name when it has one.
	 */
	public static String toString(Address[] addresses) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < addresses.length; i++) {
			// Commas only, with no space after them.
			if (i > 0) {
				result.append(',');
			}
			result.append(addresses[i].toString());
		}
		return result.toString();
	}

	/**
	 * True when every address in the text is a well-formed e-mail address.
	 */
	public static boolean isAllValid(String addressList) {
		// Unlike parse, an entry without an address part makes the whole text invalid.
		for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
			String address = token.getAddress();
			if (address == null || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		// Formats the address with the display name when name_ is not null.
		return new Rfc822Token(name_, address_, null).toString();
	}
}
