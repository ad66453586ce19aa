/*
 * Pairs a share with a media position that starts at zero.
 */
package com.prividex.android.timeline;

public class ShareDisplayState {
    Share share_;
    int mediaPos_;
    
    ShareDisplayState(Share share) {
        share_ = share;
        mediaPos_ = 0;
    }
}
