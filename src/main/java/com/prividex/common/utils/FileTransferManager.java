package com.prividex.common.utils;

import com.prividex.android.timeline.ShareData;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The shared queue of media transfers: downloads run one at a time on a download thread and
 * uploads one at a time on an upload thread. Downloaded files and partial downloads ("<id>.part",
 * resumed where they stopped if their source's validator, kept in "<id>.etag.part", still holds)
 * live in the cache directory, together with the resumable state of uploads and the list of queued
 * transfers, so a stopped or interrupted transfer can be resumed.
 * Listeners get (media, active, total) for each event, and the percent done before those for
 * progress: active counts the transfers still queued in that direction including the current one,
 * total all those queued since the queue was last empty.
 */
public class FileTransferManager
{
	private static final String STORE_FILE = "transfers.dat";
	private static final String PART_EXT = ".part";
	private static final String VALIDATOR_EXT = ".etag" + PART_EXT;
	private static final String UPLOAD_EXT = ".upload";
	private static final String EXT_IMAGE = ".jpg";
	private static final String EXT_VIDEO = ".mp4";

	private static FileTransferManager instance_ = null;

	private final IDownloadHelper downloadHelper_;
	private final IUploadHelper uploadHelper_;
	private final IFileAccessProvider fileProvider_;
	private final ViewPorts.MediaProvider mediaProvider_;
	private final String cachePath_;
	private final boolean resume_;

	private final ThreadPool downloadPool_ = new ThreadPool(1, "Download Transfer Thread #");
	private final ThreadPool uploadPool_ = new ThreadPool(1, "Upload Transfer Thread #");
	/** Queued download ids, the running one first. */
	private final Queue downloads_ = new Queue("Download");
	/** Queued uploads as "<type>:<id>", the running one first. */
	private final Queue uploads_ = new Queue("Upload");
	private boolean destroyed_ = false;
	/** Media id to the path of its downloaded file. */
	private final Hashtable files_ = new Hashtable();

	/**
	 * Creates the shared instance (ignored if one exists). With resume, StartTransfers queues
	 * again the transfers that were queued when the last instance ended.
	 */
	public static synchronized void CreateTransferManager(IDownloadHelper downloadHelper, IUploadHelper uploadHelper,
			IFileAccessProvider fileProvider, ViewPorts.MediaProvider mediaProvider, String cachePath, boolean resume)
	{
		if (instance_ != null)
		{
			Logger.w("FileTransferManager already exists");
			return;
		}
		instance_ = new FileTransferManager(downloadHelper, uploadHelper, fileProvider, mediaProvider, cachePath, resume);
	}

	/** The shared instance, or null when there is none. */
	public static synchronized FileTransferManager Instance()
	{
		return instance_;
	}

	/** Stops the running transfers (they can be resumed later) and drops the shared instance. */
	public static synchronized void DestroyTransferManager()
	{
		if (instance_ != null)
		{
			synchronized (instance_)
			{
				instance_.destroyed_ = true;
			}
			instance_.downloadPool_.killThreads();
			instance_.uploadPool_.killThreads();
			instance_ = null;
		}
	}

	private FileTransferManager(IDownloadHelper downloadHelper, IUploadHelper uploadHelper, IFileAccessProvider fileProvider,
			ViewPorts.MediaProvider mediaProvider, String cachePath, boolean resume)
	{
		downloadHelper_ = downloadHelper;
		uploadHelper_ = uploadHelper;
		fileProvider_ = fileProvider;
		mediaProvider_ = mediaProvider;
		cachePath_ = cachePath;
		resume_ = resume;
	}

	/** True if the cache directory exists or could be created, i.e. downloads can be stored. */
	public boolean isAvailable()
	{
		try
		{
			fileProvider_.createDirectory(cachePath_);
			return fileProvider_.isDirectory(cachePath_);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/** Reads which downloads are complete from the files in the cache directory. */
	public void RefreshFileStore()
	{
		synchronized (files_)
		{
			files_.clear();
			if (!isAvailable())
				return;
			try
			{
				Vector paths = fileProvider_.getFileList(cachePath_);
				for (int i = 0; i < paths.size(); i++)
				{
					String path = (String)paths.elementAt(i);
					String name = path.substring(path.lastIndexOf('/') + 1);
					if (name.equals(STORE_FILE) || name.endsWith(PART_EXT) || name.endsWith(UPLOAD_EXT))
						continue;
					int dot = name.indexOf('.');
					files_.put((dot == -1) ? name : name.substring(0, dot), path);
				}
			}
			catch (IOException ex)
			{
				Logger.e("Cannot list " + cachePath_, ex);
			}
		}
	}

	/** Sets the download state of every known media from the file store. */
	public void UpdateAllMediaInfo()
	{
		Vector media = ViewPorts.getInstance().getAllMedia();
		media.addAll(ShareData.Instance().mediaMap_.values());
		for (int i = 0; i < media.size(); i++)
			updateMediaInfo((MediaInstance)media.elementAt(i));
	}

	/** Queues again, when resuming, the transfers left queued by the last run. */
	public void StartTransfers()
	{
		Vector downloads = new Vector();
		Vector uploads = new Vector();
		if (resume_)
			loadStore(downloads, uploads);
		for (int i = 0; i < downloads.size(); i++)
		{
			try
			{
				AddDownload((String)downloads.elementAt(i));
			}
			catch (FlipException ex)
			{
				Logger.w("Download not resumed: " + ex.getMessage());
			}
		}
		for (int i = 0; i < uploads.size(); i++)
		{
			String entry = (String)uploads.elementAt(i);
			int colon = entry.indexOf(':');
			String id = entry.substring(colon + 1);
			if (findMedia(id) != null)
				AddUpload(id, Integer.parseInt(entry.substring(0, colon)));
			else
				Logger.w("Upload not resumed, unknown media " + id);
		}
		saveStore();
	}

	public void AddDownloadListener(ITransferListener listener)
	{
		addListener(downloads_.listeners_, listener);
	}

	public void RemoveDownloadListener(ITransferListener listener)
	{
		downloads_.listeners_.removeElement(listener);
	}

	public void AddUploadListener(ITransferListener listener)
	{
		addListener(uploads_.listeners_, listener);
	}

	public void RemoveUploadListener(ITransferListener listener)
	{
		uploads_.listeners_.removeElement(listener);
	}

	/** Queues the download of a media known to the view ports or the shares; a queued id is ignored. */
	public void AddDownload(String mediaId) throws FlipException
	{
		MediaInstance media = findMedia(mediaId);
		if (media == null)
			throw new FlipException("Unknown media " + mediaId);
		synchronized (this)
		{
			if (downloads_.entries_.contains(mediaId))
				return;
			media.download_ = true;
			downloads_.entries_.addElement(mediaId);
			downloads_.total_++;
		}
		saveStore();
		downloadPool_.queueTask(new DownloadJob(mediaId));
	}

	/** Pauses a running or queued download; its partial file is kept for a later AddDownload. */
	public void StopDownload(String mediaId)
	{
		int[] counts;
		synchronized (this)
		{
			if (downloads_.current_ != null && downloads_.current_.id_.equals(mediaId))
			{
				downloads_.current_.stop();
				return;
			}
			if (!downloads_.entries_.removeElement(mediaId))
				return;
			counts = downloads_.counts();
		}
		saveStore();
		MediaInstance media = findMedia(mediaId);
		if (media != null)
		{
			media.dowloadActive_ = false;
			fire(downloads_.listeners_, EVENT_PAUSED, media, null, 0, counts[0], counts[1]);
		}
	}

	/** Stops the download of the media if it runs and removes its downloaded or partial file. */
	public void deleteDownload(MediaInstance media)
	{
		media.download_ = false;
		StopDownload(media.mediaInstanceId_);
		String path;
		synchronized (files_)
		{
			path = (String)files_.remove(media.mediaInstanceId_);
		}
		deleteFile(path);
		synchronized (this)
		{
			if (downloads_.current_ == null || !downloads_.current_.id_.equals(media.mediaInstanceId_))
			{
				deleteFile(cachePath_ + media.mediaInstanceId_ + PART_EXT);
				deleteFile(cachePath_ + media.mediaInstanceId_ + VALIDATOR_EXT);
			}
		}
		media.localFile_ = false;
		media.localUrl_ = "";
		media.downloadPercent_ = 0;
		media.dowloadActive_ = false;
	}

	/** Queues an upload of the given type (see IUploadHelper) unless the same one is queued. */
	public void AddUpload(String mediaId, int uploadType)
	{
		String entry = uploadType + ":" + mediaId;
		synchronized (this)
		{
			if (uploads_.entries_.contains(entry))
				return;
			uploads_.entries_.addElement(entry);
			uploads_.total_++;
		}
		saveStore();
		uploadPool_.queueTask(new UploadJob(mediaId, uploadType, entry));
	}

	/** Stops the running or queued uploads of the media; a running upload can be resumed later. */
	public void StopUpload(String mediaId)
	{
		Vector removed = new Vector();
		int[] counts;
		synchronized (this)
		{
			Transfer current = uploads_.current_;
			if (current != null && current.id_.equals(mediaId))
				current.stop();
			for (int i = uploads_.entries_.size() - 1; i >= 0; i--)
			{
				String entry = (String)uploads_.entries_.elementAt(i);
				boolean running = (current != null && current.entry_.equals(entry));
				if (!running && entry.endsWith(":" + mediaId))
					removed.addElement(uploads_.entries_.remove(i));
			}
			counts = uploads_.counts();
		}
		if (removed.isEmpty())
			return;
		saveStore();
		MediaInstance media = findMedia(mediaId);
		if (media != null)
			fire(uploads_.listeners_, EVENT_PAUSED, media, null, 0, counts[0], counts[1]);
	}

	private void updateMediaInfo(MediaInstance media)
	{
		String path;
		synchronized (files_)
		{
			path = (String)files_.get(media.mediaInstanceId_);
		}
		try
		{
			if (path != null)
			{
				media.download_ = true;
				media.localFile_ = true;
				media.localUrl_ = path;
				media.downloadPercent_ = 100;
			}
			else if (!media.imported_ && fileProvider_.fileExists(cachePath_ + media.mediaInstanceId_ + PART_EXT))
			{
				media.download_ = true;
			}
		}
		catch (IOException ex)
		{
			Logger.e("Cannot read the download state of " + media.mediaInstanceId_, ex);
		}
	}

	private static MediaInstance findMedia(String mediaId)
	{
		MediaInstance media = ViewPorts.getInstance().getMediaById(mediaId);
		if (media == null)
			media = ShareData.Instance().mediaMap_.get(mediaId);
		return media;
	}

	private void addListener(Vector listeners, ITransferListener listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
				listeners.addElement(listener);
		}
	}

	private void deleteFile(String path)
	{
		try
		{
			if (path != null && fileProvider_.fileExists(path))
				fileProvider_.deleteFile(path);
		}
		catch (IOException ex)
		{
			Logger.e("Cannot delete " + path, ex);
		}
	}

	private static final int EVENT_STARTED = 0;
	private static final int EVENT_PROGRESS = 1;
	private static final int EVENT_COMPLETED = 2;
	private static final int EVENT_PAUSED = 3;
	private static final int EVENT_ERROR = 4;

	private void fire(Vector listeners, int event, MediaInstance media, Exception error, int percent, int active, int total)
	{
		Object[] targets;
		synchronized (listeners)
		{
			targets = listeners.toArray();
		}
		for (int i = 0; i < targets.length; i++)
		{
			ITransferListener listener = (ITransferListener)targets[i];
			switch (event)
			{
				case EVENT_STARTED: listener.onStarted(media, active, total); break;
				case EVENT_PROGRESS: listener.onProgress(media, percent, active, total); break;
				case EVENT_COMPLETED: listener.onCompleted(media, active, total); break;
				case EVENT_PAUSED: listener.onPaused(media, active, total); break;
				case EVENT_ERROR: listener.onError(media, error, active, total); break;
			}
		}
	}

	/**
	 * The store lists the queued downloads (ids) and uploads ("<type>:<id>"), each as a count
	 * followed by the entries.
	 */
	private void loadStore(Vector downloads, Vector uploads)
	{
		DataInputStream in = null;
		try
		{
			in = fileProvider_.openReadFile(cachePath_ + STORE_FILE);
			if (in == null)
				return;
			for (int count = in.readInt(); count > 0; count--)
				downloads.addElement(in.readUTF());
			for (int count = in.readInt(); count > 0; count--)
				uploads.addElement(in.readUTF());
		}
		catch (IOException ex)
		{
			Logger.e("Cannot read the transfer queue", ex);
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ex) { }
		}
	}

	private synchronized void saveStore()
	{
		if (!isAvailable())
			return;
		try
		{
			DataOutputStream out = fileProvider_.openWriteFile(cachePath_ + STORE_FILE);
			out.writeInt(downloads_.entries_.size());
			for (int i = 0; i < downloads_.entries_.size(); i++)
				out.writeUTF((String)downloads_.entries_.elementAt(i));
			out.writeInt(uploads_.entries_.size());
			for (int i = 0; i < uploads_.entries_.size(); i++)
				out.writeUTF((String)uploads_.entries_.elementAt(i));
			out.close();
		}
		catch (IOException ex)
		{
			Logger.e("Cannot save the transfer queue", ex);
		}
	}

	/** The transfer running on one of the threads, and the task doing it once there is one. */
	private static class Transfer
	{
		final String id_;
		final String entry_;
		private WorkerTask task_ = null;
		private boolean stopped_ = false;

		Transfer(String id, String entry)
		{
			id_ = id;
			entry_ = entry;
		}

		synchronized void stop()
		{
			stopped_ = true;
			if (task_ != null)
				task_.requestStop();
		}

		synchronized boolean isStopped()
		{
			return stopped_;
		}

		/** Returns false, without keeping the task, if the transfer was stopped already. */
		synchronized boolean setTask(WorkerTask task)
		{
			task_ = task;
			return !stopped_;
		}
	}

	/** The transfers of one direction: the entries queued, the running one, and the listeners. */
	private static class Queue
	{
		final String name_;
		final Vector entries_ = new Vector();
		final Vector listeners_ = new Vector();
		/** The entries queued since the queue was last empty. */
		int total_ = 0;
		Transfer current_ = null;

		Queue(String name)
		{
			name_ = name;
		}

		/** Active and total after entries left the queue; the total restarts once it is empty. */
		int[] counts()
		{
			int[] counts = { entries_.size(), total_ };
			if (counts[0] == 0)
				total_ = 0;
			return counts;
		}
	}

	/** A queued transfer as its thread runs it: begin, the work, then finish. */
	private abstract class Job implements WorkerTask
	{
		final Queue queue_;
		final String id_;
		final String entry_;
		Transfer transfer_;
		int active_;
		int total_;

		Job(Queue queue, String id, String entry)
		{
			queue_ = queue;
			id_ = id;
			entry_ = entry;
		}

		public void requestStop()
		{
			if (transfer_ != null)
				transfer_.stop();
		}

		/** Makes this the running transfer; false if it has left the queue meanwhile. */
		boolean begin()
		{
			synchronized (FileTransferManager.this)
			{
				if (!queue_.entries_.contains(entry_))
					return false;
				transfer_ = new Transfer(id_, entry_);
				queue_.current_ = transfer_;
				active_ = queue_.entries_.size();
				total_ = queue_.total_;
			}
			return true;
		}

		void finish(MediaInstance media, int event, Exception error)
		{
			int[] counts;
			synchronized (FileTransferManager.this)
			{
				queue_.current_ = null;
				if (destroyed_)
					return;
				queue_.entries_.removeElement(entry_);
				counts = queue_.counts();
			}
			saveStore();
			if (error != null)
				Logger.e(queue_.name_ + " of " + id_ + " failed", error);
			if (media != null)
				fire(queue_.listeners_, event, media, error, 0, counts[0], counts[1]);
		}
	}

	private class DownloadJob extends Job implements DownloadedFile.IDownloadStatusListener
	{
		private MediaInstance media_;

		DownloadJob(String id)
		{
			super(downloads_, id, id);
		}

		public void run()
		{
			if (!begin())
				return;
			media_ = findMedia(id_);
			Exception error = null;
			boolean completed = false;
			if (media_ == null)
			{
				finish(null, EVENT_ERROR, new FlipException("Unknown media " + id_));
				return;
			}
			media_.download_ = true;
			media_.dowloadActive_ = true;
			fire(downloads_.listeners_, EVENT_STARTED, media_, null, 0, active_, total_);
			try
			{
				String url = media_.hasRemoteUrl() ? media_.url_
						: (media_.isImage() ? FlipShareService.getImageUrl(media_, true) : FlipShareService.getVideoUrl(media_, true));
				String part = cachePath_ + id_ + PART_EXT;
				String validator = cachePath_ + id_ + VALIDATOR_EXT;
				if (!isAvailable())
					throw new IOException("Cannot write to " + cachePath_);
				int resumePos = fileProvider_.fileExists(part) ? fileProvider_.getLength(part) : 0;
				DownloadedFile file = new DownloadedFile(url, part, fileProvider_, this, media_, resumePos);
				if (resumePos > 0 && fileProvider_.fileExists(validator))
				{
					DataInputStream in = fileProvider_.openReadFile(validator);
					file.validator = in.readUTF();
					in.close();
				}
				WorkerTask task = downloadHelper_.createDownloadTask(file);
				if (transfer_.setTask(task))
					task.run();
				else
					file.setStatus(DownloadedFile.STATUS_CANCELLED);
				// Kept only for a partial file that a later run resumes.
				if (file.validator != null && file.getDownloadStatus() != DownloadedFile.STATUS_COMPLETED)
				{
					DataOutputStream out = fileProvider_.openWriteFile(validator);
					out.writeUTF(file.validator);
					out.close();
				}
				if (file.getDownloadStatus() == DownloadedFile.STATUS_COMPLETED)
				{
					String name = id_ + getExtension(url);
					deleteFile(cachePath_ + name);
					fileProvider_.renameFile(part, name);
					deleteFile(validator);
					synchronized (files_)
					{
						files_.put(id_, cachePath_ + name);
					}
					media_.localFile_ = true;
					media_.localUrl_ = cachePath_ + name;
					media_.downloadPercent_ = 100;
					completed = true;
				}
				else if (!transfer_.isStopped())
				{
					error = new IOException("Download of " + url + " failed");
				}
			}
			catch (IOException ex)
			{
				error = ex;
			}
			catch (FlipException ex)
			{
				error = ex;
			}
			media_.dowloadActive_ = false;
			if (!media_.download_)
			{
				deleteFile(cachePath_ + id_ + PART_EXT);
				deleteFile(cachePath_ + id_ + VALIDATOR_EXT);
			}
			finish(media_, completed ? EVENT_COMPLETED : (error != null ? EVENT_ERROR : EVENT_PAUSED), error);
		}

		/** The extension of the file named in the URL, or the default one of the media type. */
		private String getExtension(String url)
		{
			String path = url;
			int end = path.indexOf('?');
			if (end != -1)
				path = path.substring(0, end);
			path = path.substring(path.lastIndexOf('/') + 1);
			int dot = path.lastIndexOf('.');
			if (dot != -1 && path.length() - dot <= 5 && path.length() - dot > 1)
				return path.substring(dot);
			return media_.isImage() ? EXT_IMAGE : EXT_VIDEO;
		}

		public void onDownloadProgressChanged(DownloadedFile file, long current, int remaining)
		{
			long size = file.getFileSize();
			if (size <= 0)
				return;
			int percent = (int)Math.min(100, 100 * (file.GetResumePos() + current) / size);
			if (percent != media_.downloadPercent_)
			{
				media_.downloadPercent_ = percent;
				fire(downloads_.listeners_, EVENT_PROGRESS, media_, null, percent, active_, total_);
			}
		}

		public void onDownloadStatusChanged(DownloadedFile file, int previousStatus, int currentStatus)
		{
		}
	}

	private class UploadJob extends Job implements UploadTask.UploadProgressListener
	{
		private final int type_;

		UploadJob(String id, int type, String entry)
		{
			super(uploads_, id, entry);
			type_ = type;
		}

		public void run()
		{
			if (!begin())
				return;
			MediaInstance media = findMedia(id_);
			if (media == null)
			{
				finish(null, EVENT_ERROR, new FlipException("Unknown media " + id_));
				return;
			}
			fire(uploads_.listeners_, EVENT_STARTED, media, null, 0, active_, total_);
			String infoFile = cachePath_ + id_ + "_" + type_ + UPLOAD_EXT;
			Exception error = null;
			int event = EVENT_PAUSED;
			try
			{
				UploadInfo info = uploadHelper_.loadUploadInfo(infoFile);
				UploadTask task = (info == null)
						? uploadHelper_.createUploadTask(uploadHelper_, infoFile, media, this, type_)
						: uploadHelper_.createUploadTask(uploadHelper_, infoFile, media, info, this, type_);
				if (task == null)
					throw new FlipException("Unknown upload type " + type_);
				if (transfer_.setTask(task))
					task.run();
				if (transfer_.isStopped())
					event = EVENT_PAUSED;
				else if (task.getResult() != null)
					error = task.getResult();
				else if (task.isCompleted())
					event = EVENT_COMPLETED;
				else
					error = new FlipException("Upload of " + id_ + " did not complete");
			}
			catch (IOException ex)
			{
				error = ex;
			}
			catch (FlipException ex)
			{
				error = ex;
			}
			if (error != null)
				event = EVENT_ERROR;
			if (event == EVENT_COMPLETED)
			{
				try
				{
					uploadHelper_.deleteUploadInfo(infoFile);
				}
				catch (IOException ex)
				{
					// no state was saved for this upload
				}
				if (media.imported_ && mediaProvider_ != null)
					ViewPorts.getInstance().saveImported(mediaProvider_);
			}
			finish(media, event, error);
		}

		public void onUploadProgress(MediaInstance media, int percent)
		{
			fire(uploads_.listeners_, EVENT_PROGRESS, media, null, percent, active_, total_);
		}
	}
}
