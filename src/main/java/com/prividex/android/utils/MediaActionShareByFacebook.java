/*
 * Facebook share indicator for one media. It is drawn disabled, and clicks do nothing, while
 * canSendToFacebook_ is false.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.view.View;

import com.prividex.android.ui.R;
import com.prividex.common.soap.MediaInstance;

public class MediaActionShareByFacebook extends MediaAction {

	public MediaActionShareByFacebook(Context ctx, View view, MediaInstance m) {
		super(ctx, view, m, R.id.SharingFacebook);
	}

	@Override
	public int getStateResource() {
		return getMedia().canSendToFacebook_ ? R.drawable.details_facebook : R.drawable.details_facebook_disabled;
	}

	@Override
	public void onClick() {
		if (getMedia().canSendToFacebook_) {
			// Same gating as the email action: with an IMediaShareDialog context, no primary
			// account prompts to add one, and an account that is not logged in prompts for
			// verification. Any other context shares directly.
			if(MiscUtils.getPrimaryAccount() == null && getContext() instanceof IMediaShareDialog){
				((IMediaShareDialog)getContext()).showAddAccount();
			}else if(getContext() instanceof IMediaShareDialog && !MiscUtils.getPrimaryAccount().isLogged()){
				((IMediaShareDialog)getContext()).showVerifyEmail();
			}else{
				MediaFileUtils.shareByFacebook(getContext(), IntentUtils.vectorize(getMedia()), 0);
			}
		}
	}
}
