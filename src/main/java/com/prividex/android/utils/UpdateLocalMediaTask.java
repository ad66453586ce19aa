/*
 * Queues a task that saves imported media into the ViewPorts singleton through an
 * ImportedMediaProvider on the given context, then reports success with that context as the
 * result.
 */
package com.prividex.android.utils;

import android.content.Context;

import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.common.flipshare.FlipShareTask;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.utils.FlipException;

public class UpdateLocalMediaTask extends FlipShareTask {

	Context ctxt_;
	
	public UpdateLocalMediaTask(Context ctxt,ITaskListener listener, Object tag) throws FlipException {
		super(listener, tag);
		ctxt_ = ctxt;
		queue();
	}

	@Override
	public void run() 
	{
		ViewPorts.getInstance().saveImported(new ImportedMediaProvider(ctxt_));
		notifySuccess(ctxt_);
	}
}
