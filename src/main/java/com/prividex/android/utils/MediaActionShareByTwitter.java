/*
 * Shows the Twitter sharing control for one media item. The icon is enabled or disabled from the
 * item's canShareByEmail_ flag. On click, it either asks the hosting dialog to add or verify an
 * account or hands the media to MediaFileUtils.shareByTwitter.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.view.View;

import com.prividex.android.ui.R;
import com.prividex.common.soap.MediaInstance;

public class MediaActionShareByTwitter extends MediaAction {

    public MediaActionShareByTwitter(Context context, View container, MediaInstance media) {
        super(context, container, media, R.id.SharingTwitter);
    }

    @Override
    public int getStateResource() {
        return getMedia().canShareByEmail_ ? R.drawable.details_twitter : R.drawable.details_twitter_disabled;
    }

    @Override
    public void onClick() {
        if (getMedia().canShareByEmail_) {
            // With no primary account and a context that is not an IMediaShareDialog, both tests
            // fail and the share still goes ahead.
            if (MiscUtils.getPrimaryAccount() == null && getContext() instanceof IMediaShareDialog) {
                ((IMediaShareDialog) getContext()).showAddAccount();
            } else if (getContext() instanceof IMediaShareDialog && !MiscUtils.getPrimaryAccount().isLogged()) {
                ((IMediaShareDialog) getContext()).showVerifyEmail();
            } else {
                MediaFileUtils.shareByTwitter(getContext(), IntentUtils.vectorize(getMedia()), 0);
            }
        }
    }

}
