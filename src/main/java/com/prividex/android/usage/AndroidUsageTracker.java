/*
 * Queues usage events as XML payloads, keeps them with an enabled flag in a private state file,
 * and posts them to a data collection server from one worker thread. The singleton is made by
 * createInstance, fetched by getInstance and torn down by removeInstance, and the constructor
 * loads any saved state. Each register method builds event-specific XML elements, and
 * registerEvent moves onto the handler's looper thread, wraps them in the dataCollection envelope,
 * queues and saves them, then calls uploadEvents. uploadEvents gives every queued payload to the
 * pool and empties the queue. A failed upload is posted back to the handler thread, queued again,
 * and RetryHelper schedules another uploadEvents. Each change to the queue or the flag is followed
 * by save, so the file tracks memory.
 */
package com.prividex.android.usage;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.prividex.android.utils.FileAccessProvider;
import com.prividex.android.utils.MiscUtils;
import com.prividex.common.log.Logger;
import com.prividex.common.usage.UsageTracker;
import com.prividex.common.utils.DeviceUtils;
import com.prividex.common.utils.ThreadPool;
import com.prividex.common.utils.WorkerTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * UsageTracker is responsible to persist and transmit usage statistics to the
 * data collection server. This is a singleton class.
 * 
 */
public class AndroidUsageTracker extends UsageTracker {
    /**
     * File name under the app's files directory; getFilePath joins the two.
     */
    private static final String FILE_NAME = "usage_state";

    /**
     * Response header whose value is only logged after a successful upload.
     */
    private static final String KEY_UUID = "X-Request-Uuid";

    /**
     * Threshold checked at the end of registerEvent; with a value of 1, any non-empty queue
     * triggers uploadEvents.
     */
    private static final int MAX_EVENTS_BEFORE_UPLOAD = 1;

    /**
     * Read and written only inside the synchronized static methods; null before createInstance and
     * again after removeInstance.
     */
    private static AndroidUsageTracker instance_ = null;

    private Context context_;

    /**
     * Its looper thread runs event registration and requeueing; RetryHelper also uses it for
     * delayed retries.
     */
    private Handler handler_;

    private RetryHelper retryHelper_;

    private ThreadPool pool_;

    /**
     * Stored as the first field of the state file; stays true when no file can be loaded.
     */
    private boolean isEnabled_ = true;

    /**
     * Pending XML payloads in the order they were queued; rewritten to the state file after each
     * change.
     */
    private Collection<String> eventPayloads_ = new ArrayList<String>();

    /**
     * Creates instance of UsageTracker.
     * @param context - application's context (must not be null)
     * @param handler - handler used to execute workers (must not be null)
     */
    public synchronized static void createInstance(Context context, Handler handler) {
        // A second call keeps the existing instance and only logs, so the new context and handler
        // are not used.
        if (instance_ != null) {
            Logger.w("Will not create Android usage tracker instance - it already exists!");
        } else {
            instance_ = new AndroidUsageTracker(context, handler);
        }
    }

    /**
     * Removes instance of UsageTracker.
     */
    public synchronized static void removeInstance() {
        if (instance_ != null) {
            // Cancels a pending delayed retry before the instance is dropped.
            instance_.retryHelper_.stopWaiting();
            instance_.pool_.killThreads();
            instance_ = null;
        } else {
            Logger.w("Cannot remove Android usage tracker as it does not exist.");
        }
    }

    /**
     * @return instance of UsageTracker
     * @exception IllegalStateException
     *                if instance of UsageTracker does not exist
     */
    public synchronized static AndroidUsageTracker getInstance() {
        if (instance_ == null) {
            final String message = "Cannot get Android usage tracker instance - it does not exist!";
            Logger.e(message);

            throw new IllegalStateException(message);
        }

        return instance_;
    }

    /**
     * Creates instance of UsageTracker
     * @param context - application's context
     * @param handler - handler used to execute workers
     */
    private AndroidUsageTracker(Context context, Handler handler) {
        context_ = context;
        handler_ = handler;
        retryHelper_ = new RetryHelper(handler);

        // A pool of size one, so queued uploads run one at a time, off the handler thread.
        pool_ = new ThreadPool(1, "Usage events uploader thread #");

        // Restores the enabled flag and any payloads left unsent by an earlier run.
        load();
    }

    /**
     * Sets status of usage tracker.
     * @param enabled
     */
    @Override
    public synchronized void setEnabled(boolean enabled) {
        isEnabled_ = enabled;
        // The flag only decides whether new events are queued in registerEvent; payloads already
        // queued are still uploaded.
        save();
    }

    /**
     * Checks if usage tracker is enabled.
     * @return <code>true</code> if tracker is enabled, <code>false</code>
     *         otherwise
     */
    @Override
    public boolean isEnabled() {
        return isEnabled_;
    }

    @Override
    public synchronized void uploadEvents() {
        // With no network nothing is sent and the queue is left as is, so events wait for the next
        // registration or retry.
        if (!MiscUtils.hasActiveNetwork(context_)) {
            Logger.w("No network connectivity while trying to upload usage events... will retry later...");
            return;
        }

        // A pending delayed retry is cancelled because every queued payload is about to be handed
        // to the pool now.
        retryHelper_.stopWaiting();

        // One task per payload; the captured string lets a failed task requeue exactly that
        // payload.
        for (final String payload : eventPayloads_) {
            pool_.queueTask(new WorkerTask() {

                @Override
                public void requestStop() {
                }

                @Override
                public void run() {
                    try {
                        // Runs on the pool thread, outside this object's lock.
                        uploadEventPayload(payload);
                    } catch (IOException e) {
                        Logger.v("Could not send usage event payload to the server."
                                + "Will retry later.", e);

                        // reregisterEventPayload reposts itself to the handler thread, so the
                        // requeue runs in order with registrations there.
                        reregisterEventPayload(payload);
                    }
                }

            });
        }

        // The queue is emptied once tasks are handed out; failed payloads return through
        // reregisterEventPayload.
        eventPayloads_.clear();
        save();
    }

    /**
     * Sends one payload as an XML POST body; an I/O error or any status other than 200 surfaces as
     * IOException, so the caller requeues it.
     */
    private static void uploadEventPayload(String payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (new URL("http://logs.example/datacollection/"))
                .openConnection();

        // Content-Length below uses this byte count, not the character count of the string.
        byte[] body = payload.getBytes();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setRequestProperty("Content-Length", Integer.toString(body.length));
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);

        OutputStream wr = connection.getOutputStream();
        wr.write(body);
        wr.flush();
        wr.close();

        // Only HTTP_OK counts as success; for example, 201 or 500 both lead to the IOException
        // below.
        int responseCode = connection.getResponseCode();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            String msg = "Received wrong HTTP response code: " + responseCode
                    + " while uploading usage event payload.";
            Logger.e(msg);
            throw new IOException(msg);
        }

        Logger.d("Successfully uploaded usage event payload. " + KEY_UUID + ":"
                + connection.getHeaderField(KEY_UUID));

        connection.disconnect();
    }

    @Override
    public synchronized void registerInstallation() {
        // Installation events are not reported.
    }

    @Override
    public synchronized void registerStartup() {
        // Startup events are not reported.
    }

    @Override
    public synchronized void registerAuthorization(String authToken, boolean isSuccessful) {
        // The token goes into {0} escaped, and {1} gets the negated flag, so a successful login
        // gives authError false.
        String innerContent = MessageFormat.format(
                "      <authUser>{0}</authUser>\r\n" + "      <authError>{1}</authError>\r\n",
                escapeXml(authToken), "" + !isSuccessful);

        // The arguments give the schema name, the dataType attribute and the element that wraps
        // innerContent.
        registerEvent("android-authstats-1.0", "android_authstats_1_0", "authEntry", innerContent);
    }

    @Override
    public synchronized void registerVideoCapture(String userAuthToken, String videoName,
            Date videoCreationDate) {

        String innerContent = MessageFormat.format(
                "      <authUser>{0}</authUser>\r\n"
                        + "      <assetName>{1}</assetName>\r\n"
                        + "      <assetCreationTimestamp>{2}</assetCreationTimestamp>\r\n",
                escapeXml(userAuthToken), escapeXml(videoName),
                MiscUtils.getTimeStampString(videoCreationDate));

        registerEvent("android-localvideo-1.0", "android_localvideo_1_0", "videoCaptureEntry",
                innerContent);
    }

    @Override
    public synchronized void registerSharing(String partner, Date uploadDate,
            int uploadSize, boolean isSuccessful) {

        // The size is passed as a string so MessageFormat does not format it as a number; 12345
        // stays "12345" rather than "12,345".
        String innerContent = MessageFormat.format(
                "      <sharingPartner>{0}</sharingPartner>\r\n"
                        + "      <uploadTimestamp>{1}</uploadTimestamp>\r\n"
                        + "      <uploadSize>{2}</uploadSize>\r\n"
                        + "      <uploadError>{3}</uploadError>\r\n", escapeXml(partner),
                MiscUtils.getTimeStampString(uploadDate), "" + uploadSize, "" + !isSuccessful);

        registerEvent("android-sharing-1.0", "android_sharing_1_0", "sharingEntry", innerContent);
    }

    @Override
    public synchronized void registerChannelCreation(String userAuthToken, String channelName,
            Date creationDate) {

        String innerContent = MessageFormat
                .format("      <authUser>{0}</authUser>\r\n"
                        + "      <channelName>{1}</channelName>\r\n"
                        + "      <channelCreationTimestamp>{2}</channelCreationTimestamp>\r\n",
                        escapeXml(userAuthToken), escapeXml(channelName),
                        MiscUtils.getTimeStampString(creationDate));

        registerEvent("android-channels-1.0", "android_channels_1_0", "channelEntry",
                innerContent);
    }

    // Escapes text placed into XML element content.
    private static String escapeXml(String value) {
        // Null passes through, and MessageFormat then writes the text "null" into the element.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so entities made by the later replacements are not
        // escaped again; "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private void registerEvent(final String xsdName, final String dataType,
            final String eventName, final String innerContent) {

        // A call from another thread is posted to the handler's looper with the same arguments and
        // returns at once, so the code below only runs on that thread.
        if (Thread.currentThread() != handler_.getLooper().getThread()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    registerEvent(xsdName, dataType, eventName, innerContent);
                }
            };
            handler_.post(r);

            return;
        }

        String eventPayload = generateEventPayload(xsdName, dataType, eventName, innerContent);

        // When disabled the event is dropped, but the size check below still runs against payloads
        // already queued.
        if (isEnabled_) {
            eventPayloads_.add(eventPayload);
            save();
        }

        // upload once enough events are queued
        if (eventPayloads_.size() >= MAX_EVENTS_BEFORE_UPLOAD) {
            uploadEvents();
        }
    }

    /**
     * Called from a pool thread after a failed upload; the payload is added back on the handler
     * thread.
     */
    private void reregisterEventPayload(final String payload) {
        if (Thread.currentThread() != handler_.getLooper().getThread()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    reregisterEventPayload(payload);
                }
            };
            handler_.post(r);

            return;
        }

        eventPayloads_.add(payload);
        save();

        // Schedules uploadEvents after a delay unless a retry is already pending, so several
        // failures share one timer.
        retryHelper_.retry();
    }

    private String generateEventPayload(String xsdName, String dataType, String eventName,
            String innerContent) {
        // Client attributes are read when each event is built, so one queue can hold payloads with
        // different versions or locales.
        String clientId = DeviceUtils.getDeviceIdAsGuid();
        String clientVersion = MiscUtils.getFlipShareVersion(context_);
        String clientOsVersion = Build.VERSION.RELEASE;

        Locale locale = Locale.getDefault();
        String clientOsLanguageCode = locale.getLanguage();
        String clientOsCountryCode = locale.getCountry();

        String payloadBody = generatePayloadBody(eventName, innerContent);

        String clientTypeKey = "YOUR_CLIENT_TYPE_KEY";

        String xsdUrl = "http://schema.example/api/datacollection/schema";

        // NOTE: xsiSchemaLocation has a space between URLs.
        String payloadPart1 = MessageFormat
                .format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                        + "<dataCollection xmlns=\"{0}\"\r\n"
                        + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n"
                        + "  xsi:schemaLocation=\"{0} {1}.xsd\"\r\n"
                        + "  clientTypeKey=\"{2}\" clientId=\"{3}\"\r\n"
                        + "  clientName=\"{4}\" clientVersion=\"{5}\" clientOsName=\"{6}\"\r\n"
                        + "  clientOsVersion=\"{7}\" clientOsLanguageCode=\"{8}\" clientOsCountryCode=\"{9}\"\r\n",
                        xsdUrl, xsdName, clientTypeKey, clientId, "FLIPSHARE_ANDROID",
                        clientVersion, "ANDROID", clientOsVersion, clientOsLanguageCode,
                        clientOsCountryCode);

        // The second format call adds dataType, closes the start tag and appends the body; values
        // go in as arguments, so quotes in them are not read as pattern syntax.
        String payloadPart2 = MessageFormat.format(
                "  dataType=\"{0}\">\r\n{1}</dataCollection>\r\n", dataType, payloadBody);

        return payloadPart1 + payloadPart2;
    }

    protected static String generatePayloadBody(String eventName, String innerContent) {
        // A literal Z is appended to the stamp from MiscUtils, and the offset is sent separately
        // in the timezoneOffset attribute.
        String timeStamp = MiscUtils.getTimeStampString(new Date()) + "Z";
        String timeZone = MiscUtils.getCurrentTimeZoneOffset();

        return MessageFormat
                .format("  <payload>\r\n"
                        + "    <{0} timestamp=\"{1}\" timezoneOffset=\"{2}\">\r\n{3}    </{0}>\r\n"
                        + "  </payload>\r\n", eventName, timeStamp, timeZone, innerContent);
    }

    private void load() {
        String filePath = getFilePath();
        DataInputStream stream = null;

        try {
            stream = new FileAccessProvider().openReadFile(filePath);

            // A missing file leaves the defaults in place: enabled and an empty queue.
            if (stream == null) {
                Logger.e("AndroidUsageTracker: Path " + filePath + " does not exist");
                return;
            }

            // Reads must mirror save: a boolean flag, an int count, then that many UTF strings.
            isEnabled_ = stream.readBoolean();
            int numberOfEvents = stream.readInt();

            for (int i = 0; i < numberOfEvents; i++) {
                eventPayloads_.add(stream.readUTF());
            }
        } catch (IOException e) {
            // A truncated or unreadable file resets both fields, dropping any payloads already
            // read.
            isEnabled_ = true;
            eventPayloads_ = new ArrayList<String>();

            Logger.w("Could not load usage tracker state (event payloads) from file \"" + filePath
                    + "\". Using default state.", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Rewrites the whole file each time from the current flag and queue.
     */
    private void save() {
        String filePath = getFilePath();
        DataOutputStream stream = null;

        try {
            stream = new FileAccessProvider().openWriteFile(filePath);

            stream.writeBoolean(isEnabled_);
            stream.writeInt(eventPayloads_.size());

            for (String payload : eventPayloads_) {
                // writeUTF rejects a string over 65535 encoded bytes with UTFDataFormatException,
                // an IOException caught below.
                stream.writeUTF(payload);
            }
        } catch (IOException e) {
            // A failed write is only logged; the in-memory state carries on unchanged.
            Logger.e("Could not store usage tracker state (event payloads) into file \""
                    + filePath + "\".", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private String getFilePath() {
        // Gives "<filesDir>/usage_state", the path used by both load and save.
        return context_.getFilesDir() + "/" + FILE_NAME;
    }

}
