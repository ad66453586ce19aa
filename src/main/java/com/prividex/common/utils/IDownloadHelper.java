/*
 * Creates a worker task for, or starts, a DownloadedFile's download.
 */
package com.prividex.common.utils;

public interface IDownloadHelper
{
  WorkerTask createDownloadTask(DownloadedFile file); 
  void startDownload(DownloadedFile file);
}
