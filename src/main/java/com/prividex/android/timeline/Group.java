/*
 * Holds a named group with an id, an auth token and a list of contacts, each an id and email pair.
 * The group can be written to and read back from a Parcel, and it can be copied. The contact list
 * stays null until a contact is added, a list is set or a parcel with contacts is read, so callers
 * of getContacts must allow for null.
 */
package com.prividex.android.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

 /**
 * Group model.
 *
 */
public class Group implements Parcelable {
    public String id_;
    public String authToken_;
    public String name_;
    public ArrayList<Contact> contacts_;
    
    /**
     * Inner, non-static class, so each Contact holds a reference to the Group that created it.
     */
    public class Contact{
        public String id_;        
        public String email_;
        
        public Contact() {}
        public Contact(String id, String email) {
            id_ = id;
            email_ = email;
        }
        public String getEmail() {
            return email_;
        }
        public void setEmail(String email) {
            this.email_ = email;
        }
        public String getId() {
            return id_;
        }
        public void setId(String id) {
            this.id_ = id;
        }
    }
    public Group() {
        contacts_ = null;
    }
    /**
     * Leaves contacts_ at its default null, like the no-argument constructor.
     */
    public Group(String name) {
        super();
        this.name_ = name;
    }
    public String getId() {
        return id_;
    }
    public void setId(String id) {
        this.id_ = id;
    }
    public String getAuthToken() {
        return authToken_;
    }
    public void setAuthToken(String authToken) {
        this.authToken_ = authToken;
    }
    public String getName() {
        return name_;
    }
    public void setName(String name) {
        this.name_ = name;
    }
    public ArrayList<Contact> getContacts() {
        return contacts_;
    }
    
    /**
     * The list is created lazily; adding the same id or email twice keeps both entries.
     */
    public void addContact(String contactId, String email) {
        if (contacts_ == null)
            contacts_ = new ArrayList<Contact>();
            
        //TODO: Check if contact already exists?
        
        Contact contact = new Contact(contactId, email);
        contacts_.add(contact);
    }
    public void deleteContact(String email)    {
        //Remove contact from list of contacts
        if(contacts_ != null)
            for(Contact c: contacts_) {
                // Matches the email ignoring case and removes only the first match. Returning
                // right after the removal stops the loop from going on over the changed list.
                if(email.equalsIgnoreCase(c.getEmail())) {
                    contacts_.remove(c);
                    return;
                }
            }
    }
    public void setContacts(ArrayList<Contact> contacts){
        contacts_ = contacts;
    }

    public void clearContacts(){
        if (contacts_ != null)
            contacts_.clear();
    }
    
    ////// Parcelable implementation  //////////////////////////////////////////////////////
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeString(id_);
        dest.writeString(authToken_);
        dest.writeString(name_);
        // Parcel layout is id, token, name, contact count, then id and email per contact; a null
        // list is written as count 0.
        if (contacts_ == null)
            dest.writeInt(0);
        else {
            dest.writeInt(contacts_.size());
            for(Contact it: contacts_) {
                dest.writeString(it.id_);
                dest.writeString(it.email_);
            }
        }
    }
    public void readFromParcel(Parcel in) {
        id_ = in.readString();
        authToken_ = in.readString();
        name_ = in.readString();
        // A count of 0 leaves contacts_ as it was, which is null for a Group made by CREATOR; a
        // null list therefore survives the round trip.
        long size = in.readInt();
        if (size > 0){
            contacts_ = new ArrayList<Contact>();
            for(int i=0; i<size; i++) {
               String id = in.readString();
               String email = in.readString();
               Contact contact = new Contact(id, email);
               contacts_.add(contact);
            }
        }
    }
    
    public static final Parcelable.Creator<Group> CREATOR
            = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            Group group = new Group();
            group.readFromParcel(in);
            return group;
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    public Group copy() {
        Group group = new Group();
        group.setId(this.id_);
        group.setName(this.name_);
        group.setAuthToken(this.authToken_);
        // The list is new, but its Contact objects are shared, so editing a contact changes both
        // groups.
        group.setContacts(this.contacts_ != null ? new ArrayList<Contact>(this.contacts_) : null);
        return group;
    }
}
