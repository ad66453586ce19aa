/*
 * Uploads one media file in resumable chunks of up to CHUNK_SIZE bytes, each posted as a multipart
 * form by a subclass's postData. run first makes sure upload info exists by waiting on info_ until
 * a CreateMediaInstanceTask fills in the upload URL and headers. It then reads the file from the
 * saved offset info_.size, posts one chunk after another and saves the new offset after each
 * accepted chunk. Helper tasks report back through listeners that set the shared result_ field and
 * notify on info_, where run is blocked. Once the server returns a media id, the upload is
 * acknowledged and marked completed; any failure is left in result_.
 */
package com.prividex.common.flipshare;

import com.prividex.common.log.Logger;
import com.prividex.common.soap.GetMediaUploadInfoResult;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadParser;
import com.prividex.common.utils.UploadTask;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class FlipShareUploadTask extends UploadTask
{
  /**
   * Number of bytes read and posted per request (32 KiB); the read buffer in run has this size.
   */
  final int CHUNK_SIZE = 32768;

  //////////////////////////////////////////
  ///                                    ///
  ///   P R I V A T E                    /// 
  ///                                    ///
  //////////////////////////////////////////

  private static final String CONTENT_DISPOSITION_START = "Content-Disposition: form-data; name=\"";
  private static final String CONTENT_DISPOSITION_END = "\"";
  private static final String CONTENT_DISPOSITION_FILENAME = "\"; filename=\"";
  private static final String CONTENT_RANGE = "Content-Range: bytes=";
  private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding: binary";
  private static final String CONTENT_TYPE = "Content-Type: ";
  private static final String CONTENT_LENGTH = "Content-Length: ";
  private static final String EXT_IMAGE = ".jpg";
  private static final String EXT_VIDEO = ".3gp";
  private static final String FIELD_FILE = "file_upload";
  private static final String HYPHENS = "--";
  private static final String CRLF = "\r\n";
  private static final String MIME_TYPE = "video/x-ms-wmv";

  /**
   * Fetches upload info only when info_ has no upload URL yet; info that already carries a URL
   * skips straight on. A failure to create the task, or an interrupted wait, is left in result_,
   * which run checks next.
   */
  private void waitMediaUploadInfo()
  {
    if (info_.uploadUrl == null)
    {
      try
      {
        // The task is created while holding info_'s monitor. A listener calling back on another
        // thread must take the same monitor before it can notify, and wait releases it, so the
        // notify cannot come before the wait.
        synchronized (info_)
        {
          new CreateMediaInstanceTask(info_.authorizationToken, media_, info_.signature, new InfoListener(), info_);
          info_.wait();
        }
      }
      catch (InterruptedException ex1)
      {
        result_ = ex1;
      }
      catch (FlipException ex)
      {
        result_ = ex;
      }
    }
  }

  /**
   * Receives the outcome of the upload-info request. The task id is the UploadInfo being waited
   * on, so the listener stores into it and wakes run; result_ set to null marks success.
   */
  private class InfoListener implements FlipShareTask.ITaskListener
  {
    public void onFailure(Object taskId, FlipException exception) 
    {
      UploadInfo info = (UploadInfo)taskId;
      synchronized(info)
      {
        result_ = exception;
        info.notify();
      }
    }

    public void onSuccess(Object taskId, Object object) 
    {
      UploadInfo info = (UploadInfo)taskId;
      GetMediaUploadInfoResult result = (GetMediaUploadInfoResult)object;
      synchronized(info)
      {
        // Headers and URL are stored inside the lock before notify, so run sees them as soon as
        // its wait returns.
        info.headers = result.headerData_;
        info.uploadUrl = result.uploadUrl_;
        result_ = null;
        info.notify();
      }
    }
  }

  /**
   * Like InfoListener, but for the final acknowledgement, which carries no data; only result_
   * records the outcome.
   */
  private class AckListener implements FlipShareTask.ITaskListener
  {
    public void onFailure(Object taskId, FlipException exception) 
    {
      UploadInfo info = (UploadInfo)taskId;
      synchronized(info)
      {
        result_ = exception;
        info.notify();
      }
    }

    public void onSuccess(Object taskId, Object object) 
    {
      UploadInfo info = (UploadInfo)taskId;
      synchronized(info)
      {
        result_ = null;
        info.notify();
      }
    }
  }

  /**
   * Writes one multipart/form-data body: a part for each key=value pair of formData, then the file
   * part holding length bytes of data, then the closing boundary, followed by a Content-Range line
   * giving the chunk's place in the file. Only the first '=' splits a pair, so a value may itself
   * contain '='. A pair with no '=' aborts with IOException, by which point earlier parts are
   * already on the stream.
   */
  protected void writeData(DataOutputStream o, UploadInfo info, MediaInstance media, String formData, byte[] data, int length) throws IOException
  {
    // Parse and write all form data.
    Vector v = StringUtils.tokenize(formData, '&');
    for (int j = 0; j < v.size(); j++)
    {
      String entry = (String)(v.elementAt(j));
      int eq = entry.indexOf('=');
      if (eq == -1)
      {
        throw new IOException("Invalid key-value pair: " + entry);
      }

      String key = entry.substring(0, eq);
      String value = entry.substring(eq + 1);

      writeBytes(o, HYPHENS);
      writeBytes(o, getBoundary());
      writeBytes(o, CRLF);
      writeBytes(o, CONTENT_DISPOSITION_START);
      writeBytes(o, key);
      writeBytes(o, CONTENT_DISPOSITION_END);
      writeBytes(o, CRLF);
      writeBytes(o, CRLF);
      writeBytes(o, value);
      writeBytes(o, CRLF);
    }

    writeBytes(o, HYPHENS);
    writeBytes(o, getBoundary());
    writeBytes(o, CRLF);
    writeBytes(o, CONTENT_DISPOSITION_START);
    writeBytes(o, FIELD_FILE);
    writeBytes(o, CONTENT_DISPOSITION_FILENAME);
    writeBytes(o, media.mediaInstanceId_);
    // The file name is the media instance id plus .3gp for video or .jpg otherwise; the
    // Content-Type below is the same for both.
    if (media.isVideo())
    {
      writeBytes(o, EXT_VIDEO);
    }
    else
    {
      writeBytes(o, EXT_IMAGE);
    }
    writeBytes(o, CONTENT_DISPOSITION_END);
    writeBytes(o, CRLF);

    writeBytes(o, CONTENT_TYPE);
    writeBytes(o, MIME_TYPE);
    writeBytes(o, CRLF);

    writeBytes(o, CONTENT_LENGTH);
    writeBytes(o, "" + length);
    writeBytes(o, CRLF);

    writeBytes(o, CONTENT_TRANSFER_ENCODING);
    writeBytes(o, CRLF);
    writeBytes(o, CRLF);
    o.write(data, 0, length);
    writeBytes(o, CRLF);

    writeBytes(o, HYPHENS);
    writeBytes(o, getBoundary());
    writeBytes(o, HYPHENS);
    writeBytes(o, CRLF);

    writeBytes(o, CONTENT_RANGE);
    // The range is inclusive and starts after the bytes already uploaded: with info.size 65536 and
    // length 32768 it is 65536-98303.
    long rangeEnd = info.size + length - 1;
    String range = info.size + "-" + rangeEnd;
    writeBytes(o, range);
    writeBytes(o, CRLF);
  }

  /**
   * String.getBytes() encodes with the platform default charset, so how non-ASCII keys, values or
   * ids are sent depends on that setting.
   */
  private void writeBytes(DataOutputStream o, String s) throws IOException
  {
    o.write(s.getBytes());
  }

  //////////////////////////////////////////
  ///                                    ///
  ///   P R O T E C T E D                /// 
  ///                                    ///
  //////////////////////////////////////////

  protected abstract InputStream postData(UploadInfo info, String headers, MediaInstance media, byte[] data, int length) throws IOException;

  //////////////////////////////////////////
  ///                                    ///
  ///   P U B L I C                      /// 
  ///                                    ///
  //////////////////////////////////////////

  //public constructor
  public FlipShareUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, UploadInfo info, Object context, UploadProgressListener listener) 
  {
    super(uploadHelper, uploadInfoFile, media, info, context, listener);
  }

  //public constructor
  public FlipShareUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media, Object context, UploadProgressListener listener) 
  {
    super(uploadHelper, uploadInfoFile, media, context, listener);
    // A new upload gets its token and signature from the subclass here; the constructor that takes
    // an UploadInfo leaves those fields as given.
    info_.authorizationToken = getAuthorizationToken(media);
    info_.signature = getSignature(media);
  }

  /**
   * Subclass hooks. Token and signature are read once at construction, the file checksum once per
   * run, and getChecksum once per chunk over the first length bytes of the buffer.
   */
  public abstract String getAuthorizationToken(MediaInstance media);
  public abstract String getSignature(MediaInstance media);
  public abstract String getChecksum(byte[] data, int length);
  public abstract String getFileChecksum(MediaInstance media);

  /**
   * Runs the whole upload on the calling thread and blocks on info_ while helper tasks work. The
   * outcome is left in result_ (null on success) and completed_.
   */
  public void run()
  {
    waitMediaUploadInfo();

    // A failure while getting upload info stops the run here, before the file is opened.
    if (result_ != null)
    {
      return;
    }

    String mediaId = null;
    completed_ = false;

    try
    {
      InputStream inputStream = openReadFile(media_);
      long fileSize = getFileSize(media_);
      String fileChecksum = getFileChecksum(media_);

      Logger.i("file size = " + fileSize);

      // The bytes counted in info_.size were accepted earlier, so they are skipped and reading
      // resumes after them.
      skipFully(inputStream, info_.size);
      byte b[] = new byte[CHUNK_SIZE];

      // Resume upload, where applicable.
      int r;
      while (run_)
      {
        long bytesRemaining = fileSize - info_.size;
        // Example: fileSize 100000 and info_.size 65536 leave 34464 bytes, so 32768 are read. The
        // next pass reads 1696, and the one after that asks for 0 bytes.
        int chunkBytesToRead = (int)Math.min(bytesRemaining, (long)CHUNK_SIZE);

        // Read up to one chunk of data from file
        try
        {
          r = inputStream.read(b, 0, chunkBytesToRead);
        }
        catch (EOFException e1)
        {
          r = 0; // treat end of file as if no bytes read
        }

        // A zero-length read returns 0, so a finished file ends the loop through the r == 0
        // branch. A result of -1 means the stream ended before fileSize bytes were read.
        if (r == -1)
        {
          throw new IOException("Cannot read from file!");
        }
        else if (r == 0)
        {
          // Nothing left to send
          run_ = false;
          // continue also skips the progress step, so a zero fileSize never reaches the division
          // below.
          continue;
        }

        String headers = "";

        headers += "title=title";
        headers += "&description=mydescription";
        headers += "&author=someauthor";
        headers += "&checksum=" + fileChecksum;
        headers += "&chunk_checksum=" + getChecksum(b, r);
        headers += "&device_id=web";
        headers += "&resume_upload=1";
        // info_.headers must itself be '&'-separated key=value text for the combined string to
        // split cleanly into pairs.
        headers += "&" + info_.headers;
        // A boundary is generated for each chunk before postData, so getBoundary returns this
        // chunk's boundary while the body is written.
        generateBoundary(headers, b, r);

        InputStream is = postData(info_, headers, media_, b, r);
        UploadParser p = new UploadParser();
        boolean parsed;
        try
        {
          // A chunk counts only if the reply parses and also reports success; the reply stream is
          // closed either way.
          parsed = p.parse(is) && p.success_;
        }
        finally
        {
          if (is != null)
          {
            is.close();
          }
        }
        if (parsed)
        {
          mediaId = p.mediaId_;
          media_.url_ = p.url_;
        }
        else
        {
          throw new IOException("Invalid server result!");
        }

        // A media id means the server has the whole file: the offset jumps to fileSize and is
        // saved, and the loop stops.
        if (mediaId != null)
        {
          info_.size = fileSize;
          uploadHelper_.saveUploadInfo(uploadInfoFile_, info_);
          run_ = false;
        }
        else
        {
          // When no server-side file name is stored yet, the reply to this chunk must supply one;
          // later chunks keep that name.
          if (info_.relativeFileName == null || info_.relativeFileName.length() == 0)
          {
            if (p.localFile_ == null)
            {
              throw new IOException("Invalid server result!");
            }
            info_.relativeFileName = p.localFile_;
          }

          // Saved uploaded byte count to resume from
          info_.size += r;
          uploadHelper_.saveUploadInfo(uploadInfoFile_, info_);
        }

        // Update caller on percent done
        if (listener_ != null)
        {
          // Whole percent of bytes accepted, computed in long: 65536 of 131072 gives 50.
          long percent = (info_.size * (long)100) / fileSize;
          listener_.onUploadProgress(media_, (int)percent);
        }
      }

      if (mediaId != null)
      {
        media_.uploadToken_ = info_.authorizationToken;
        // completed_ is set before the acknowledgement, so a failed acknowledgement shows up only
        // in result_.
        completed_ = true;

        // Same handshake as waitMediaUploadInfo: the task is created under info_'s lock, and
        // AckListener notifies when it finishes.
        synchronized(info_)
        {
          new AckMediaUploadTask(info_.authorizationToken, info_.signature, mediaId, new AckListener(), info_);
          info_.wait();
        }
      }
      else
      {
        // Stopped through run_, or the file ended without a media id: not completed.
        Logger.e("mediaId is null");
      }
    }
    catch (IOException ex)
    {
      Logger.e("IOException while uploading", ex);
      // Each of the three failure kinds ends up in result_; completed_ keeps whatever value it
      // held when the failure came.
      result_ = ex;
    }
    catch (FlipException ex)
    {
      Logger.e("FlipException while uploading", ex);
      result_ = ex;
    }
    catch (InterruptedException ex)
    {
      Logger.e("Interrupted excpetion uploading", ex);
      result_ = ex;
    }
  }
}
