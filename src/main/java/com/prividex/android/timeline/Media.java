/*
 * Holds the plain fields of one media item: identity, owning share, text, sizes, thumbnail
 * address, duration, view count and favorite flag.
 */
package com.prividex.android.timeline;

/**
 * Media model.
 *
 */
public class Media {
    public boolean isImage_;
    public String assetId_;
    public String entryId_;
    public Share parent_;
    public String title_;
    public String description_;
    public String thumbUrl_;
    public int width_;
    public int height_;
    public int thumbWidth_;
    public int thumbHeight_;
    public long duration_;
    public boolean favorite_;
    public int viewCount_;
    public long createTime_;
}
