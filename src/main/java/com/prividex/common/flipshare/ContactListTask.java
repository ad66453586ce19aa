package com.prividex.common.flipshare;

import android.content.Context;

import com.prividex.common.flipshare.parsers.ParserController;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.utils.FlipException;

import java.util.HashMap;

/**
 * This task will download the contact list via the REST API and update the contact database.
 * 
 * On success, it will notify the listener with the downloaded contact map.
 */
public class ContactListTask extends FlipShareTask {
	private boolean aborted_ = false;
	Context context_;

	/**
	 * Queued with no listener, so notifySuccess and notifyFailure have no effect for this task.
	 */
	public ContactListTask(Context context) throws FlipException {
		super(null, null);
		context_ = context;
		queue();
	}
	
	/**
	 * Only sets a flag; the running download sees it through the parser controller's aborted() and
	 * decides when to stop.
	 */
	public void requestStop() {
		aborted_ = true;
	}

	public void run() {
		try {
			ParserController controller = new ParserController() {
				public boolean aborted() {
					return aborted_;
				}
			};

			HashMap contactMap = FlipShareService.downloadContacts(controller);
			try {
				// Failing to queue the database update is only logged, so the download still
				// counts as a success.
				new UpdateContactListTask(contactMap, context_);
			} catch (FlipException e) {
				Logger.e("Could not update contact database", e);
			}
			notifySuccess(contactMap);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
	}
}
