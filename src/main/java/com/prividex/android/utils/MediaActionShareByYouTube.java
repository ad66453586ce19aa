/*
 * Shows the YouTube sharing control for one media item. It is enabled only when the item's
 * canShareByEmail_ flag is set and the item is a video. A click runs the same account checks as
 * the Twitter action before passing the media to MediaFileUtils.shareByYouTube.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.view.View;

import com.prividex.android.ui.R;
import com.prividex.common.soap.MediaInstance;

public class MediaActionShareByYouTube extends MediaAction {

    public MediaActionShareByYouTube(Context context, View container, MediaInstance media) {
        super(context, container, media, R.id.SharingYouTube);
    }

    @Override
    public int getStateResource() {
        return getMedia().canShareByEmail_ && getMedia().isVideo() ? R.drawable.details_youtube
                : R.drawable.details_youtube_disabled;
    }

    @Override
    public void onClick() {
        // Clicks on a disabled control do nothing, which matches the disabled icon chosen above.
        if (getMedia().canShareByEmail_ && getMedia().isVideo()) {
            if (MiscUtils.getPrimaryAccount() == null && getContext() instanceof IMediaShareDialog) {
                ((IMediaShareDialog) getContext()).showAddAccount();
            } else if (getContext() instanceof IMediaShareDialog && !MiscUtils.getPrimaryAccount().isLogged()) {
                ((IMediaShareDialog) getContext()).showVerifyEmail();
            } else {
                MediaFileUtils.shareByYouTube(getContext(), IntentUtils.vectorize(getMedia()), 0);
            }
        }
    }
}
