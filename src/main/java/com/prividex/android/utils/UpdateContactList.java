/*
 * Syncs the local contacts table with the contact lists of every logged-in account, off the UI
 * thread. It first reads each account's contacts from the service and sorts them by whether the
 * local store already has their id. It then reopens the adapter and applies all updates, followed
 * by all inserts.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.prividex.android.backend.ContactsAdapter;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.schemas.Contact;
import com.prividex.common.utils.FlipException;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateContactList extends AsyncTask<Void, Void, Void>{

	private Context context;
	public UpdateContactList(Context context_){
		context = context_;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		ContactsAdapter contactsAdapter = new ContactsAdapter(context);
		ArrayList<Contact> contactsToUpdate = new ArrayList<Contact>();
		HashMap<Contact, String> contactsToInsert = new HashMap<Contact, String>();
		try{

		for (int i = 0; i < FlipSettings.GetInstance().getAccountCount(); ++i) {
			AccountInfo account = FlipSettings.GetInstance().getAccount(i);
			if(account.isLogged()){
				// A service failure for one account is logged and the loop moves on to the next;
				// the adapter is closed after each account.
				try{
					ArrayList<Contact> contactsFromAccount = FlipShareService.getContactsFromAccount(account, 0, 0);
					contactsAdapter.open();
					for(Contact contact: contactsFromAccount){
						Cursor c =contactsAdapter.getContact(contact.getContactId()); 
						if (c != null && c.getCount() > 0) {
							contactsToUpdate.add(contact);
						}else{
							// New contacts are stored with the token of the account they came
							// from. A contact equal to one already queued keeps a single entry
							// with the later account's token.
							contactsToInsert.put(contact, account.getAuthorizationToken());

						}
						if(c != null){
							c.close();
						}
					}
				}catch(FlipException ex){
					Logger.e("UpdateContactList: ",ex);
				}finally{
					contactsAdapter.close();
				}
				
			}
		}
		contactsAdapter.open();
		for(Contact contact: contactsToUpdate){
			contactsAdapter.updateContact(contact);
		}
		for(Contact contact: contactsToInsert.keySet()){
			contactsAdapter.insertContact(contact, contactsToInsert.get(contact));
		}
		}catch(Exception ex){
			// An error in the write phase stops the remaining writes and is only logged; nothing
			// is reported back, since the task returns null.
			Logger.e("UpdateContactList: ",ex);
		}finally{
			contactsAdapter.close();
		}
		return null;
	}

	
}
