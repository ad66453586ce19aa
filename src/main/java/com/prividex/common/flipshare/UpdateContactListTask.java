/*
 * Writes a downloaded contact map into the local contacts database and settings on a background
 * task. Each map key is either an account token mapped to an ArrayList of Contact, or "Revision "
 * followed by a token mapped to that account's contact revision number. run() opens a
 * ContactsAdapter and walks every entry: contacts are updated when their id already exists and
 * inserted under the account token otherwise, and revision numbers go to the matching logged-in
 * account. Settings are saved and the database closed once every entry has been handled.
 */
package com.prividex.common.flipshare;

import android.content.Context;
import android.database.Cursor;

import com.prividex.android.backend.ContactsAdapter;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.common.schemas.Contact;
import com.prividex.common.utils.FlipException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UpdateContactListTask extends FlipShareTask {
    private Context context_;
    private HashMap contactList_;
    private final static String REVISION = "Revision ";
    
    public UpdateContactListTask(HashMap contactList, Context context) throws FlipException {
        // No listener and no task id are given, and run() never notifies, so nothing is told when
        // the work ends.
        super(null, null);
        contactList_ = contactList;
        context_ = context;
        
        queue();
    }

    @Override
    public void run() {
        ContactsAdapter db = new ContactsAdapter(context_);
        db.open();
        
        Set contacts = contactList_.entrySet();
        Iterator it = contacts.iterator();
        
        Cursor c = null;
        
        while(it.hasNext()){
            Map.Entry pairs = (Map.Entry)it.next();
            String accountToken = (String)pairs.getKey();
            // Keys prefixed with REVISION carry the contact revision number of an account
            if(accountToken.startsWith(REVISION)){
                // For a key such as "Revision abc", this leaves "abc", the token that is matched
                // against each account.
                accountToken = accountToken.substring(REVISION.length());
                for(int i=0; i<FlipSettings.GetInstance().getAccountCount();i++){
                    // The value's text is parsed as an int; a non-numeric value throws
                    // NumberFormatException and ends run() before the settings are saved or the
                    // database is closed.
                    int revisionNumber = new Integer(pairs.getValue().toString());
                    AccountInfo a = FlipSettings.GetInstance().getAccount(i);
                    // Only logged-in accounts whose token matches get the number; setDirty marks
                    // the settings as changed for the save after the loop.
                    if(a.isLogged() && accountToken.equals(a.getAuthorizationToken())){
                        a.setContactRevisionNumber(revisionNumber);   
                        FlipSettings.GetInstance().setDirty(true);
                    }
                }
            } else {
                ArrayList contacts_ = (ArrayList)pairs.getValue();
                for(Object contact : contacts_) {
                    // The contact id lookup decides between update and insert; a null or empty
                    // cursor means the contact is new.
                    c = db.getContact(((Contact)contact).getContactId());
                    
                    if(c != null && c.getCount() > 0){
                        db.updateContact((Contact) contact);
                    } else {
                        db.insertContact((Contact) contact,accountToken);
                    }
                    // Each cursor is closed before the next contact so that only one is open at a
                    // time.
                    if(c != null)
                        c.close();
                }
            }
        }
        
        // The save runs once, after all entries, even when no revision number was set.
        FlipSettings.GetInstance().saveSettings();
        db.close();
    }

}
