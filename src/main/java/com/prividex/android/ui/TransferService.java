/*
 * Background Service that creates the shared FileTransferManager, starts its transfers and turns
 * transfer events into status-bar notifications and toasts. The instance is published as a static
 * singleton through Instance(), which the listeners and ToastHandler use to reach resources, so
 * they work only while the service exists. Each media id maps to one notification id in
 * mediaIdMap_. addNotification creates the mapping, while completeNotification and
 * cancelNotification use it and then drop it. Toasts are posted to a Handler created with the
 * service, so they run on that thread.
 */
package com.prividex.android.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.android.utils.AndroidUploadHelper;
import com.prividex.android.utils.FileAccessProvider;
import com.prividex.android.utils.MediaDownloadHelper;
import com.prividex.android.utils.MediaTracker;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.utils.ITransferListener;

import java.text.MessageFormat;
import java.util.HashMap;

public class TransferService extends Service
{
	private static final String CACHE_PATH = "/sdcard/FlipShare/content/";
	/**
	 * Set in onCreate and cleared in onDestroy; Instance() returns null outside that span.
	 */
	private static TransferService singleton_;
	NotificationManager notificationMgr_ = null;
	/**
	 * Maps mediaInstanceId_ to the notification id so later updates replace the same notification.
	 */
	HashMap<String, Integer> mediaIdMap_ = new HashMap<String, Integer>();
	private Handler toastHandler_ = new Handler();
	/**
	 * Separate listeners per direction; the flag only picks the notification icon.
	 */
	LocalTransferListener downloadListener_ = new LocalTransferListener(true);
	LocalTransferListener uploadListener_ = new LocalTransferListener(false);

	class ToastHandler 
	{
		String msg_;
		
		ToastHandler(final String msg)
		{
			msg_ = msg;
		}
		
		/**
		 * Resolves the string through the singleton, so it needs the service to be running.
		 */
		ToastHandler(final int id)
		{
			msg_ = TransferService.Instance().getString(id);
		}
		
		void queue()
		{
			// Posting lets transfer callbacks on other threads show toasts on the handler's
			// thread.
			toastHandler_.post(new Runnable() {
				public void run() {
					Toast.makeText(TransferService.Instance(), msg_,
							Toast.LENGTH_LONG).show();
				}
			});;
		}
	};

	class LocalTransferListener implements ITransferListener {
		LocalTransferListener(boolean download) {
			this.download_ = download;
		}

		private boolean download_ = false;

		@Override
		public void onStarted(MediaInstance media, int complete, int total) {
			Logger.i("Transfer started: " + media.mediaInstanceId_);
			// Only the start of a transfer posts a notification here.
			addNotification(media, download_);
		}

		@Override
		public void onProgress(MediaInstance media, int complete,
				int progressUnit, int total) {
		}

		@Override
		public void onCompleted(MediaInstance media, int complete, int total) {
			Logger.i("Transfer completed: " + media.mediaInstanceId_);
		}

		@Override
		public void onError(MediaInstance media, Exception error, int complete,
				int total) {
			Logger.i("Transfer error: " + media.mediaInstanceId_, error);
			Logger.i("STOPPING DOWNLOAD");
			// Stops the transfer for this media, removes its notification and shows a toast naming
			// the title.
			FileTransferManager.Instance().StopUpload(media.mediaInstanceId_);
			TransferService.Instance().cancelNotification(media);
			int errStrId = R.string.share_error_general;
			// Only the exact message "Error_LimitExceeded_MediaCount" selects the too-many text;
			// any other error, including a null message, uses the general text.
			if ("Error_LimitExceeded_MediaCount".equals(error.getMessage()))
			errStrId = R.string.share_error_too_many;
			String errStr = TransferService.Instance().getResources().getString(errStrId);
			String messageText = MessageFormat.format(errStr, media.title_);
			ToastHandler handler = new ToastHandler(messageText);
			handler.queue();
		}

		@Override
		public void onPaused(MediaInstance media, int complete, int total) {
			Logger.i("Transfer paused: " + media.mediaInstanceId_);
		}
	}

	@Override
	public void onCreate()
	{		
		// The singleton is published first so callbacks can reach it; listeners are added after
		// transfers start.
		TransferService.singleton_ = this;
		FileAccessProvider fileAccessProvider = new FileAccessProvider();
		FileTransferManager.CreateTransferManager(MediaDownloadHelper.getInstance(),
				new AndroidUploadHelper(getApplicationContext(), fileAccessProvider), 
				fileAccessProvider, new ImportedMediaProvider(getApplicationContext()), CACHE_PATH, true);
		
		notificationMgr_ = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
  		FileTransferManager.Instance().RefreshFileStore();
   		FileTransferManager.Instance().UpdateAllMediaInfo();
  		FileTransferManager.Instance().StartTransfers();
		FileTransferManager.Instance().AddDownloadListener(downloadListener_);
		FileTransferManager.Instance().AddUploadListener(uploadListener_);

		Logger.i("TransferService started");
	}

	@Override
	public void onDestroy()
	{
		// Listeners are removed before the manager is destroyed, and the singleton is cleared
		// last.
		FileTransferManager.Instance().RemoveDownloadListener(downloadListener_);
		FileTransferManager.Instance().RemoveUploadListener(uploadListener_);
		Logger.i("TransferService stopped");
		FileTransferManager.DestroyTransferManager();
		TransferService.singleton_ = null;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is not supported; the service is used only as a started service.
		return null;
	}
	
	public static TransferService Instance()
	{
		return singleton_;
	}
	
	public void startTransferTask(MediaTracker mediaTracker)
	{
		mediaTracker.startTransfer();
	}
	
	public void showToast(final String msg)
	{
		ToastHandler handler = new ToastHandler(msg);
		handler.queue();
	}
	
	public void showToast(final int id)
	{
		ToastHandler handler = new ToastHandler(id);
		handler.queue();
	}
	
	public void addNotification(final MediaInstance media, final boolean download)
	{
		// With notifications disabled no id is mapped, so later complete or cancel calls do
		// nothing for that media.
		if (FlipSettings.GetInstance().areNotificationsEnabled())
		{
			int icon = download ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_upload;
			String tickerText = media.title_;
			
			int id = getNotificationId(media);
			Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
			
			Intent intent = new Intent(this, Main.class);
			intent.putExtra("notification.media", media.mediaInstanceId_);
			intent.putExtra("notification.id", id);
    			
			// The notification id doubles as the request code, giving each media its own
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, 0);
			CharSequence contentText = "FlipShare Transfer";
			notification.setLatestEventInfo(getApplication(), contentText, tickerText, pendingIntent);
			notificationMgr_.notify(id, notification);
		}
	}
	
	public boolean hasNotification(final MediaInstance media)
	{
		Integer id = mediaIdMap_.get(media.mediaInstanceId_);
		return (id != null);
	}
	
	/**
	 * The first call takes a new id from settings and stores it; later calls for the same media
	 * return the stored id.
	 */
	private int getNotificationId(MediaInstance media)
	{
		Integer id = mediaIdMap_.get(media.mediaInstanceId_);
		if (id == null)
		{
			id = new Integer(FlipSettings.GetInstance().getNotificationId());
			mediaIdMap_.put(media.mediaInstanceId_, id);
		} 
		return id;
	}
	
	private void clearNotificationId(MediaInstance media)
	{
		mediaIdMap_.remove(media.mediaInstanceId_);
	}
	
	public void completeNotification(final MediaInstance media, final boolean download, final boolean success)
	{
		if (hasNotification(media))
		{
			int icon = download ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_upload_done;
			String tickerText = media.title_;
			
			// Reusing the id replaces the in-progress notification; the mapping is then dropped,
			// so a second completion does nothing.
			int id =  getNotificationId(media); 
			Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
			Logger.i("updating intent " + id);
			Intent intent = new Intent(this, Main.class);
			intent.putExtra("notification.media", media.mediaInstanceId_);
			intent.putExtra("notification.id", id);
			intent.putExtra("notification.complete", 1); 
			
			// FLAG_UPDATE_CURRENT makes the existing PendingIntent with this request code take the
			// new extras, including the completion marker.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			CharSequence contentText = "FlipShare Transfer";
			notification.setLatestEventInfo(getApplication(), contentText, tickerText, pendingIntent);
			
			notificationMgr_.notify(id, notification);
			clearNotificationId(media);
		}
	}
	
	public void cancelNotification(final MediaInstance media)
	{
		if (hasNotification(media))
		{
			int id = getNotificationId(media);
			notificationMgr_.cancel(id);
			clearNotificationId(media);
		}
	}
}
