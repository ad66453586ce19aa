package com.prividex.common.utils;

import com.prividex.android.utils.MiscUtils;
import com.prividex.common.log.Logger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps thumbnails in memory by source URL, backed by an optional directory of downloaded image
 * files. A missing thumbnail is loaded from that directory or downloaded on the cache's own worker
 * threads and handed to every consumer that asked for it (null if it could not be loaded).
 */
public class ThumbnailCache
{
	private static final int THREAD_COUNT = 2;

	private final IDownloadHelper downloadHelper_;
	private final IImageHelper imageHelper_;
	private final IFileAccessProvider fileProvider_;
	private final String cachePath_;
	private final int width_;
	private final int height_;
	/**
	 * Loaded images by URL. Entries are only ever added, so memory grows with every distinct URL.
	 */
	private final Hashtable images_ = new Hashtable();
	/**
	 * URL to the Vector of consumers waiting for it. A URL is in here while its one LoadTask is
	 * queued or running; this lock also covers images_ writes.
	 */
	private final Hashtable pending_ = new Hashtable();
	private final ThreadPool pool_ = new ThreadPool(THREAD_COUNT, "Thumbnail Thread #");

	/**
	 * A cache that also keeps the image files in thumbnailCachePath (created if needed); throws if
	 * that path cannot be used as a directory.
	 */
	public ThumbnailCache(IDownloadHelper downloadHelper, int width, int height, IImageHelper imageHelper,
			IFileAccessProvider fileAccessProvider, String thumbnailCachePath) throws FlipException
	{
		downloadHelper_ = downloadHelper;
		width_ = width;
		height_ = height;
		imageHelper_ = imageHelper;
		fileProvider_ = fileAccessProvider;
		cachePath_ = thumbnailCachePath;
		try
		{
			fileProvider_.createDirectory(cachePath_);
			if (!fileProvider_.isDirectory(cachePath_))
				throw new IOException(cachePath_ + " is not a directory");
		}
		catch (IOException ex)
		{
			// The workers already started; the caller gets no object to call stopThreads on.
			pool_.killThreads();
			throw new FlipException(ex);
		}
	}

	/** A memory-only cache: images are downloaded into memory and kept for this run only. */
	public ThumbnailCache(IDownloadHelper downloadHelper, int width, int height, IImageHelper imageHelper)
	{
		downloadHelper_ = downloadHelper;
		width_ = width;
		height_ = height;
		imageHelper_ = imageHelper;
		fileProvider_ = null;
		cachePath_ = null;
	}

	public int getThumbnailWidth()
	{
		return width_;
	}

	public int getThumbnailHeight()
	{
		return height_;
	}

	/** The image for the URL if it is already in memory, else null. */
	public Object getCachedImage(String sourceURL)
	{
		return (sourceURL == null) ? null : images_.get(sourceURL);
	}

	/**
	 * Returns the image if it is in memory; otherwise returns null and later hands the image to
	 * consumer.onThumbnailReady.
	 */
	public Object getImage(String sourceURL, IThumbnailConsumer consumer)
	{
		Object image = getCachedImage(sourceURL);
		// A null URL gives null and never calls the consumer back.
		if (image != null || sourceURL == null)
			return image;
		// Lookup and insert under one lock, so concurrent calls for the same URL queue a single
		// load.
		synchronized (pending_)
		{
			Vector consumers = (Vector)pending_.get(sourceURL);
			if (consumers != null)
			{
				consumers.addElement(consumer);
				return null;
			}
			consumers = new Vector();
			consumers.addElement(consumer);
			pending_.put(sourceURL, consumers);
		}
		// Queued outside the lock; only the first caller for a URL gets here.
		pool_.queueTask(new LoadTask(sourceURL));
		return null;
	}

	/** Stops the worker threads; images not yet loaded are not delivered. */
	public void stopThreads()
	{
		pool_.killThreads();
	}

	/**
	 * The name of the file in the cache directory that holds the image of sourceURL (the hex MD5
	 * of the URL), or null if none can be made.
	 */
	protected String getFileName(String sourceURL)
	{
		if (sourceURL == null)
			return null;
		try
		{
			// The URL's hex MD5, so any URL maps to a plain file name.
			return MiscUtils.md5(sourceURL);
		}
		catch (NoSuchAlgorithmException ex)
		{
			return null;
		}
	}

	private void deliver(String sourceURL, Object image)
	{
		Vector consumers;
		synchronized (pending_)
		{
			// A failed load is not kept, so the next request for the URL tries again.
			if (image != null)
				images_.put(sourceURL, image);
			// Removed under the same lock as the put, so a later getImage either finds the image
			// or starts a new load.
			consumers = (Vector)pending_.remove(sourceURL);
		}
		// Consumers are called on the worker thread, outside the lock.
		for (int i = 0; consumers != null && i < consumers.size(); i++)
			((IThumbnailConsumer)consumers.elementAt(i)).onThumbnailReady(image);
	}

	/** Loads one URL: from the cache file if there is one, else by download. */
	private class LoadTask implements WorkerTask
	{
		private final String sourceURL_;
		private WorkerTask download_ = null;
		private boolean stop_ = false;

		LoadTask(String sourceURL)
		{
			sourceURL_ = sourceURL;
		}

		public synchronized void requestStop()
		{
			stop_ = true;
			if (download_ != null)
				download_.requestStop();
		}

		public void run()
		{
			Object image = null;
			// A memory-only cache has no file provider, so path stays null and the download goes
			// to memory.
			String fileName = (fileProvider_ == null) ? null : getFileName(sourceURL_);
			// No separator is added, so cachePath_ must end with one.
			String path = (fileName == null) ? null : cachePath_ + fileName;
			try
			{
				if (path != null && fileProvider_.fileExists(path))
				{
					image = loadFile(path);
				}
				else
				{
					DownloadedFile file = (path != null)
							? new DownloadedFile(sourceURL_, path, fileProvider_, null, null)
							: new DownloadedFile(sourceURL_, null, null);
					// Same lock as requestStop, so a stop either prevents the download or reaches
					// download_.
					synchronized (this)
					{
						if (stop_)
							return;
						download_ = downloadHelper_.createDownloadTask(file);
					}
					// Run outside the lock so requestStop can reach the download while it runs.
					download_.run();
					if (file.getDownloadStatus() == DownloadedFile.STATUS_COMPLETED)
					{
						// A memory download holds the bytes; a file download wrote them to path.
						if (file.getData() != null)
							image = imageHelper_.loadImageBytes(file.getData().toByteArray(), width_, height_);
						else
							image = loadFile(path);
					}
					else if (path != null && fileProvider_.fileExists(path))
					{
						// Removes the partial file so it is not later taken for a cached image.
						fileProvider_.deleteFile(path);
					}
				}
			}
			catch (IOException ex)
			{
				Logger.e("Could not load thumbnail " + sourceURL_, ex);
			}
			catch (FlipException ex)
			{
				Logger.e("Could not load thumbnail " + sourceURL_, ex);
			}
			// Also reached after a logged failure, so waiting consumers get null.
			deliver(sourceURL_, image);
		}

		/** A file that cannot be decoded is removed, so it is downloaded again next time. */
		private Object loadFile(String path) throws IOException
		{
			try
			{
				return imageHelper_.loadImageFile(path, width_, height_);
			}
			catch (FlipException ex)
			{
				fileProvider_.deleteFile(path);
				// Turned into an IOException so run() logs it like a read failure.
				throw new IOException(ex.toString());
			}
		}
	}
}
