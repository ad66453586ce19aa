package com.prividex.common.utils;

import com.prividex.common.log.Logger;

import java.util.Vector;

/**
 * A fixed number of named worker threads that run queued WorkerTasks in queue order.
 */
public class ThreadPool
{
	private final Vector tasks_ = new Vector();
	private final Worker[] workers_;
	/**
	 * Read and written only under the tasks_ lock.
	 */
	private boolean killed_ = false;

	/**
	 * Starts count daemon threads named namePrefix followed by 1, 2, ...
	 */
	public ThreadPool(int count, String namePrefix)
	{
		workers_ = new Worker[count];
		for (int i = 0; i < count; i++)
		{
			workers_[i] = new Worker(namePrefix + (i + 1));
			workers_[i].start();
		}
	}

	/** Queues the task for the next free worker; ignored once the pool is killed. */
	public void queueTask(WorkerTask task)
	{
		synchronized (tasks_)
		{
			if (killed_)
			{
				Logger.w("ThreadPool: task queued after killThreads is dropped");
				return;
			}
			tasks_.addElement(task);
			// One waiting worker is enough for one task.
			tasks_.notify();
		}
	}

	/**
	 * Drops the waiting tasks, asks the running ones to stop and ends the workers once their
	 * current task returns.
	 */
	public void killThreads()
	{
		synchronized (tasks_)
		{
			killed_ = true;
			tasks_.removeAllElements();
			// Wakes every idle worker so each sees killed_ and returns.
			tasks_.notifyAll();
		}
		for (int i = 0; i < workers_.length; i++)
		{
			// stopTask asks the running task to end; interrupt breaks it out of a blocking wait.
			workers_[i].stopTask();
			workers_[i].interrupt();
		}
	}

	private class Worker extends Thread
	{
		private WorkerTask current_ = null;

		Worker(String name)
		{
			super(name);
			// Daemon threads do not keep the JVM alive.
			setDaemon(true);
		}

		synchronized void stopTask()
		{
			if (current_ != null)
				current_.requestStop();
		}

		public void run()
		{
			while (true)
			{
				WorkerTask task;
				synchronized (tasks_)
				{
					// A loop, since a wait can end without a task or a kill.
					while (!killed_ && tasks_.isEmpty())
					{
						try
						{
							tasks_.wait();
						}
						catch (InterruptedException ex)
						{
							// woken by killThreads
						}
					}
					if (killed_)
						return;
					task = (WorkerTask)tasks_.elementAt(0);
					tasks_.removeElementAt(0);
				}
				// Set under the worker's lock, so stopTask sees either no task or the one running.
				synchronized (this)
				{
					current_ = task;
				}
				try
				{
					task.run();
				}
				catch (RuntimeException ex)
				{
					Logger.e("ThreadPool: task failed in " + getName(), ex);
				}
				synchronized (this)
				{
					current_ = null;
				}
				// a task may have swallowed the interrupt of killThreads
				Thread.interrupted();
			}
		}
	}
}
