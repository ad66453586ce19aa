package com.prividex.common.flipshare;

import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.WorkerTask;

/**
 * The abstract task class to be used by all FlipShare tasks.  This class will handle task queuing (onto the thread pool) and listener notification.
 */
public abstract class FlipShareTask implements WorkerTask {
	/**
	 * The interface used to listen to task operations
	 */
	public interface ITaskListener {
		public void onSuccess(Object taskId, Object messageData);
		public void onFailure(Object taskId, FlipException ex);
	}

	private ITaskListener listener_;
	private Object taskId_;

	/**
	 * Both may be null; with a null listener notifications are silently dropped.
	 */
	public FlipShareTask(ITaskListener listener, Object taskId) {
		listener_ = listener;
		taskId_ = taskId;
	}

	/**
	 * A helper method to queue the task
	 */
	protected void queue() throws FlipException {
		FlipShareThreadPool lstp = FlipShareThreadPool.getInstance();

		// getInstance() already throws FlipException when there is no instance, so this branch
		// only catches a pool that exists without its thread pool.
		if (lstp == null || lstp.pool_ == null) {
			throw new IllegalStateException("FlipShareThreadPool is not instantiated!");
		}

		lstp.pool_.queueTask(this);
	}

	/**
	 * A helper method to queue the task onto the view port thread pool
	 */
	protected void queueViewPort() throws FlipException {
		FlipShareThreadPool lstp = FlipShareThreadPool.getInstance();

		// Same guard as queue(), but for the view port pool.
		if (lstp == null || lstp.viewPortPool_ == null) {
			throw new IllegalStateException("FlipShareThreadPool is not instantiated!");
		}

		lstp.viewPortPool_.queueTask(this);
	}
	
	/**
	 * Retrieves the task id (to act as a callback method to the listener)
	 * @return Object The task id as set by the constructor
	 */
	public Object getTaskId() {
		return taskId_;
	}
	
	/**
	 * For WorkerTask, does nothing by default
	 */
	public void requestStop() {
	}

	/**
	 * Helper method to notify the listener of successful operation
	 * @param messageData Data to be returned and handled by the listener
	 */
	protected void notifySuccess(Object messageData) {
		// Listener callbacks run on the pool thread that ran the task, not on the caller's thread.
		if (listener_ != null) {
			listener_.onSuccess(taskId_, messageData);
		}
	}

	/**
	 * Helper method to notify the listener of failed operation
	 * @param ex The FlipException thrown to cause the failure
	 */
	protected void notifyFailure(FlipException ex) {
		if (listener_ != null) {
			listener_.onFailure(taskId_, ex);
		}
	}
}
