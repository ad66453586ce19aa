/*
 * Queues a background job that reports one view of a media instance to the service, then tells the
 * task listener whether that call succeeded. The constructor checks the ids, stores them and calls
 * queue(). run() then makes the service call. After the listener has been told, run() builds a
 * CacheViewPortTask for the view port held under the same token in ViewPorts, whether or not the
 * count call succeeded.
 */
package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IViewPortCache;
import com.prividex.common.utils.ValidationUtils;

public class SetViewCountTask extends FlipShareTask  {

	String authorizationToken_;
	String frameId_;
	String mediaInstanceId_;

	public SetViewCountTask(String authorizationToken, String frameId, String mediaInstanceId, ITaskListener listener,
			Object object) throws FlipException {
		super(listener, object);
		
		ValidationUtils.validateGuid(authorizationToken);
		// The frame id is optional: when it is null or empty its check is skipped and the value is
		// stored and sent unchanged.
		if (frameId != null && frameId.length() > 0) {
			ValidationUtils.validateGuid(frameId);
		}
		ValidationUtils.validateGuid(mediaInstanceId);		
		
		authorizationToken_ = authorizationToken;
		frameId_ = frameId;
		mediaInstanceId_ = mediaInstanceId;
		queue();
	}

	@Override
	public void run() {
		try {
			FlipShareThreadPool.getInstance().service_.setViewCount(authorizationToken_, frameId_, mediaInstanceId_);
			notifySuccess(null);
		} catch (FlipException ex) {
			notifyFailure(ex);
		}
		
		ViewPort vp;
		try {
			// This lookup reads the shared ViewPorts pool by the same authorization token used for
			// the count call.
			vp = (ViewPort) ViewPorts.getInstance().getViewPorts().get(authorizationToken_);
	        IViewPortCache cache = ViewPorts.getInstance().getCache();	        
			CacheViewPortTask task = new CacheViewPortTask(authorizationToken_, cache, vp);
			
		} catch (FlipException e) {
		      Logger.e("Could not refresh cache for " + authorizationToken_, e);
		}
	}

}
