/*
 * Background task that collects contact groups from every stored account with a non-empty
 * authorization token and stores the combined list in ShareData. Subclasses receive the outcome in
 * onPostExecute.
 */
package com.prividex.android.ui;

import android.os.AsyncTask;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.settings.FlipSettings;
import com.prividex.android.timeline.Group;
import com.prividex.android.timeline.ShareData;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

import java.util.ArrayList;

public abstract class GetGroupsTask extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
		ArrayList<Group> groups = new ArrayList<Group>();
		FlipSettings flipSettings = FlipSettings.GetInstance();
		for (int i = 0; i < flipSettings.getAccountCount(); ++i) {
			AccountInfo current = flipSettings.getAccount(i);
			ArrayList<Group> thisGroup;
			try {
				String authorizationToken = current.getAuthorizationToken();
				if( authorizationToken != null && authorizationToken.length() > 0){
					thisGroup = FlipShareService.readContactGroups(authorizationToken);
					if (thisGroup != null && thisGroup.size() > 0) {
						groups.addAll(thisGroup);
					}
				}
			} catch (FlipException e) {
				Logger.e("cannot read share list", e);
				return false;
			}
		}
		// Replaces the previous list, so if no account returns any groups, ShareData ends up with
		// an empty list.
		ShareData.Instance().groups_ = groups;
		return true;
	}
	@Override
	abstract protected void onPostExecute(Boolean retValue);
}
