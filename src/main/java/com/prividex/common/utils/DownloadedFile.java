package com.prividex.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** This class represents a file to be downloaded and its state.
* Cannot be extend externally (since it is publicly returned in callbacks (it is returned
* back to the downloader so it can identify the file being downloaded)
*/
public final class DownloadedFile
{
  /** Downloader is waiting */
  public static final int STATUS_WAITING = 0;

  /** Downloader is in progress. */
  public static final int STATUS_DOWNLOADING = 1;

  /** Downloader has been paused */
  public static final int STATUS_PAUSED = 2;

  /** Download is completed (not necessarily saved yet) */
  public static final int STATUS_COMPLETED = 3;

  /** Download has been canceled */
  public static final int STATUS_CANCELLED = 4;

  /** Has failed because of an invalid (empty) URL */
  public static final int STATUS_BADURL = 5;

  /** Has failed for any other reason */
  public static final int STATUS_FAILED = 6;

   
  /** Initial status. */
  public static final int STATUS_INVALID = 255;
   
  /** Current download status. Default to invalid. */
  private int downloadStatus = STATUS_INVALID;

  /** The path pointer to where to save the downloaded file */
  private String filePath = null;

  /** The URL to download from */
  private String sourceUrl = null;

  /** The size of the file. Required to compute % completion */
  private long fileSize = -1;

  /** Represents the time left (in seconds) until download is complete.
      -1 is default which means 'infinity' (never). */
  private int remainingTime = -1;

  /** The number of bytes currently downloaded. */
  private long downloadedBytes = 0;

  /** File provider for disk-access */
  private IFileAccessProvider fileProvider = null;
  
  /** File download memory-mode stream */
  private ByteArrayOutputStream memoryStream = null;
  
  /** Disk writing stream */
  private DataOutputStream outputStream = null;

  /** List of listeners. */
  private Vector downloadEventListeners = new Vector();

  /** Callback interface for download progress and status changes.
    */
  public interface IDownloadStatusListener 
  {
     /** Interface function to be notified when download status (progress) changes. 
      * @param dfile The definition object of the file being downloaded.
      * @param current The current number of downloaded bytes.
      * @param remaining Remaining download time
      * @exception Exception is not flagged 'throwable'. It will and should propagate up to the 'sender' so the
      * underlying link needs to know about (comprehend) the exceptions thrown by this method
      */
     void onDownloadProgressChanged(DownloadedFile dfile, long current, int remaining);

     /** Interface function to be notified when download status changes. 
      * @param dfile The definition object of the file being downloaded.
      * @param previousStatus The status the downloaded already had.
      * @param currentStatus The status into which its moved.
      * @exception Exception is not flagged 'throwable'. It will and should propagate up to the 'sender' so the
      * underlying link needs to know about (comprehend) the exceptions thrown by this method
      */
     void onDownloadStatusChanged(DownloadedFile dfile, int previousStatus, int currentStatus);
  }

  /**
   * Byte offset at which a resumed download continues; the six-argument constructor uses it to
   * choose between appending and creating the file.
   */
  private int startOffset = 0;
  public void SetResumePos(int pos) { startOffset = pos; }
  public int GetResumePos() { return startOffset; }
  public Object userData;

  /** The ETag (or other validator) of the source whose bytes this file holds, for resuming. */
  public String validator;

  /** Empties a resumed file, for the whole source to be written again from its first byte. */
  public void restart() throws IOException
  {
    outputStream.close();
    outputStream = fileProvider.openWriteFile(filePath);
    startOffset = 0;
  }


  /**
   * Unlike the five-argument form, an IOException from opening the file propagates and no memory
   * fallback is made.
   */
  public DownloadedFile(String oSourceUrl, String oFilePath, IFileAccessProvider fp, IDownloadStatusListener onListener, Object ud, int resumePos) throws IOException
  {
    if ( fp == null ) throw new IllegalArgumentException("Invalid file provider");
    if ( oFilePath == null || oFilePath.length() == 0 ) throw new IllegalArgumentException("Invalid file path");
    if ( oSourceUrl == null || oSourceUrl.length() == 0 ) throw new IllegalArgumentException("Invalid sourceUrl");

    filePath = oFilePath;
    sourceUrl = oSourceUrl;
    userData = ud;
    fileProvider = fp;
    startOffset = resumePos;

    if (onListener != null) {
      downloadEventListeners.addElement(onListener);
    }

    // A positive resumePos appends to the existing file; zero or negative truncates it by opening
    // a new file.
    if(resumePos > 0){
      // append file
      outputStream = fp.append(oFilePath);
    }
    else {
      // create new file
      outputStream = fp.openWriteFile(oFilePath);
    }

    // Listeners registered above receive a transition from STATUS_INVALID to STATUS_WAITING.
    setStatus(STATUS_WAITING);
  }

     
  /**
   * Regular file download constructor
   * @param oSourceUrl
   * @param oFilePath
   * @param fp
   * @param onListener
   * @param ud
   */
  public DownloadedFile(String oSourceUrl, String oFilePath, IFileAccessProvider fp, IDownloadStatusListener onListener, Object ud)
  {
    if ( fp == null ) throw new IllegalArgumentException("Invalid file provider");
    if ( oFilePath == null || oFilePath.length() == 0 ) throw new IllegalArgumentException("Invalid file path");
    if ( oSourceUrl == null || oSourceUrl.length() == 0) throw new IllegalArgumentException("Invalid sourceUrl");

    filePath = oFilePath;
    sourceUrl = oSourceUrl;
    userData = ud;
    fileProvider = fp;

    if (onListener != null)
    {
        downloadEventListeners.addElement(onListener);
    }

    // If the file cannot be opened, data is kept in memory instead, and getData then returns it.
    try
    {
      this.outputStream = fp.openWriteFile(oFilePath);
    }
    catch (IOException ex)
    {
      // We can't save to file but can still download to memory
      this.outputStream = null;    
      memoryStream = new ByteArrayOutputStream();
    }

    setStatus(STATUS_WAITING);
  }

  /**
   * Constructor to save download data to memory
   * @param oSourceUrl
   * @param onListener
   * @param ud
   */
  public DownloadedFile(String oSourceUrl, IDownloadStatusListener onListener, Object ud)
  {
    // In memory mode filePath and fileProvider stay null, so getFilePath returns null.
    if ( oSourceUrl == null || oSourceUrl.length() == 0) throw new IllegalArgumentException("Invalid sourceUrl");

    userData = ud;
    sourceUrl = oSourceUrl;
 
    if ( onListener != null)
    {
      downloadEventListeners.addElement(onListener);
    }
    
    this.memoryStream = new ByteArrayOutputStream();
    setStatus(STATUS_WAITING);
  }

  public String getFilePath()
  {
    return filePath;
  }
   
  public ByteArrayOutputStream getData()
  {
    return memoryStream;
  }

  public String getSourceUrl()
  {
    return sourceUrl;
  }

  public long getFileSize()
  {
    return fileSize;
  }

  public int getRemainingTime()
  {
    return remainingTime;
  }
   
  public long getDownloadedBytes()
  {
    return downloadedBytes;
  }
   
  public int getDownloadStatus()
  {
    return downloadStatus;
  }

  /** Sets the size of the file, once known.
   * @param newSize
   */
  public void setFileSize(long newSize)
  {
    fileSize = newSize;
  }

  /** Writes downloaded bytes and updates the current bytes downloaded.
   * @param bytes The downloaded data.
   * @param length The number of bytes to write.
   */
  public void write(byte[] bytes, int length) throws IOException
  {
    // With no file stream, data goes to memoryStream; a write error on disk reaches the caller
    // and the bytes are not counted.
    if ( outputStream != null )
    {
      // Saving to disk
      outputStream.write(bytes, 0, length);
    }
    else
    {
      // Saving to memory
      memoryStream.write(bytes, 0, length);
    }

    // Careful with side effects
    downloadedBytes = downloadedBytes + length;

    // Notify listeners of progress update
    updateProgress(downloadedBytes, 0);
  }

  /**
   * Every write resets the remaining time to 0, overwriting the -1 default.
   */
  private  void updateProgress(long bytesDown, int timeRemaining)
  {
    remainingTime = timeRemaining;
    downloadedBytes = bytesDown;
    NotifyDownloadProgressChanged(downloadedBytes, remainingTime);
  }

  /** Updates the downloader status.
   * @param newStatus The new status
   */
  public void setStatus(int newStatus)
  {
    // Listeners are always notified, even when newStatus equals the current status.
    int oldStatus = downloadStatus;
    downloadStatus = newStatus;

    // Final states: close the stream, notify and drop all listeners
    if ( newStatus == STATUS_CANCELLED ||
         newStatus == STATUS_COMPLETED ||
         newStatus == STATUS_BADURL ||
         newStatus == STATUS_FAILED )
    {
       // Final states flush and close the file, notify once, then drop all listeners, so later
       // events reach nobody. Calling a final state twice closes the stream again.
       synchronized(downloadEventListeners)
       {
         // When the download is complete, flush and close the file stream
         if (outputStream != null)
         {
           try
           {
              outputStream.flush();
              outputStream.close();
           }
           catch(IOException e)
           {
			   e.printStackTrace();
           }
         }

         // Notification must come before removeAllElements so listeners see the final transition.
         NotifyDownloadStatusChanged(oldStatus, newStatus);
         downloadEventListeners.removeAllElements();
       }
    }
    else
    {
       NotifyDownloadStatusChanged(oldStatus, newStatus);
    }
  }

  /** Adds an item to the internal listenetrs array
   * @param listener The item to add
   */
  public void AddListener(IDownloadStatusListener listener)
  {
    synchronized(downloadEventListeners)
    {
       downloadEventListeners.addElement(listener);
    }
  }

  /** Removes an item from the listeners.
   * @param listener The item to remove
   */
  public void RemoveListener(IDownloadStatusListener listener)
  {
    synchronized (downloadEventListeners)
    {
       downloadEventListeners.removeElement(listener);
    }
  }

  private void NotifyDownloadStatusChanged(int previousStatus, int currentStatus)
  {
    synchronized(downloadEventListeners)
    {
      // Listeners run while the lock is held; an exception from a listener stops the loop and
      // propagates to the caller.
      for (int i = 0; i < downloadEventListeners.size(); i++)
      {
        IDownloadStatusListener listener = (IDownloadStatusListener)downloadEventListeners.elementAt(i);
        listener.onDownloadStatusChanged(this, previousStatus, currentStatus);
      }
    }
  }

  private void NotifyDownloadProgressChanged(long current, int timeLeft)
  {
    synchronized(downloadEventListeners)
    {
      for (int i = 0; i < downloadEventListeners.size(); i++)
      {
        IDownloadStatusListener listener = (IDownloadStatusListener)downloadEventListeners.elementAt(i);
        listener.onDownloadProgressChanged(this, current, timeLeft);
      }
    }
  }
}
