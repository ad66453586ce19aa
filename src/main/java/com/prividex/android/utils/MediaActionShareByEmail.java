/*
 * Email share indicator for one media. It is drawn disabled, and clicks are ignored, while
 * canShareByEmail_ is false.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.view.View;

import com.prividex.android.ui.R;
import com.prividex.common.soap.MediaInstance;

public class MediaActionShareByEmail extends MediaAction {

	public MediaActionShareByEmail(Context ctx, View view, MediaInstance m) {
		super(ctx, view, m, R.id.SharingEmail);
	}

	@Override
	public int getStateResource() {
		return getMedia().canShareByEmail_ ? R.drawable.details_email : R.drawable.details_email_disabled;
	}

	@Override
	public void onClick() {
		
		if (getMedia().canShareByEmail_) {
			// With an IMediaShareDialog context, a missing primary account prompts to add one, and
			// an account that is not logged in prompts for email verification. Any other context
			// shares the single media straight away.
			if(MiscUtils.getPrimaryAccount() == null && getContext() instanceof IMediaShareDialog){
				((IMediaShareDialog)getContext()).showAddAccount();
			}else if(MiscUtils.getPrimaryAccount() != null && !MiscUtils.getPrimaryAccount().isLogged() && getContext() instanceof IMediaShareDialog){
				((IMediaShareDialog)getContext()).showVerifyEmail();
			}else{
				MediaFileUtils.shareByEmail(getContext(), IntentUtils.vectorize(getMedia()), 0);
			}
		}
	}
}
