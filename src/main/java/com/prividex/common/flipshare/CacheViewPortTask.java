package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.ViewPort;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IViewPortCache;
import com.prividex.common.utils.ValidationUtils;

/**
 * This task will cache the ViewPort object.
 * 
 * There is no callback mechanism for this task.
 */
public class CacheViewPortTask extends FlipShareTask {
	private String authorizationToken_ = null;
	private IViewPortCache cache_ = null;
	private ViewPort vp_ = null;
	
	/**
	 * No listener or task id, so results are never reported. A null cache or view port is logged
	 * and the task is never queued, so run() cannot hit them as null.
	 */
	public CacheViewPortTask(String authorizationToken, IViewPortCache cache, ViewPort vp) throws FlipException {
		super(null, null);
		
		ValidationUtils.validateGuid(authorizationToken);
		
		authorizationToken_ = authorizationToken;
		cache_ = cache;
		vp_ = vp;
		
		if (cache_ != null) {
			if (vp_ != null) {
				// Goes on the separate view port pool, so caching does not wait behind service
				// calls on the main pool.
				queueViewPort();	// this will throw if the thread pool is not available
			} else {
				Logger.e("CacheViewPortTask: vp is null");
			}
		} else {
			Logger.e("CacheViewPortTask: cache is null");
		}
	}

	@Override
	public void run() {
		Logger.i("Caching view port for token " + authorizationToken_);
		cache_.SetPort(authorizationToken_, vp_);
		Logger.i("Cached view port for token " + authorizationToken_);
	}

}
