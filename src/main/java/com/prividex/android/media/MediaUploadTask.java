/*
 * Uploads a local media item in resumable chunks of up to 32 KiB, each posted as a
 * multipart/form-data request. run() compares the local file size with the byte count saved in
 * info_, asks FlipShareService for an upload, skips the bytes already sent and loops: read a
 * chunk, post it through postData and writeData, parse the reply with MediaUploadParser, then
 * persist the advanced offset through the upload helper. When a reply carries a media id, the loop
 * stops, the upload is acknowledged and an asset is created. run calls generateBoundary before
 * each post, and postData and writeData take the multipart delimiter from getBoundary.
 */
package com.prividex.android.media;

import android.content.Context;
import android.net.Uri;

import com.prividex.android.settings.AccountInfo;
import com.prividex.android.utils.AndroidMediaSignature;
import com.prividex.android.utils.MediaFileUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.rest.FlipShareService;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.IUploadHelper;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.UploadInfo;
import com.prividex.common.utils.UploadTask;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

public class MediaUploadTask extends UploadTask {

    private static final String FIELD_FILE = "file_upload";

    private static final String CRLF = "\r\n";

    private static final String HYPHENS = "--";

    private static final String CONTENT_DISPOSITION_START = "Content-Disposition: form-data; name=\"";

    private static final String CONTENT_DISPOSITION_FILENAME = "\"; filename=\"";

    private static final String CONTENT_DISPOSITION_END = "\"";

    private static final String CONTENT_TYPE = "Content-Type: ";

    private static final String CONTENT_LENGTH = "Content-Length: ";

    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding: binary";

    /**
     * Written as plain text after the closing multipart delimiter, repeating the range also sent
     * as a request header.
     */
    private static final String CONTENT_RANGE = "Content-Range: bytes=";

    private static final String EXT_IMAGE = ".jpg";

    private static final String EXT_VIDEO = ".3gp";

    /**
     * Sent as the content type of every file part, whether the filename gets the video or the
     * image extension.
     */
    private static final String MIME_TYPE = "video/x-ms-wmv";

    /**
     * Instance constant of 32768 bytes; it sizes the read buffer and caps the bytes posted per
     * request.
     */
    final int CHUNK_SIZE = 1024 * 32;

    /**
     * Uses the given UploadInfo as is; unlike the other constructor, it does not fill in the token
     * or signature.
     */
    public MediaUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media,
        UploadInfo info, Object context, UploadProgressListener listener) {
        super(uploadHelper, uploadInfoFile, media, info, context, listener);
    }

    public MediaUploadTask(IUploadHelper uploadHelper, String uploadInfoFile, MediaInstance media,
        Object context, UploadProgressListener listener) {
        super(uploadHelper, uploadInfoFile, media, context, listener);

        // Both values are null when there is no primary account.
        info_.authorizationToken = getAuthorizationToken();

        info_.signature = getSignature(media);
    }

    @Override
    public void run() {

        InputStream stream = null;

        try {
            long fileSize = getFileSize(media_);

            // Check if file upload is already completed
            if (fileSize == info_.size) {
                result_ = null;
                completed_ = true;
                return;
            }

            Upload upload = FlipShareService.createUpload(media_, info_.signature);

            // Returns with completed_ left unchanged and no error stored in result_.
            if (null == upload) {
                return;
            }

            info_.uploadUrl = upload.getUploadURL();

            stream = openReadFile(media_);

            // Reads the whole file through a second stream; the same checksum is sent with every
            // chunk, and a null result becomes the text "null" through string concatenation.
            String checksum = getFileChecksum(media_);

            Logger.i("file size = " + fileSize);
            String mediaId = null;
            // resume after the part that has already been uploaded
            skipFully(stream, info_.size);
            byte[] buffer = new byte[CHUNK_SIZE];
            boolean repeat = false;
            // Example: fileSize 100000 and a saved size of 65536 leave 34464 bytes, so the first
            // read asks for 32768.
            long uploadSizeLeft = fileSize - info_.size;
            long byteRead = Math.min(uploadSizeLeft, CHUNK_SIZE);
            try {
                // The requested count stays fixed for every later read; at the end of the file a
                // read returns fewer bytes, then -1.
                int currentCount = (int) byteRead;
                int totalRead = 0;

                int readCount = stream.read(buffer, 0, currentCount);
                totalRead += readCount;
                MediaUploadParser parser = new MediaUploadParser();
                Logger.d("First Readcount=" + readCount);

                do {
                    if (readCount > 0) {

                        // writeData splits these fields on '&' and each field on its first '=', so
                        // no value may contain '&'.
                        String args = "title=title";
                        args += "&description=mydescription";
                        args += "&author=someauthor";
                        args += "&checksum=" + checksum;
                        // Covers only the readCount bytes actually read, not the whole buffer.
                        args += "&chunk_checksum=" + getChecksum(buffer, readCount);
                        args += "&device_id=web";
                        args += "&resume_upload=1";
                        if (upload.isEncrypted())
                            args += "&enable_encryption=1";
                        args += "&token=" + upload.getToken();

                        this.generateBoundary(args, buffer, readCount);

                        InputStream result1 = null;

                        try {
                            // Turns OutOfMemoryError into an IOException so the catch below stores
                            // it in result_ instead of letting it escape run.
                            result1 = postData(info_, args, media_, buffer, readCount);
                        } catch (OutOfMemoryError memErr) {
                            Logger.e("MediaUploadTask:OutOfMemoryError");
                            throw new IOException("MediaUploadTask:OutOfMemoryError");
                        }

                        parser.parse(result1);
                        result1.close();

                        // A non-empty media id means the server holds the whole file; it ends the
                        // loop.
                        if (null != parser.mediaId_ && parser.mediaId_.length() > 0) {
                            repeat = true;
                            mediaId = parser.mediaId_;
                        }

                        // update url_ if server side has a different value
                        if (null != parser.url_ && parser.url_.length() > 0) {
                            media_.url_ = parser.url_;
                        }

                        if (repeat) {
                            // Saving the full size makes a later run stop at the early size check.
                            info_.size = fileSize;
                            uploadHelper_.saveUploadInfo(uploadInfoFile_, info_);
                        } else {
                            // process parser result
                            if (null == info_.relativeFileName
                                || info_.relativeFileName.length() == 0) {
                                if (null == parser.localFile_) {
                                    throw new IOException("Invalid server result!");
                                } else {
                                    info_.relativeFileName = parser.localFile_;
                                }
                            }
                            // The offset is advanced and saved only after the server accepted the
                            // chunk, so an interrupted run resumes at the first unacknowledged
                            // byte and the next Content-Range starts right after this chunk.
                            info_.size += readCount;
                            this.uploadHelper_.saveUploadInfo(uploadInfoFile_, info_);
                            if (listener_ != null) {
                                // update progress information
                                long progressL = 100 * info_.size / fileSize;
                                int progress = (int) progressL;
                                this.listener_.onUploadProgress(media_, progress);
                            }

                            // A return of -1 or 0 takes the else branch and ends the loop.
                            readCount = stream.read(buffer, 0, currentCount);
                            totalRead += readCount;

                            Logger.d("Readcount=" + readCount);
                            Logger.d("Upload size left =" + (fileSize - totalRead));
                        }
                    } else {
                        // Ending here without a media id leaves completed_ false.
                        repeat = true;
                    }
                } while (!repeat);

                // After upload of the image is complete acknowledge Backend by posting uploadId
                if (mediaId != null && mediaId.length() > 0) {
                    // Runs only after the server reported a media id; the asset id is stored on
                    // the media only when createAsset returns one.
                    FlipShareService.ackMediaUpload(mediaId, upload.getUploadId());

                    media_.setUploadId(upload.getUploadId());

                    Asset asset = FlipShareService.createAsset(upload.getSignature(), null, null);
                    if (asset != null) {
                        media_.setAssetId(asset.getId());
                    }
                }

                completed_ = mediaId != null && mediaId.length() > 0;
            } catch (EOFException ex) {
                // An EOFException from any step in this block marks the task completed without
                // recording an error.
                completed_ = true;
            } catch (IOException ex) {
                Logger.e("Exception while uploading", ex);
                result_ = ex;
            } catch (Exception ex) {
                Logger.e("Exception while uploading", ex);
                result_ = ex;
            } finally {
                // Clearing the reference stops the outer finally from closing the stream a second
                // time.
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }
        } catch (Exception ex) {
            // Catches failures from before the inner block (size, createUpload, checksum,
            // skipping) and from the close in the inner finally.
            Logger.e("Exception while uploading", ex);
            result_ = ex;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.e("Exception while uploading", ex);
                }
            }
        }

    }

    /** Calculates md5 checksum of the whole file. */
    public String getFileChecksum(MediaInstance media) {
        // Opens its own stream so the upload stream's position is untouched; any read or digest
        // failure yields null.
        InputStream file = openReadFile(media);
        try {
            return MiscUtils.md5(file);
        } catch (NoSuchAlgorithmException ex) {
            Logger.e("MD5 is not supported.", ex);
            return null;
        } catch (IOException ex) {
            Logger.e("Cannot read file \"" + media.localUrl_ + "\" for MAC calculation.", ex);
            return null;
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ex) {
                Logger.e("Cannot Close file \"" + media.localUrl_ + "\" for MAC calculation.", ex);
            }
        }
    }

    /**
     * Returns null only when MD5 is unavailable.
     */
    public String getChecksum(byte[] buffer, int length) {
        String checksum = null;
        try {
            checksum = MiscUtils.md5(buffer, length);
        } catch (NoSuchAlgorithmException ex) {
            Logger.e("MD5 is not supported.", ex);
            checksum = null;
        }
        return checksum;
    }

    /** Returns the authorization token of the primary account. */
    public String getAuthorizationToken() {
        String token = null;
        AccountInfo primaryAccount = MiscUtils.getPrimaryAccount();
        if (null != primaryAccount) {
            token = primaryAccount.getAuthorizationToken();
        }
        return token;
    }

    /** Calculates signature using email address of primary account. */
    public String getSignature(MediaInstance media) {
        String signature = null;

        AccountInfo primaryAccount = MiscUtils.getPrimaryAccount();
        if (null != primaryAccount) {
            // The context passed to the constructor must be an Android Context; any other type
            // fails here with a ClassCastException.
            Object ctx = getContext();
            AndroidMediaSignature mediaSignature =
                new AndroidMediaSignature(media, primaryAccount.getEmail(), (Context) ctx);
            signature = mediaSignature.generate();
        }
        return signature;
    }

    /** Opens the local media content for reading; returns null if it cannot be found. */
    @Override
    public InputStream openReadFile(MediaInstance media) {
        InputStream inputStream = null;
        try {
            Object ctx = getContext();
            // The stored local URL is parsed as a Uri and opened through the content resolver; on
            // FileNotFoundException the method returns null.
            InputStream is =
                ((Context) ctx).getContentResolver().openInputStream(Uri.parse(media.localUrl_));
            inputStream = new BufferedInputStream(is);
        } catch (FileNotFoundException ex) {
            Logger.e("Cannot not read \"" + media.localUrl_ + "\".", ex);
        }
        return inputStream;
    }

    /** Returns the size of the local media file. */
    @Override
    public long getFileSize(MediaInstance media) {
        Object ctx = getContext();
        return MediaFileUtils.getFileSize((Context) ctx, media.localUrl_);
    }

    /** Posts all data to the specified destination */
    protected InputStream postData(UploadInfo uploadInfo, String arguments, MediaInstance media,
        byte[] buffer, int readCount) throws IOException {
        // create connection
        final URL url = new URL(uploadInfo.uploadUrl);
        // A new connection is opened for every chunk.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Connection", "Keep-alive");
        connection.setRequestProperty("Content-Location", url.getPath());
        connection.setRequestProperty("Content-Type",
            "multipart/form-data; boundary=" + this.getBoundary());
        connection.setRequestProperty("Host", url.getHost());
        connection.setRequestProperty("Proxy-Connection", "keep-alive");
        connection.setRequestProperty("Resumable", "1");
        // The end is inclusive: offset 65536 and 32768 bytes give bytes=65536-98303.
        long end = uploadInfo.size + readCount - 1;
        connection.setRequestProperty("Content-Range", "bytes=" + uploadInfo.size + "-" + end);
        // Omitted until the first chunk's reply has supplied the name.
        if (null != uploadInfo.relativeFileName && uploadInfo.relativeFileName.length() > 0) {
            connection.setRequestProperty("RELATIVE-FILENAME", uploadInfo.relativeFileName);
        }

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // post content
        DataOutputStream os = new DataOutputStream(connection.getOutputStream());
        writeData(os, uploadInfo, media, arguments, buffer, readCount);
        os.flush();
        os.close();

        // check if response code is OK
        final int responseCode = connection.getResponseCode();
        // Any status other than 200 throws, so run records the error and the saved offset stays at
        // this chunk's start.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Logger.e("Could not upload chunk: invalid http response code " + responseCode
                + " received while trying to connect to \"" + uploadInfo.uploadUrl + "\".");
            Logger.e("Error response: " + responseCode);
            throw new IOException("Could not write chunk");
        }

        // return result
        InputStream is = connection.getInputStream();
        is = new BufferedInputStream(is);
        // The caller must close the returned stream; run closes it after parsing.
        return is;
    }

    /**
     * Writes the '&'-separated key=value arguments as form fields, followed by the chunk data
     * as a file part and the content range of the chunk.
     */
    protected void writeData(DataOutputStream os, UploadInfo uploadInfo, MediaInstance media,
        String arguments, byte[] buffer, int readCount) throws IOException {
        // write form fields
        Vector<String> vector = StringUtils.tokenize(arguments, '&');
        // Each field becomes a part: delimiter line, Content-Disposition with the key, blank line,
        // value.
        for (int i = 0; i < vector.size(); i++) {
            final String token = vector.elementAt(i);
            final int pos = token.indexOf('=');
            if (pos == -1) {
                // A field without '=' aborts the whole request before the file part is written.
                throw new IOException("Invalid key-value pair: " + token);
            }
            final String key = token.substring(0, pos);
            final String value = token.substring(pos + 1);
            writeBytes(os, HYPHENS);
            writeBytes(os, getBoundary());
            writeBytes(os, CRLF);
            writeBytes(os, CONTENT_DISPOSITION_START);
            writeBytes(os, key);
            writeBytes(os, CONTENT_DISPOSITION_END);
            writeBytes(os, CRLF);
            writeBytes(os, CRLF);
            writeBytes(os, value);
            writeBytes(os, CRLF);
        }
        // write file information (name, content type, content length and content transfer encoding)
        // and file data
        writeBytes(os, HYPHENS);
        writeBytes(os, getBoundary());
        writeBytes(os, CRLF);
        writeBytes(os, CONTENT_DISPOSITION_START);
        writeBytes(os, FIELD_FILE);
        writeBytes(os, CONTENT_DISPOSITION_FILENAME);
        writeBytes(os, media.mediaInstanceId_);
        if (media.isVideo())
            writeBytes(os, EXT_VIDEO);
        else
            writeBytes(os, EXT_IMAGE);
        writeBytes(os, CONTENT_DISPOSITION_END);
        writeBytes(os, CRLF);

        writeBytes(os, CONTENT_TYPE);
        writeBytes(os, MIME_TYPE);
        writeBytes(os, CRLF);

        // Declares only this chunk's length, not the file size.
        writeBytes(os, CONTENT_LENGTH);
        writeBytes(os, "" + readCount);
        writeBytes(os, CRLF);

        writeBytes(os, CONTENT_TRANSFER_ENCODING);
        writeBytes(os, CRLF);
        writeBytes(os, CRLF);
        // Only the first readCount bytes are sent; the rest of the buffer may hold stale data from
        // an earlier read.
        os.write(buffer, 0, readCount);
        writeBytes(os, CRLF);
        // The closing delimiter ends with two hyphens; the range text written after it lies
        // outside every part.
        writeBytes(os, HYPHENS);
        writeBytes(os, getBoundary());
        writeBytes(os, HYPHENS);
        writeBytes(os, CRLF);
        writeBytes(os, CONTENT_RANGE);
        long end = uploadInfo.size + readCount - 1;
        writeBytes(os, uploadInfo.size + "-" + end);

        writeBytes(os, CRLF);
    }

    private void writeBytes(DataOutputStream os, String string) throws IOException {
        // Encodes with the platform default charset, so keys, values and the boundary are sent in
        // that encoding.
        os.write(string.getBytes());
    }
}
