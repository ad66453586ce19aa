package com.prividex.android.utils;

import android.app.Activity;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import com.prividex.android.settings.ImportedMediaProvider;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.log.Logger;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.FlipException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Scans for photos and videos on the SD card and in internal memory.
 * The results are returned as instances of 
 * {@link com.prividex.common.soap.MediaInstance MediaInstance}.
 */
public class MediaScanner {

  /**
   * Column where the date added is present.
   */
  private static final int COLUMN_DATE_ADDED = 3;
  
  /**
   * Column where the date taken is present.
   */
  private static final int COLUMN_DATE_TAKEN = 2;
  
  /**
   * Column where the media identifier is present.
   */
  private static final int COLUMN_ID = 0;
  
  /**
   * Column where the media title is present.
   */
  private static final int COLUMN_TITLE = 1;
  
  /**
   * Column where the media orientation is present.
   */
  private static final int COLUMN_ORIENTATION = 4;
  
  /**
   * Column where the media duration is present.
   */
  private static final int COLUMN_DURATION = 4;
  
  /**
   * Column media path is present.
   */
  private static final int COLUMN_DATA = 5;

  /**
   * Date taken value is already in milliseconds.
   */
  private static final boolean DATE_TAKEN_MILLISECONDS = true;
  
  /**
   * Date added value is in seconds and must be converted to milliseconds.
   */
  private static final boolean DATE_ADDED_MILLISECONDS = false;

  /**
   * Columns to query for in the image content resolver.
   */
  private static final String[] PHOTO_COLUMNS = new String[] { BaseColumns._ID,
      Images.Media.TITLE,
      Images.Media.DATE_TAKEN,
      Images.Media.DATE_ADDED,
      Images.Media.ORIENTATION,
      Images.Media.DATA
  };
  
  /**
   * Columns to query for in the video content resolver.
   */
  private static final String[] VIDEO_COLUMNS = new String[] { BaseColumns._ID,
      Video.Media.TITLE,
      Video.Media.DATE_TAKEN,
      Video.Media.DATE_ADDED,
      Video.Media.DURATION,
      Video.Media.DATA
  };

  /**
   * The maximum size for the generated thumbnail.
   */
  private static final int THUMBNAIL_MAX_WIDTH = 192;
  
  /**
   * The maximum size for the generated thumbnail.
   */
  private static final int THUMBNAIL_MAX_HEIGHT = 192;
    
  /**
   * Listener that must be notified when a media item is found.
   */
  private OnMediaChangedListener mediaListener_ = new DefaultOnMediaChangedListener();
  
  /**
   * Is the scanner still running?
   */
  private boolean run_ = true;  
  
  /**
   * Set when a media store could not be read completely during the current scan.
   */
  private boolean storeFailed_ = false;
  
  private Activity context_;
  private ImportedMediaProvider provider_;
  
  /**
   * Shared across all scanner instances and threads, so every access goes through a lock on this
   * map. Keys are file names and values are orientations waiting for their imported file to
   * arrive.
   */
  private static HashMap<String, Integer> pendingOrientationParameter_ = new HashMap<String, Integer>();
  
  /**
   * Lower-cased folder names. A media path is kept only if it contains one of these as a substring
   * (see filter). Slots 0 to 2 come from Environment or fallback names, and slot 3 is always
   * "flipshare".
   */
  private String[] mediaFolders;
  
  /**
   * Creates a new {@code MediaScanner} instance with the specified context to 
   * provide role information for gathering various metadata from the storage
   * present on the device.
   * 
   * @param context the activity acting as context for this component
   */
	public MediaScanner(Activity context) {
		context_ = context;
		provider_ = new ImportedMediaProvider(context_);
		
		mediaFolders = new String[4];
		
		// Environment is read by reflection so this class still loads on platforms where the
		// DIRECTORY_* fields do not exist. Below this version the fixed fallback names are used
		// directly.
		if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_2) {
			Field[] fields = Environment.class.getFields();
			
			for(Field f : fields) {
				if (f.getName().equalsIgnoreCase("DIRECTORY_MOVIES")) {
					try {
						// The field is static, so the argument to get is ignored. The value is
						// lower-cased because filter compares it against a lower-cased path.
						mediaFolders[0] = ((String) f.get(Environment.class)).toLowerCase();
					} catch (IllegalAccessException e) {
					}
				} else if (f.getName().equalsIgnoreCase("DIRECTORY_PICTURES")) {
					try {
						mediaFolders[1] = ((String) f.get(Environment.class)).toLowerCase();
					} catch (IllegalAccessException e) {
					}
				} else if (f.getName().equalsIgnoreCase("DIRECTORY_DCIM")) {
					try {
						mediaFolders[2] = ((String) f.get(Environment.class)).toLowerCase();
					} catch (IllegalAccessException e) {
					}
				}
			}
			
			// Fallbacks for any field that was absent or unreadable, so filter never meets a null
			// folder.
			if (mediaFolders[0] == null) {
				mediaFolders[0] = "movies";
			}
			if (mediaFolders[1] == null) {
				mediaFolders[1] = "pictures";
			}
			if (mediaFolders[2] == null) {
				mediaFolders[2] = "dcim";
			}
		}
		else {
			mediaFolders[0] = "movies";
			mediaFolders[1] = "pictures";
			mediaFolders[2] = "dcim";
		}
		
		mediaFolders[3] = "flipshare";
	}
	
  /**
   * Specifies the listener which will receive notification on the media items
   * that are found on the SD card.
   * 
   * @param listener The listener to be notified on the retrieval of each media
   *                 item found on the SD card.
   */
  public void setOnMediaChangedListener(OnMediaChangedListener listener) {
    // A null listener is replaced rather than stored, so scan can always call mediaListener_
    // without a null check.
    if (listener == null) {
      Logger.w("MediaScanner.setOnmediaChangedListener: received null listener, forcing default one");
      listener = new DefaultOnMediaChangedListener();
    }
    mediaListener_ = listener;
  }
	
  /**
   * Scans the SD card and internal memory for photos and videos and notifies
   * listeners about each found item.
   */
	public void scan() {
	  // we must map each imported media to it's MediaStore key
    run_ = true;
    storeFailed_ = false;
    // Keyed by content URI string. This is the same value later stored in MediaInstance.localUrl_,
    // so imports can be matched against it.
    HashMap<String, MediaEntry> media = new HashMap<String, MediaEntry>();
    List<MediaEntry> media_list = new ArrayList<MediaEntry>();
    
    // we query the content resolvers to retrieve the photos and videos on the disk
    scan(media_list, media, PHOTO_COLUMNS, Images.Media.EXTERNAL_CONTENT_URI, true);
    // Every store below adds to the same map and list. A URI seen twice is overwritten in the map
    // but appears twice in the list.
    scan(media_list, media, VIDEO_COLUMNS, Video.Media.EXTERNAL_CONTENT_URI, false);
    scan(media_list, media, PHOTO_COLUMNS, Images.Media.INTERNAL_CONTENT_URI, true);
    // "phoneStorage" is a volume name passed straight to the media store. If the query returns no
    // cursor or throws, that store just contributes nothing.
    scan(media_list, media, PHOTO_COLUMNS, Images.Media.getContentUri("phoneStorage"), true);
    scan(media_list, media, VIDEO_COLUMNS, Video.Media.INTERNAL_CONTENT_URI, false);
    scan(media_list, media, VIDEO_COLUMNS, Video.Media.getContentUri("phoneStorage"), false);
    
    // we retrieve the list of imports
    Vector<MediaInstance> imports = ViewPorts.getInstance().getImported();
    HashMap<String, MediaInstance> import_map = new HashMap<String, MediaInstance>();
    
    // we go through the media to remove the imports that are not currently on the disk
    // we also remove the files that have the same path 
    // but a different timestamp (which means they have been replaced since the last import)
    for (int i= 0; run_ && i < imports.size(); i++) {
      MediaInstance media_import = imports.elementAt(i);
      // A lookup miss means the file was not found in any queried store, or was left out by
      // filter.
      MediaEntry scanned_media = media.get(media_import.localUrl_);
      if (scanned_media == null && storeFailed_) {
        // a store could not be read completely, so the import is kept
        import_map.put(media_import.localUrl_, media_import);
      }
      else if (scanned_media == null) {
      	// we have not found the local url in the Media Store
      	// we remove it from the list
        Logger.i("[MediaScanner] Removing " + media_import.localUrl_);
        removeImport(media_import);
      }
      else if (!scanned_media.taken_.equals(media_import.created_)) {
      	// we have found the local url in the Media Store
      	// but the creation date is not the same
      	// we remove it from the list
        Logger.i("[MediaScanner] Removing (replacing) " + media_import.localUrl_);
        removeImport(media_import);
      }
      else {
      	// the media is on the device and was not modified since the last import
        import_map.put(media_import.localUrl_, media_import);
      }
    }
    
    // we sort in descending date taken order
    Collections.sort(media_list, new Comparator() {
      // Arguments are swapped (e2 before e1) to give newest-first order. taken_ is never null here
      // because scan falls back to added_.
      public int compare(Object o1, Object o2) {
        MediaEntry e1 = (MediaEntry) o1;
        MediaEntry e2 = (MediaEntry) o2;
        return e2.taken_.compareTo(e1.taken_);
      }
    });
    
    // we add the media that are currently on the SD card but not in the Library
    // we can now start add media
    Iterator<MediaEntry> itr = media_list.iterator();
    // A stop request takes effect between items. Items already passed to addMedia stay added.
    while (run_ && itr.hasNext()) {
      MediaEntry entry = itr.next();
      addMedia(entry, import_map);
    }
	}
	
	/**
	 * Uses the specified set of columns and content URI to retrieve media
	 * items from the SD card and creates a {@link MediaEntry MediaEntry} 
	 * object for each item.
	 * 
	 * @param mediaList list of retrieved media items placed sequentially
	 * @param media list of retrieved media items placed in a hash map
	 * @param columns set of columns to use for querying the content provider
	 * @param baseUri content URI to use for querying the content provider
	 * @param image flag whether the media items are images
	 */
	private void scan(List<MediaEntry> mediaList, HashMap<String, MediaEntry> media, String[] columns, Uri baseUri, boolean image) {
    try {
      // managedQuery ties the cursor to the activity lifecycle. A stale or closed cursor shows up
      // as the exceptions caught below.
      Cursor c = context_.managedQuery(baseUri, columns, null, null, Images.Media.DATE_TAKEN + " DESC");
      
      if (c == null) {
        Logger.w("No media found for " + baseUri);
        return;
      }
      
      // If the cursor is empty, or a stop was already requested, no rows are read and the cursor
      // is still closed.
      if (run_ && c.moveToFirst()) {
        do {
          Uri uri = Uri.withAppendedPath(baseUri, c.getString(COLUMN_ID));
          MediaEntry entry = new MediaEntry();
          entry.uri_ = uri.toString();
          entry.image_ = image;
          entry.title_ = c.getString(COLUMN_TITLE);
          // DATE_TAKEN is stored in milliseconds and DATE_ADDED in seconds, so the two calls pass
          // different flags.
          entry.taken_ = getDate(c.getString(COLUMN_DATE_TAKEN), DATE_TAKEN_MILLISECONDS);
          entry.added_ = getDate(c.getString(COLUMN_DATE_ADDED), DATE_ADDED_MILLISECONDS);
          
          // Missing or unparsable dates fall back in a chain: added becomes now, and taken becomes
          // added. This keeps both non-null for the sort and the import comparison.
          if (entry.added_ == null) {
            entry.added_ = new Date();
          }
          if (entry.taken_ == null) {
            entry.taken_ = entry.added_;
          }
          
          // The columns at index 4 differ by media type: duration for videos, orientation for
          // images (see the column arrays).
          if (!image) {
            entry.duration_ = getDuration(c.getString(COLUMN_DURATION));
            entry.path_ = c.getString(COLUMN_DATA);
          }
          else {
            entry.path_ = c.getString(COLUMN_DATA);
            try {
              String orientation= c.getString(COLUMN_ORIENTATION);
              entry.orientation_ = Integer.parseInt(orientation);
            }
            catch (NumberFormatException ex) {
              entry.orientation_ = 0;
            }
          }
          // Rows whose path lies outside the known folders are dropped here. Their imports then
          // count as missing in scan().
          if (filter(entry)) {
            media.put(entry.uri_, entry);
            mediaList.add(entry);
          }
        } while (run_ && c.moveToNext());
      }
      
      // On an exception the cursor is not closed here. It is left to the activity that manages it.
      context_.stopManagingCursor(c);
      c.close();
    } catch (IllegalStateException e) {
      storeFailed_ = true;
    } catch (StaleDataException e) {
      storeFailed_ = true;
    } catch (IllegalArgumentException e) {
      Logger.w("Media store not available for " + baseUri);
    }
	}
	
	/**
	 * Filters out those media items which are not found in one of the
	 * media folders.
	 * 
	 * @param entry the media entry to be checked
	 * @return flag to signal whether the media item was found in the specified
	 *           folders
	 */
	private boolean filter(MediaEntry entry) {
	  // A row with no path can never match a folder, so it is always excluded.
	  if (entry.path_ != null) {
		for (String folder : mediaFolders) {
      	  final String tmp = entry.path_.toLowerCase();		
      	  // This is a plain substring test anywhere in the path. For example, "/sdcard/DCIM/x.jpg"
      	  // matches "dcim", and so does any path that merely contains those letters.
      	  final int index = tmp.indexOf(folder);
      	  if (index != -1) {
      		return true;
      	  }
		}
		return false;
	  }
	  else {
	    return false;
	  }
	}
	
	/**
	 * Requests the system media scanner to scan the specified file and
	 * rescans all media once it has completed.
	 * 
	 * @param uri file to be scanned
	 */
  public void scan(String uri) {
    // The client needs a reference to its own connection, so conn_ is set after construction and
    // before connect().
    class ScannerClient implements MediaScannerConnectionClient {

      MediaScannerConnection conn_;

      public void onMediaScannerConnected() {
        conn_.scanFile(uri, null);
      }

      /**
       * Runs on whatever thread the scanner connection calls back on. A full scan then runs there,
       * not on the caller's thread.
       */
      public void onScanCompleted(String path, Uri uri) {
        Logger.v("scanned completed: " + path + ": " + uri);
        conn_.disconnect();
        conn_ = null;
        MediaScanner.this.scan();
      }
    }
    ScannerClient client = new ScannerClient();
    client.conn_ = new MediaScannerConnection(context_, client);
    // Returns before the file is scanned. The log below does not mean the scan has finished.
    client.conn_.connect();
    Logger.v("MediaScanner scanned " + uri);
  }
  
  /**
   * Stops the scanning procedure for media items.
   */
  public void stopScanning() {
    run_ = false;
  }
  
  /**
   * Adds the specified media item to the Library by notifying the listener 
   * and creating a media thumbnail.
   * 
   * @param entry media item to be added to the Library
   * @param imports list of items already in the Library
   */
  public void addMedia(MediaEntry entry, HashMap<String, MediaInstance> imports) {
    // Media already imported and unchanged is skipped, so no duplicate instance and thumbnail are
    // made.
    MediaInstance media = imports.get(entry.uri_);
    if (media == null) {
      // we query for that image
      media = new MediaInstance();
      // A new random id on every call. The same file found again after its import was removed gets
      // a different id.
      media.mediaInstanceId_ = UUID.randomUUID().toString();
      media.title_ = entry.title_;
      media.shared_ = entry.added_;
      if (entry.taken_ != null) {
        media.created_= entry.taken_;
      }
      else {
        media.created_= entry.added_;
      }
      media.localUrl_ = entry.uri_;
      media.favorite_ = false;
      media.canSendToFacebook_ = false;
      media.canShareByEmail_ = false;
      media.localFile_ = true;
      media.isNew_ = false;
      
      boolean found = false;
      
      if (entry.image_) {
        if (queryImage(entry, media)) {
          found = true;
        }
      }
      else {
        if (queryVideo(entry, media)) {
          found = true;
        }
      }
      
      // The listener is told only when metadata and thumbnail were both produced. Failures are
      // dropped without notice.
      if (found) {
        mediaListener_.onMediaFound(media);
      }
    }
  }
	
  /**
   * Queries the media store for photo meta data.
   * 
   * @param entry the media item used to retrieve the meta data
   * @param media the MediaInstance of the media record
   * @return flag to signal whether the meta data and the thumbnail
   *          could be retrieved
   */
  private boolean queryImage(MediaEntry entry, MediaInstance media) {
    try {
      Uri uri = Uri.parse(entry.uri_);
      // Only the bounds are read first, to get the full image size before decoding a smaller
      // bitmap.
      Rect bounds = ImageUtils.getBitmapRect(context_, uri);
      
      if (bounds == null) {
        return false;
      }
      
      media.type_ = "Image";
      media.duration_= 0;
      media.height_= bounds.height();
      media.width_= bounds.width();
      
      // This is a target size for the decode, not a crop. The decoded bitmap is resized again in
      // generateThumbnail.
      Rect rect = new Rect(0, 0, THUMBNAIL_MAX_WIDTH, THUMBNAIL_MAX_HEIGHT);
      Bitmap bitmap = ImageUtils.loadBitmap(context_, uri, rect);
      if (bitmap == null) {
        return false;
      }
      
      // Rotation happens before thumbnail generation, so the stored thumbnail and its width and
      // height are upright.
      if (entry.orientation_ != 0) {
        Bitmap rotated = ImageUtils.rotateBitmap(bitmap, entry.orientation_);
        if (rotated == null) {
          return false;
        }
        // The source is recycled only once rotation has succeeded. On failure the original bitmap
        // is simply left behind.
        bitmap.recycle();
        bitmap = rotated;
      }
      
      generateThumbnail(media, bitmap);
      return true;
    }
    catch (FileNotFoundException ex) {
      Logger.e("Error while scanning \"" + entry.uri_ + "\"", ex);
      return false;
    }
    catch (IOException ex) {
      Logger.e("Error while scanning \"" + entry.uri_ + "\"", ex);
      return false;
    }
    catch (FlipException ex) {
      Logger.e("Error while scanning \"" + entry.uri_ + "\"", ex);
      return false;
    }
  }
  
  /**
   * Queries the media store for video data.
   * 
   * @param entry the media item used to retrieve the meta data
   * @param media the MediaInstance of the media record
   * @return flag to signal whether the meta data and the thumbnail
   *          could be retrieved
   */
  private boolean queryVideo(MediaEntry entry, MediaInstance media) {
    media.type_ = "Video";
    // The store's duration is used first. getMediaInformation reads it from the file only when
    // this is 0.
    media.duration_ = entry.duration_;
    setPendingParameter(media, entry.path_);
    try {
      return getMediaInformation(media, entry.path_);
    } catch (Exception ex) {
      Logger.e("Error while scanning \"" + entry.uri_ + "\"", ex);
      return false;
    }
  }
  
  /**
   * Retrieves the media information based on a captured video frame.
   * 
   * @param media the MediaInstance of the media record
   * @param filename the path of the video file
   * @return flag to signal whether the meta data and the thumbnail
   *          could be retrieved
   * @throws IOException
   */
  private boolean getMediaInformation(MediaInstance media, String filename) throws IOException {
    Bitmap bitmap = null;
    String duration = null;
    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    
    try {
      mmr.setDataSource(filename);
      bitmap = mmr.getFrameAtTime();
      if (media.duration_ == 0) {
        // retrieve the video duration from the file metadata
        duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      }
      mmr.release();
    } catch (RuntimeException ex) {
      // If the retriever throws, release() is skipped.
      return false;
    }
    
    if (bitmap == null) {
      Logger.w("Could not load frame from: " + filename);
      return false;
    }
    
    media.width_= bitmap.getWidth();
    media.height_= bitmap.getHeight();
    try {
      generateThumbnail(media, bitmap);
    }
    catch (FlipException ex) {
      Logger.w("Could not generate thumbnail from: " + filename);
      return false;
    }
    
    if (media.duration_ == 0) {
      // getDuration turns milliseconds into whole seconds. For example, "65400" becomes 65.
      media.duration_ = getDuration(duration);
    }
    return true;
  }
  
  /**
   * Generates a thumbnail for the provided media item and
   * stores it in place to be picked up when the item is added to the
   * Library.
   * 
   * @param media represents the media item having a full resolution version ready for
   *              thumbnail generation
   * @param bitmap the thumbnail version of the media item
   * @throws IOException
   * @throws FlipException
   */
  private void generateThumbnail(MediaInstance media, Bitmap bitmap) throws IOException, FlipException {
    // The final argument is passed to ImageUtils unchanged. Width and height are read from the
    // result, so they reflect the actual thumbnail size.
    Bitmap copy = ImageUtils.resizeBitmap(bitmap, THUMBNAIL_MAX_WIDTH, THUMBNAIL_MAX_HEIGHT, true);
    
    if (copy == null) {
      Logger.w("Could not generate thumbnail from: " + media.localUrl_);
      // A failed resize returns without an exception, so callers still report success even though
      // no thumbnail was written.
      return;
    }
    
    media.thumbnailWidth_= copy.getWidth();
    media.thumbnailHeight_ = copy.getHeight();
    
    OutputStream os = ImageUtils.createThumbnail(context_, media);
    // PNG is lossless, so the quality value 90 has no effect on the output.
    copy.compress(CompressFormat.PNG, 90, os);
    os.flush();
    os.close();
    copy.recycle();
  }
  
  /**
   * Notifies the listener to remove the imported media item from the
   * Library and removes the item thumbnail from the device storage.
   * 
   * @param media the import to be removed
   */
  private void removeImport(MediaInstance media) {
    // The listener is told first. Thumbnail removal is best effort and only logs on I/O failure.
    mediaListener_.onMediaRemoved(media);
    try {
      ImageUtils.removeThumbnail(context_, media);
    }
    catch (IOException ex) {
      Logger.e("Error while removing \"" + media.mediaInstanceId_ + "\"");
    }
  }
  
  /**
   * Converts the provided date string to a {@code java.util.Date} object.
   * 
   * @param value the date string to be converted to a {@code java.util.Date}
   * @param milliseconds flag to signal whether the string represents milliseconds
   * @return the date object
   */
  private Date getDate(String value, boolean milliseconds) {
    Date result=null;
    
    if (value != null) {
      try {
        // Seconds are multiplied by 1000, for example "1300000000" becomes 1300000000000 ms. A
        // long is used so the product does not overflow.
        long time = Long.parseLong(value);
        if (!milliseconds) {
          time *= 1000;
        }
        
        // Every date passes through the same GMT conversion, so dates from the store and stored
        // import dates compare consistently.
        result = MiscUtils.toGMT(new Date(time));
      }
      catch (NumberFormatException ex) {
        Logger.e("Invalid date format: " + value, ex);
      }
    }
    
    return result;
  }
  
  /**
   * Converts the media duration to seconds.
   * 
   * @param value the duration to be converted in milliseconds 
   * @return the media duration in seconds
   */
  private int getDuration(String value) {
    int result=0;
    
    if (value != null) {
      try {
        // Integer division drops any part of a second, and values under 1000 ms become 0. A value
        // too large for int falls into the catch and gives 0.
        result = Integer.parseInt(value) / 1000;
      }
      catch (NumberFormatException ex) {
        Logger.e("Invalid duration format: " + value, ex);
      }
    }
    
    return result;
  }
  
  /**
   * Represents the listener on the retrieval of the media items.
   */
  public interface OnMediaChangedListener {
    /**
     * Called upon successful retrieval of the meta data for a media 
     * item.
     * 
     * @param media the meta data retrieved for the media
     */
    void onMediaFound(MediaInstance media);
    
    /**
     * Called when a media item is no longer available on the SD card.
     * 
     * @param media the media which is no longer available
     */
    void onMediaRemoved(MediaInstance media);
  }
  
  /**
   * Models the default listener on the retrieval of the media items.
   */
  private class DefaultOnMediaChangedListener implements OnMediaChangedListener {
    
    /**
     * Called upon successful retrieval of the meta data for a media 
     * item.
     * 
     * @param media the meta data retrieved for the media
     */
    public void onMediaFound(MediaInstance media) {
      // This default listener applies changes immediately. MediaScannerTask replaces it with a
      // batching listener.
      ViewPorts.getInstance().addImported(media, provider_);
      Logger.d("[MediaScanner] Adding " + media.localUrl_);
    }

    /**
     * Called when a media item is no longer available on the SD card.
     * 
     * @param media the media which is no longer available
     */
    public void onMediaRemoved(MediaInstance media) {
      ViewPorts.getInstance().removeImported(media, provider_);
    }
  }
  
  /**
   * Represents the holder for the meta data.
   */
  private class MediaEntry {
    String uri_;
    boolean image_;
    String title_;
    String path_;
    Date taken_;
    Date added_;
    int duration_;
    int orientation_;
  }

  /**
   * Adds a pending parameter so 
   * it can be set when the imported media file is received.
   * 
   * @param id the name of the file
   * @param value the orientation of the file
   */
  public static void addPendingParameter(String id, int value) {
    synchronized (pendingOrientationParameter_) {
      pendingOrientationParameter_.put(id, value);
      Logger.i("added |" + id + "|" + value);
    }
  }
  
  /**
   * Sets the pendingParameter for the newly imported file and removes the parameter
   * from the pendingParameters list.
   * 
   * @param media - the newly imported file
   * @param id - the id of the newly imported file
   */
  public static void setPendingParameter(MediaInstance media, String id) {
    synchronized (pendingOrientationParameter_) {
      // The value is removed once applied, so each pending orientation is used at most once.
      if (pendingOrientationParameter_.keySet().contains(id)) {
        int value = pendingOrientationParameter_.get(id);
        pendingOrientationParameter_.remove(id);
        media.setOrientation(value);
        Logger.i("orientation of " + id + " is " + value);
      }
    }
  }
}
