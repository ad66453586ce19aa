/*
 * Static helpers for the media screens: formatting dates and durations, sorting and filtering
 * MediaInstance collections, loading thumbnails, resolving local files through MediaStore, and
 * launching the player, details, sharing and login activities. Every launcher casts the passed
 * Context to Activity and calls startActivityForResult, so callers must pass an Activity and
 * handle the request code they supply. The sharing, login and download actions first check for an
 * active network and otherwise show the no-network dialog and return false. Download actions hand
 * work to FileTransferManager, TransferService or MediaTrackerDownload, and the delete actions
 * only act after the user confirms in a FlipAlertDialog.
 */
package com.prividex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.android.timeline.Share;
import com.prividex.android.ui.Details;
import com.prividex.android.ui.FacebookConnect;
import com.prividex.android.ui.FlipAlertDialog;
import com.prividex.android.ui.GroupEdit;
import com.prividex.android.ui.Player;
import com.prividex.android.ui.R;
import com.prividex.android.ui.ShareByEmail;
import com.prividex.android.ui.TransferService;
import com.prividex.android.ui.TwitterLogin;
import com.prividex.android.ui.YouTubeAuthSubLogin;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.Frame;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FileTransferManager;
import com.prividex.common.utils.FlipException;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class MediaFileUtils
{
    public static final int SHARETYPE_NONE = 0;  

    public static final int SHARETYPE_EMAIL = 1;

    public static final int SHARETYPE_FACEBOOK = 2;

    /* Time constants */
    private static final long MILLISECONDS_PER_MINUTE = 60 * 1000;

    private static final long MILLISECONDS_PER_HOUR = 60 * MILLISECONDS_PER_MINUTE;

    private static final long MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR;

    /**
     * Public pixel padding constant for callers; nothing in this class reads it.
     */
    public static final int IMAGE_PADDING = 4;

    /**
     * Formatter for duration.
     */
    private static final SimpleDateFormat durationFormatter = new SimpleDateFormat("mm:ss");

    /**
     * Formatter for week day.
     */
    private static final SimpleDateFormat weekDayFormatter = new SimpleDateFormat("EEEE");

    /**
     * Formatter for dates before a week ago.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");

    /**
     * Turns a media date into a relative label by its age in milliseconds: up to one hour gives
     * whole minutes, up to one day whole hours, up to two days "Yesterday", up to seven days the
     * weekday name, and older dates "MMM dd, yyyy". For example, 90 minutes old gives diff/hour =
     * 1, so "1 hours"; 30 hours old gives "Yesterday". Integer division truncates, so exactly 60
     * minutes still yields "60 minutes".
     */
    public static String FormatMediaItemDate(Date date, boolean isLocalTime)
    {
        // Dates not already in local time are converted first, so the age and the formatted
        // weekday or date refer to the user's clock.
        if(!isLocalTime)
            date = MiscUtils.toLocalTime(date);

        String format;
        Date today = new Date();
        // A date in the future makes diff negative, which falls into the first branch and produces
        // a negative minute count.
        long diff = today.getTime() - date.getTime();

        if(diff - MILLISECONDS_PER_HOUR <= 0)
            format = String.valueOf(diff / MILLISECONDS_PER_MINUTE) + " minutes";
        else if(diff - MILLISECONDS_PER_DAY <= 0)
            format = String.valueOf(diff / MILLISECONDS_PER_HOUR) + " hours";
        else if(diff - 2 * MILLISECONDS_PER_DAY <= 0)
            format = "Yesterday";
        else if(diff - 7 * MILLISECONDS_PER_DAY <= 0)
            format = weekDayFormatter.format(date);
        else
            format = dateFormatter.format(date);
        return format;
    }

    /**
     * Returns the name of the date group a media date falls in:
     * today, yesterday, a weekday of the current week, last week,
     * 2 or 3 weeks ago, last month, or month name and year.
     */
    public static String GetMediaDateGroup(Context context, Date date, boolean isLocalTime)
    {
        String groupName;
        if(!isLocalTime)
            date = MiscUtils.toLocalTime(date);

        Resources r = context.getResources();
        Calendar today = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);

        // Both calendars are truncated to midnight, so diff measures whole calendar days rather
        // than elapsed hours; a photo from 23:50 yesterday viewed at 00:10 today is grouped as
        // yesterday.
        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);

        dateCal.set(Calendar.MILLISECOND, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        
        long diff = today.getTimeInMillis() - dateCal.getTimeInMillis();
        if(diff < MILLISECONDS_PER_DAY)
        {
            groupName = r.getString(R.string.date_group_today);
        }
        else if(diff < 2 * MILLISECONDS_PER_DAY)
        {
            groupName = r.getString(R.string.date_group_yesterday);
        }
        else
        {
            int curWeekOfYear = today.get(Calendar.WEEK_OF_YEAR);
            int dateWeekOfYear = dateCal.get(Calendar.WEEK_OF_YEAR);

            // For 2 to 6 days back, a date in the same WEEK_OF_YEAR gets its weekday name;
            // otherwise it belongs to the previous week.
            if(diff < 7 * MILLISECONDS_PER_DAY)
            {
                if(curWeekOfYear == dateWeekOfYear)
                {
                    String[] WEEK_DAYS = r.getStringArray(R.array.days_of_week);
                    // Calendar.DAY_OF_WEEK starts at 1 for Sunday, so the days_of_week array must
                    // list Sunday first at index 0.
                    groupName = WEEK_DAYS[dateCal.get(Calendar.DAY_OF_WEEK) - 1];
                }
                else
                    groupName = r.getString(R.string.date_group_last_week);
            }
            else if(diff < 14 * MILLISECONDS_PER_DAY)
            {
                // The modulo by the year's actual number of weeks lets the comparison wrap at year
                // end: a date in week 52 of a 52-week year gives (52 + 1) % 52 = 1, which matches
                // a current week of 1.
                if(curWeekOfYear == (dateWeekOfYear + 1) % dateCal.getActualMaximum(Calendar.WEEK_OF_YEAR))
                    groupName = r.getString(R.string.date_group_last_week);
                else
                    groupName = r.getString(R.string.date_group_2_weeks);
            }
            else if(diff < 21 * MILLISECONDS_PER_DAY)
            {
                // Same week arithmetic as above, shifted by two weeks, to decide between the
                // two-week and three-week groups.
                if(curWeekOfYear == (dateWeekOfYear + 2) % dateCal.getActualMaximum(Calendar.WEEK_OF_YEAR))
                    groupName = r.getString(R.string.date_group_2_weeks);
                else
                    groupName = r.getString(R.string.date_group_3_weeks);
            }
            else
            {
                // From 21 days back, a date in the same calendar month and year as today gets the
                // date_group_last_month string; any other date gets its month name and year.
                if((today.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH) && today.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)))
                    groupName = r.getString(R.string.date_group_last_month);
                else
                {
                    String[] MONTH_NAMES = r.getStringArray(R.array.month_names);
                    // Calendar.MONTH is zero-based, so month_names must start with January; a date
                    // in March 2010 gives entry 2 followed by ", 2010".
                    groupName = MONTH_NAMES[dateCal.get(Calendar.MONTH)];
                    groupName += ", " + dateCal.get(Calendar.YEAR);
                }                    
            }
        }
        return groupName;
    }

    /**
     * Formats a duration given in seconds as "mm:ss" by writing minutes and seconds into a Date;
     * for example, 125 gives 2 minutes and 5 seconds, so "02:05". Only the minute and second
     * fields are shown, so the hour part of durations of 3600 seconds or more does not appear.
     */
    public static String FormatMediaItemDuration(int duration)
    {
        int minutes = duration / 60;
        int seconds = duration % 60;
        Date tempDate = new Date();
        tempDate.setSeconds(seconds);
        tempDate.setMinutes(minutes);
        return durationFormatter.format(tempDate);
    }

    /**
     * Orders MediaInstance objects by shared_ in descending order, so the newest share comes
     * first; both elements must have a non-null shared_ or compareTo throws.
     */
    public static class MediaComparer
        implements Comparator
    {
        public int compare(Object object1, Object object2)
        {
            MediaInstance a = (MediaInstance)object1;
            MediaInstance b = (MediaInstance)object2;
            // Comparing b against a, instead of a against b, reverses the natural order.
            return b.shared_.compareTo(a.shared_);
        }
    }

    /**
     * Same descending order as MediaComparer but on created_, so the most recently created media
     * sorts first.
     */
    public static class DateMediaComparer
        implements Comparator
    {
        public int compare(Object object1, Object object2)
        {
            MediaInstance a = (MediaInstance)object1;
            MediaInstance b = (MediaInstance)object2;
            return b.created_.compareTo(a.created_);
        }
    }


    /**
     * Sorts media by share date, newest first.
     * @param media_ - media to sort
     */
    public static Vector getSortedMedia(Vector media_)
    {
        // Sorts the given Vector in place and returns that same Vector, so callers' lists,
        // including frame.media_, are reordered; a null input is returned as null.
        if(media_ != null)
            Collections.sort(media_, new MediaComparer());
        return media_;
    }

    /**
     * Same in-place behavior as getSortedMedia, using creation date instead of share date.
     */
    public static Vector getDateSortedMedia(Vector media_)
    {
        if(media_ != null)
            Collections.sort(media_, new DateMediaComparer());
        return media_;
    }

    /**
     * Returns a collection of media that is local.
     * @param remoteAlso - also include media of my channel
     */
    public static Vector<MediaInstance> getLocalContent(Vector<MediaInstance> list, boolean remoteAlso)
    {
        Vector<MediaInstance> result = new Vector<MediaInstance>();
        for(MediaInstance media: list)
        {
            // Only media with a local URL qualify; of those, media from the user's own channel are
            // kept only when remoteAlso is true.
            if(media.hasLocalUrl())
            {
                if(remoteAlso || !media.isMyChannel_)
                    result.add(media);
            }
        }
        return result;
    }

    /**
     * Returns a collection of media that is not imported.
     */
    public static Vector<MediaInstance> getRemoteContent(Vector<MediaInstance> list)
    {
        Vector<MediaInstance> result = new Vector<MediaInstance>();
        for(MediaInstance media: list)
        {
            // Keeps every item whose imported_ flag is false and returns a new Vector, leaving the
            // input unchanged.
            if(!media.imported_)
                result.add(media);
        }
        return result;
    }

    /**
     * Sets the user's picture as thumbnail for the icon, or else the
     * first media of the frame.
     */
    public static ThumbnailConsumer setThumbnail(Context context, ImageView viewIcon, String email, Frame frame)
    {
        // Returns null when the user picture was set, or when the frame has no media; otherwise
        // returns the consumer that receives the thumbnail asynchronously.
        ThumbnailConsumer consumer = null;
        if(!setThumbnail(context, viewIcon, email))
        {
            MediaInstance media = null;
            if(frame.media_.size() > 0)
            {
                // Sorting sorts frame.media_ in place, so after this call the frame's media are
                // ordered newest share first, and the first element is the most recently shared
                // item.
                Vector sorted = MediaFileUtils.getSortedMedia(frame.media_);
                media = (MediaInstance)sorted.firstElement();
            }
            if(media != null)
            {
                // The thumbnail is fetched through the shared AndroidThumbnailCache and delivered
                // to the ImageView by the consumer on a Handler for the calling thread, so this
                // method must run on a thread with a Looper.
                consumer = new ThumbnailConsumer(new Handler(),viewIcon, false, null, true);
                AndroidThumbnailCache.getInstance().getImage(media.thumbnailUrl_,consumer,viewIcon);
            }
        }
        return consumer;
    }

    /**
     * Returns true only when a stored picture for the e-mail was loaded and set on the view; false
     * means no picture is stored or loading failed.
     */
    public static boolean setThumbnail(Context context, ImageView viewIcon, String email)
    {
        String authorPicture = FlipSettings.GetInstance().getUserPictures().getPicture(email);
        if(authorPicture != null)
        {
            Bitmap bmp = null;
            try
            {
                Uri uri = Uri.parse(authorPicture);
                // The bitmap is decoded against the view's current size and then resized to
                // exactly that width and height before being shown.
                Rect size = ImageUtils.getViewSize(viewIcon);
                bmp = ImageUtils.loadBitmap(context, uri, size);
                if(bmp != null)
                {
                    Bitmap resized = ImageUtils.resizeBitmap(bmp, size.width(), size.height(), true);
                    viewIcon.setImageBitmap(resized);
                    // The finally block still runs after this return and recycles the decoded
                    // bitmap, so only the resized copy stays attached to the view.
                    return true;
                }
            }
            catch(FlipException e)
            {
                Logger.e("Cannot not load bitmap \"" + authorPicture + "\" for user with e-mail \"" + email + "\".", e);
                // A picture that cannot be loaded is removed from the user's picture settings, so
                // later calls fall through to the frame thumbnail instead of failing again.
                FlipSettings.GetInstance().getUserPictures().removePicture(email);
            }
            finally
            {
                if(bmp != null)
                    bmp.recycle();
            }
        }
        return false;
    }

    /**
     * Return number of new items in a frame.
     * @param frame - current frame
     * @return number of new items
     */
    public static int getNewCount(Frame frame)
    {
        int newItems = 0;
        // Counts items whose isNew_ flag is set; an empty frame gives 0.
        for(int i = 0; i < frame.media_.size(); i++)
        {
            MediaInstance item = (MediaInstance)frame.media_.elementAt(i);
            if(item.isNew_)
                newItems++;
        }
        return newItems;
    }

    
    /**
     * Finds position of media instance in a view.
     */
    public static int findMediaPosition(AdapterView<?> view_, MediaInstance instance_)
    {
        // Scans the adapter's items in order and returns the index of the first one with the same
        // mediaInstanceId_, or -1 when none matches or instance_ is null.
        for(int i = 0; i < view_.getCount(); i++)
        {
            MediaInstance found = (MediaInstance)view_.getItemAtPosition(i);
            if((instance_ != null) && found.mediaInstanceId_.equals(instance_.mediaInstanceId_))
                return i;
        }
        return -1;
    }

    /**
     * Invokes Details activity on media, starting at the selected media.
     */
    public static void showDetails(Context context, Vector<MediaInstance> media, MediaInstance mediaSelected, int requestCode)
    {
        Intent intent = new Intent(context, Details.class);
        IntentUtils.setIntentMedia(intent, media);
        ShareUtils.setSharingFlags(intent, context);
        // indexOf uses MediaInstance equality; when the selected media is not in the list, pos is
        // -1 and the viewer starts at index 0 instead.
        int pos = media.indexOf(mediaSelected);
        Logger.i("position of start media is " + pos);
        if(pos < 0 || pos >= media.size())
            pos = 0;
        // The Details activity reads this extra as its starting index and gets the full list
        // through IntentUtils.setIntentMedia.
        intent.putExtra("media_start_pos", pos);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    /**
     * Opens media player. This starts at a specified position within the items of a view.
     */
    public static void playMedia(Context context, AdapterView<?> view_, boolean isChannelList, int selectedItem, int channelType, int requestCode)
    {
        // Copies every adapter item into a new Vector so the player receives the whole visible
        // list, with selectedItem as an index into it.
        Vector<MediaInstance> tempMedia = new Vector<MediaInstance>();
        for(int i = 0; i < view_.getCount(); i++)
            tempMedia.addElement((MediaInstance)view_.getItemAtPosition(i));
        playMedia(context, tempMedia, isChannelList, selectedItem, channelType, requestCode);
    }

    /**
     * Opens media player. This starts at a specified position within a media collection.
     */
    public static void playMedia(Context context, Vector<MediaInstance> tempMedia, boolean isChannelList, int selectedItem, int channelType, int requestCode)
    {
        // selectedItem must be a valid index into tempMedia, or get throws; when the selected item
        // cannot be played, for example without a usable network, only the no-network list dialog
        // is shown.
        if(MiscUtils.canPlayMedia(context, tempMedia.get(selectedItem)))
        {
            Intent intent = new Intent(context, Player.class);
            IntentUtils.setIntentMedia(intent, tempMedia);
            ShareUtils.setSharingFlags(intent, context);
            // "index" sets the player's starting item and "mode" carries the channelType given by
            // the caller.
            intent.putExtra("index", selectedItem);
            intent.putExtra("mode", channelType);
            ((Activity)context).startActivityForResult(intent, requestCode);
        }
        else
            MiscUtils.showNoNetworkListDialog(context);
    }

    /**
     * Same flow as the overload above, but also passes the share's id_ as the "share" extra, so
     * share must not be null.
     */
    public static void playMedia(Context context, Vector<MediaInstance> tempMedia, boolean isChannelList, int selectedItem, int channelType, int requestCode, Share share)
    {
        if(MiscUtils.canPlayMedia(context, tempMedia.get(selectedItem)))
        {
            Intent intent = new Intent(context, Player.class);
            IntentUtils.setIntentMedia(intent, tempMedia);
            ShareUtils.setSharingFlags(intent, context);
            intent.putExtra("index", selectedItem);
            intent.putExtra("mode", channelType);
            intent.putExtra("share", share.id_);
            ((Activity)context).startActivityForResult(intent, requestCode);
        }
        else
            MiscUtils.showNoNetworkListDialog(context);
    }

    /**
     * Opens media player for a single media item.
     */
    public static void playMedia(Context context, MediaInstance media, int channelType, int requestCode)
    {
        // Wraps the single media item in a one-element list and starts the player at index 0.
        Vector<MediaInstance> tempMedia = new Vector<MediaInstance>();
        tempMedia.addElement(media);
        playMedia(context, tempMedia, false, 0, channelType, requestCode);
    }

    public static boolean toggleFavorite(Context context, MediaInstance media)
    {
        // Flips the favorite flag, then saves the imported media through ImportedMediaProvider;
        // the method always returns true.
        media.setFavorite(media.favorite_ ? false : true);
        ViewPorts.getInstance().saveImported(new ImportedMediaProvider(context));
        return true;
    }

    public static boolean shareToChannel(Context context, Vector<MediaInstance> mediaObjects, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            Intent intent = new Intent(context, GroupEdit.class);
            IntentUtils.setIntentMedia(intent, mediaObjects);
            ShareUtils.setSharingFlags(intent, context);
            // PARAM_NO_DELETE is set to true so the GroupEdit screen opened from sharing is told
            // not to offer deletion.
            intent.putExtra(GroupEdit.PARAM_NO_DELETE, true);
            ((Activity)context).startActivityForResult(intent, requestCode);
            return true;
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }

    public static boolean shareByEmail(Context context, Vector<MediaInstance> mediaObjects, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            Intent intent = new Intent(context, ShareByEmail.class);
            IntentUtils.setIntentMedia(intent, mediaObjects);
            ShareUtils.setSharingFlags(intent, context);
            ((Activity)context).startActivityForResult(intent, requestCode);
            return true;
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }

    // facebook log on, no share
    public static boolean logonFacebook(Context context, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            Vector<MediaInstance> emptyMedia = new Vector<MediaInstance>();
            FacebookConnect.startFacebook(context, emptyMedia, requestCode, true);
            return true;
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }

    // facebook share, no log on
    public static boolean shareByFacebook(Context context, Vector<MediaInstance> mediaObjects, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            // The flag false tells FacebookConnect to share mediaObjects rather than only log in.
            FacebookConnect.startFacebook(context, mediaObjects, requestCode, false);
            return true;
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }

    // twitter login only.
    public static boolean logonTwitter(Context context, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            Vector<MediaInstance> emptyMedia = new Vector<MediaInstance>();
            // Unlike the Facebook helpers, the result comes from TwitterLogin.startTwitter, so
            // this method can return false even with a network.
            return TwitterLogin.startTwitter(context, emptyMedia, requestCode, true);
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }
   public static boolean shareByTwitter(Context context, Vector<MediaInstance> mediaObjects, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            return TwitterLogin.startTwitter(context, mediaObjects, requestCode, false);
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }
 // youTube  login  share
    public static boolean logonYouTube(Context context, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            Vector<MediaInstance> emptyMedia = new Vector<MediaInstance>();
            // Same pattern as the Twitter login: empty media, login-only flag true, and the result
            // of startYouTube is returned as is.
            return YouTubeAuthSubLogin.startYouTube(context, emptyMedia, requestCode, true);
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }
    public static boolean shareByYouTube(Context context, Vector<MediaInstance> mediaObjects, int requestCode)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            return YouTubeAuthSubLogin.startYouTube(context, mediaObjects, requestCode, false);
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }
    

    /**
     * file: URLs are turned into paths by removing the scheme; any other URL is resolved through
     * MediaStore's DATA column, which may give null.
     */
    public static String getFileName(Context context, String mediaUrl)
    {
        String filename = null;
        if(MiscUtils.isFileScheme(mediaUrl))
            filename = MiscUtils.removeScheme(mediaUrl);
        else
            filename = MediaFileUtils.getMediaStoreValue(context, Uri.parse(mediaUrl), MediaStore.MediaColumns.DATA);
        return filename;
    }

    public static String getMimeType(Context context, String mediaUrl)
    {
        String type = null;
        if(MiscUtils.isFileScheme(mediaUrl))
        {
            // The cached-file extension is removed before the scheme so that MimeTypeMap sees the
            // media's real extension; an unknown extension gives a null type.
            String strip = MiscUtils.removeScheme(MiscUtils.removedCachedExtension(mediaUrl));
            String extension = MimeTypeMap.getFileExtensionFromUrl(strip);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        else
            type = MediaFileUtils.getMediaStoreValue(context, Uri.parse(mediaUrl), MediaStore.MediaColumns.MIME_TYPE);
        return type;
    }

    public static long getFileSize(Context context, String mediaUrl)
    {
        // -1 signals that the size could not be read from MediaStore; for file: URLs, File.length
        // returns 0 when the file does not exist.
        long size = -1;
        if(MiscUtils.isFileScheme(mediaUrl))
        {
            String filename = MiscUtils.removeScheme(mediaUrl);
            File file = new File(filename);
            size = file.length();
        }
        else
        {
            String sizeValue = MediaFileUtils.getMediaStoreValue(context, Uri.parse(mediaUrl), MediaStore.MediaColumns.SIZE);
            try
            {
                // Long.parseLong also throws NumberFormatException for a null string, so a missing
                // MediaStore value ends here and leaves size at -1.
                size = Long.parseLong(sizeValue);
            }
            catch(NumberFormatException e)
            {
                // Replaces null with "(null)" so the log message shows that no value was returned.
                if(sizeValue == null)
                    sizeValue = "(null)";
                Logger.e("Could not get file size from MediaStore: " + sizeValue);
            }
        }
        return size;
    }

    /**
     * Throws FileNotFoundException only on the MediaStore path; a file: URL returns a File even if
     * nothing exists at that path.
     */
    public static File getFile(Context context, String mediaUrl, boolean isImage) throws FileNotFoundException
    {
        File file = null;

        if(MiscUtils.isFileScheme(mediaUrl))
        {
            String filename = MiscUtils.removeScheme(mediaUrl);
            file = new File(filename);
        }
        else
        {
            // Images and videos are looked up in their own MediaStore tables, so isImage must
            // match the media type of the URL.
            String column = isImage ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA;
            String filename = MediaFileUtils.getMediaStoreValue(context, Uri.parse(mediaUrl), column);

            if(filename == null)
            {
                String msg = "Could not get file name from MediaStore for " + mediaUrl;
                Logger.e(msg);
                throw new FileNotFoundException(msg);
            }

            file = new File(filename);
            if(!file.exists())
            {
                String msg = "Could not find file " + filename;
                Logger.e(msg);
                throw new FileNotFoundException(msg);
            }
        }
        return file;
    }

    /**
     * Queries the URI for a single column and returns the first row's value as a string, or null
     * when there is no cursor or no rows.
     */
    public static String getMediaStoreValue(Context context, Uri uri, String mediaStoreColumn)
    {
        String value = null;
        // Errors are logged only for content: URIs, so lookups on other schemes fail silently and
        // just return null.
        boolean logError = uri.getScheme().equalsIgnoreCase("content");
        String[] columns = new String[] {mediaStoreColumn};
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
                value = cursor.getString(0);
            else
            {
                if(logError)
                    Logger.e("Could not get \"" + mediaStoreColumn + "\" column from MediaStore for " + uri);
            }
            // The cursor is closed on both the found and the empty path, so each query releases
            // its resources before returning.
            cursor.close();
        }
        else
        {
            if(logError)
                Logger.e("Could not get \"" + mediaStoreColumn + "\" column from MediaStore for " + uri);
        }
        return value;
    }

    /**
     * Download states in the order the UI reports them; getDownloadState picks one from the
     * media's flags.
     */
    public enum DownloadState {DOWNLOAD_DISABLED, DOWNLOAD_OFF, DOWNLOAD_PROGRESS, DOWNLOAD_PAUSED, DOWNLOAD_COMPLETE};

    /**
     * Return the appropriate download state for a post.
     * @param media
     * @return download state
     */
    public static DownloadState getDownloadState(MediaInstance media)
    {
        // Mapping: download requested and active gives PROGRESS; requested, inactive and no local
        // file gives PAUSED; requested, inactive and local file gives COMPLETE; not requested with
        // a local file gives DISABLED; otherwise OFF.
        DownloadState state;
        if(media.download_)
        {
            if(media.dowloadActive_)
                state = DownloadState.DOWNLOAD_PROGRESS;
            else
            {
                if(!media.localFile_)
                    state = DownloadState.DOWNLOAD_PAUSED;
                else
                    state = DownloadState.DOWNLOAD_COMPLETE;
            }
        }
        else
        {
            if(media.localFile_)
                state = DownloadState.DOWNLOAD_DISABLED;
            else
                state = DownloadState.DOWNLOAD_OFF;
        }
        return state;
    }

    /**
     * Start download for a media post.  
     * @param context
     * @param media to download
     * @return true if download started successfully
     */
    public static boolean startDownload(Context context, final MediaInstance media)
    {
        // The storage check comes before the network check, so a missing SD card shows the storage
        // toast even when offline.
        if(!FileTransferManager.Instance().isAvailable())
        {
            Toast.makeText(context, R.string.import_no_sdcard, Toast.LENGTH_SHORT).show();
            return false;
        }

        if(MiscUtils.hasActiveNetwork(context))
        {
            Logger.i("Starting download for media " + media.mediaInstanceId_);
            // A new tracker is created for each start, and startTransfer begins the transfer for
            // this media.
            MediaTrackerDownload tracker = new MediaTrackerDownload(media);
            tracker.startTransfer();
            return true;
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }

    /**
     * Pause download for a media post.  
     * @param context
     * @param media to pause
     * @return true if pause started successfully
     */
    public static boolean pauseDownload(Context context, final MediaInstance media)
    {
        if(MiscUtils.hasActiveNetwork(context))
        {
            Logger.i("Pausing download for media " + media.mediaInstanceId_);
            // The transfer notification is cancelled before the download is stopped, so the user
            // does not keep seeing progress for a paused item.
            TransferService.Instance().cancelNotification(media);
            FileTransferManager.Instance().StopDownload(media.mediaInstanceId_);
            return true;
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }

    /**
     * Resume download for a media post.  
     * @param context
     * @param media to resume
     * @return true if download resume successfully
     */
    public static boolean resumeDownload(Context context, final MediaInstance media)
    {

        if(MiscUtils.hasActiveNetwork(context))
        {
            Logger.i("Resuming download for media " + media.mediaInstanceId_);
            // Resuming uses the same tracker path as startDownload, but it skips the storage
            // availability check.
            MediaTrackerDownload tracker = new MediaTrackerDownload(media);
            tracker.startTransfer();
            return true;
        }
        else
        {
            MiscUtils.showNoNetworkDialog(context);
            return false;
        }
    }

    /**
     * Request for deleting downloaded video. Asks for confirmation.
     * @param context
     * @param media to delete
     */
    public static void deleteDownload(Context context, final MediaInstance media, final Runnable runOnYes)
    {
        // Nothing is deleted until the user confirms; runOnYes, which may be null, runs only after
        // a confirmed delete.
        FlipAlertDialog dialog = new FlipAlertDialog(context);
        dialog.setTitle(media.title_);
        dialog.setMessage(R.string.download_delete_message);
        dialog.setButton(R.string.download_delete_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Logger.i("Deleting download for media " + media.mediaInstanceId_);
                // The download is removed through FileTransferManager before the dialog closes and
                // the caller's callback runs.
                FileTransferManager.Instance().deleteDownload(media);
                dialog.dismiss();
                if(runOnYes != null)
                    runOnYes.run();
            }
        });
        // The negative button only closes the dialog, so neither the file nor runOnYes is touched.
        dialog.setButton2(R.string.download_delete_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Request for deleting imported video. Asks for confirmation.
     * @param context
     * @param media to delete
     */
    public static void deleteImport(final Context context, final MediaInstance media, final Runnable runOnYes)
    {
        
        // The dialog text depends on whether the media is an image or a video; confirming deletes
        // it through the content resolver or the file system, depending on localUrl_.
        FlipAlertDialog dialog = new FlipAlertDialog(context);
        dialog.setTitle(media.title_);

        if(media.isImage())
            dialog.setMessage(R.string.import_delete_message_image);
        else
            dialog.setMessage(R.string.import_delete_message_video);

        dialog.setButton(R.string.import_delete_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Logger.i("Deleting imported media " + media.mediaInstanceId_);
                Uri uri = Uri.parse(media.localUrl_);
                // A localUrl_ without a scheme is first tried as a content: URI; if the resolver
                // rejects it with IllegalArgumentException, it is treated as a plain file path.
                if(uri.getScheme() == null)
                {
                    uri = Uri.parse("content://" + media.localUrl_);
                    // Try a content delete first, a file delete if that fails.
                    try
                    {
                        context.getContentResolver().delete(uri, null, null);
                    }
                    catch(IllegalArgumentException e)
                    {
                        // Try file next, do not attempt delete if no access.
                        try
                        {
                            File file = new File(media.localUrl_);
                            // The boolean result of File.delete is not checked, so a file that
                            // could not be removed still leads to dismissal and runOnYes.
                            file.delete();
                        }
                        catch(SecurityException ex)
                        {
                            Logger.e("cannot delete file " + media.localUrl_, ex);
                        }
                    }
                }
                else
                {
                    // URLs that already have a scheme go straight to the content resolver with no
                    // file fallback.
                    context.getContentResolver().delete(uri, null, null);
                }
                dialog.dismiss();
                // The callback runs after the delete attempt whichever branch was taken, so
                // callers should refresh their lists from storage rather than assume the delete
                // succeeded.
                if(runOnYes != null)
                    runOnYes.run();
            }
        });
        dialog.setButton2(R.string.import_delete_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    
}
