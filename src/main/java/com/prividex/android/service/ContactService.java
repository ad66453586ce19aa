/*
 * Creates server contacts for new recipient e-mail addresses passed to this service in an intent.
 * onHandleIntent reads the "recipients" string list extra and, only when it is non-empty, hands it
 * to processNewRecipients. That method fetches the primary account, downloads the existing contact
 * mapping and creates a contact for each address not already a key in it. It then starts a contact
 * list refresh, and it logs failures rather than rethrowing them.
 */
package com.prividex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.UpdateContactList;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class creates contacts for new recipients. Please note that the e-mail
 * address is used for the contact name.
 */
public class ContactService extends IntentService {

	/**
	 * Extra key under which callers put the ArrayList of addresses.
	 */
	public static String RECIPIENTS = "recipients";

	protected ArrayList<String> recipients;

	private AccountInfo account;

	private HashMap<String, String> contactMapping;

	public ContactService() {
		super("ContactService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				ArrayList<String> newRecipients = bundle
						.getStringArrayList(ContactService.RECIPIENTS);

				if (newRecipients != null && newRecipients.size() > 0) {
					processNewRecipients(newRecipients);
				}
			}
		}
	}

	protected void processNewRecipients(ArrayList<String> newRecipients) {
		try {
			// Looked up once, then reused by later intents handled by this instance.
			if (account == null)
				account = MiscUtils.getPrimaryAccount();
			try {
				// If this download fails, contactMapping keeps its previous value, and that is
				// null on the first run, so every address is then created.
				contactMapping = FlipShareService
						.downloadContactsMapping(account
								.getAuthorizationToken());
			} catch (FlipException fe) {
				Logger.e("could not download contacts " + fe);
			}
			for (String emailAddress : newRecipients) {
				if (contactMapping != null
						&& contactMapping.containsKey(emailAddress)) {
					// address already exist, ignore it
					continue;
				} else
					// new email on the recipient list, create it as contact.
					try {
						// The address fills both of the last two arguments.
						FlipShareService.createContact(account
								.getAuthorizationToken(), emailAddress,
								emailAddress);
					} catch (FlipException e) {
						Logger.e("could not create contact " + emailAddress, e);
					}

			}
			// refresh contact list
			new UpdateContactList(this).execute();
		} catch (Exception e) {
			// Any other exception, such as one from the account lookup or the refresh, is logged
			// so the intent still finishes.
			Logger.e("could not create contact list", e);
		}

	}

}
