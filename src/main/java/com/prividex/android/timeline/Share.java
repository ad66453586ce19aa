/*
 * Holds the plain fields of one share: its times, permissions, text, id and token, its sender, and
 * its lists of recipients, media and comments. The three lists start empty rather than null.
 */
package com.prividex.android.timeline;

import com.prividex.common.soap.MediaInstance;

import java.util.ArrayList;

/**
 * Share model.
 *
 */
public class Share {
    public long modifyTime_;
    public long viewTime_;
    public long createTime_;
    public boolean canDownload_;
    public boolean canReshare_;
    public String title_;
    public String description_;
    public String id_;
    public String authToken_;
    public Account sender_;
    public ArrayList<Account> recipients_;
    public ArrayList<MediaInstance> media_;
    public ArrayList<Comment> comments_;
    
    public Share() {
        recipients_ = new ArrayList<Account>();
        media_ = new ArrayList<MediaInstance>();
        comments_ = new ArrayList<Comment>();
    }
}
