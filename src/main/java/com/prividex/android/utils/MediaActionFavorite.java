/*
 * Favorite indicator for one media: a click toggles it through MediaFileUtils, and the base class
 * then redraws the on or off icon from favorite_.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.view.View;

import com.prividex.android.ui.R;
import com.prividex.common.soap.MediaInstance;

public class MediaActionFavorite extends MediaAction {

	public MediaActionFavorite(Context ctx, View view, MediaInstance m) {
		super(ctx, view, m, R.id.IndicatorFavorite);
	}

	@Override
	public int getStateResource() {
		return getMedia().favorite_ ? R.drawable.details_fav_on :  R.drawable.details_fav_off;
	}

	@Override
	public void onClick() {
		MediaFileUtils.toggleFavorite(getContext(), getMedia());
	}
}
