/*
 * Keeps one shared Account per recipient string in a static map, so every caller asking for the
 * same recipient gets the same object. setAvatar binds an avatar into an ImageView at once,
 * showing the cached bitmap or a default picture. On its first call for an account it also starts
 * a one-time background load, which stores the bitmap on the account and refreshes the adapter.
 * The refresh makes the list bind again, and the second setAvatar call then finds the bitmap.
 */
package com.prividex.android.timeline;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prividex.android.media.MediaImageLoader;
import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.ui.R;

import java.util.HashMap;

public class Account {

    public String name_;
    public String email_;
    public Bitmap avatar_ = null;
    public String avatarUrl_ = null;

    /**
     * Keyed by the recipient string exactly as given, so keys differing only in case map to
     * different accounts.
     */
    static final HashMap<String, Account> accounts_ = new HashMap<String, Account>();

    public Account(String email, String name) {
        name_ = name;
        email_ = email;
    }

    public static Account getAccount(String recipient) {
        return getAccount(recipient, recipient);
    }

    public static Account getAccount(String recipient, String name) {
        Account contact = accounts_.get(recipient);
        if(contact == null) {
            contact = new Account(recipient, name);
            accounts_.put(recipient, contact);
        }
        // A stored name equal to the email is treated as a placeholder and replaced by a real
        // name. For example, getAccount("a@x") stores name "a@x"; getAccount("a@x", "Ann") then
        // sets "Ann"; a later getAccount("a@x", "Bob") keeps "Ann".
        if(contact.name_.equalsIgnoreCase(contact.email_) && !contact.name_.equalsIgnoreCase(name))
           contact.name_ = name;
        return contact;
    }

    public static void setAvatar(ImageView avatar, Account account,BaseAdapter adapter) {
        // The flag is set before loading, so a failed load is never retried for this account.
        if(!account.bitmapRetrieved) {
            account.bitmapRetrieved=true;
            AccountInfo accountInfo = FlipSettings.GetInstance().getAccountByEmail(account.email_);
            new BitmapLoader(account,adapter).execute(accountInfo);
        }
        
        if(account.avatar_!=null) {
            avatar.setImageBitmap(account.avatar_);
        }
        else {
            avatar.setImageResource(R.drawable.default_profile);
        }
    }

    static class BitmapLoader extends AsyncTask<AccountInfo, Void, Bitmap> {
        Account account;
        BaseAdapter adapter;
        
        BitmapLoader(Account account, BaseAdapter adapter) {
            this.account = account;
            this.adapter = adapter;
        }
        
        protected Bitmap doInBackground(AccountInfo... accountInfo) {
            Bitmap bitmap = null;
            
            // first try the profile picture of the account info
            if(accountInfo[0] != null) {
                // Takes the picture of the matching logged-in account first; accountInfo is null
                // when getAccountByEmail found none.
                bitmap = MediaImageLoader.loadProfilePicture(accountInfo[0]);
            }
            if(bitmap != null)
                account.avatar_ = bitmap;
                
            // fallback to avatarUrl_
            else if(account.avatarUrl_ != null) {
                bitmap = MediaImageLoader.loadProfilePicture(account.avatarUrl_);
                
                if (bitmap != null)
                    account.avatar_ = bitmap;
            }
            return bitmap;
        }
        
        protected void onPostExecute(Bitmap result) {
            // The adapter is only refreshed when a bitmap was found, so a failed load leaves the
            // default picture in place.
            if(result != null)
                adapter.notifyDataSetChanged();
        }
    }
    private boolean bitmapRetrieved = false;
}
