package com.prividex.android.utils;

import com.prividex.android.ui.TransferService;
import com.prividex.common.soap.MediaInstance;

/**
 * Class to track downloads of media (informing TransferService about
 * the download progress and updates).
 */
public class MediaTrackerDownload extends MediaTracker {
    public MediaTrackerDownload(MediaInstance media) {
        // Upload type -1 is never read for downloads.
        super(media, true, -1);
    }

    @Override
    public void startTransfer() {
        TransferService.Instance().addNotification(media_, true);
        super.startTransfer();
    }

    @Override
    public void onComplete(boolean ok) {
        // The ok flag is ignored, so failed downloads are also reported as successful.
        TransferService.Instance().completeNotification(media_, true, true);
    }
}
