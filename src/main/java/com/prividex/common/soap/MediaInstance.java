/*
 * Models one media item, an image or a video, that is filled from XML element values, checked and
 * persisted. setValue receives element name/value pairs and stores them, setTreeData copies sender
 * and frame details from a frame, and validateParams checks the result. load and save write the
 * fields in one fixed order after the FlipChannelObject base data. equals matches on the media ID
 * alone, while compare checks most fields, and setFavorite keeps a view port's favorites list in
 * step with the flag.
 */
package com.prividex.common.soap;

import com.prividex.android.timeline.Share;
import com.prividex.common.flipshare.ViewPorts;
import com.prividex.common.utils.FlipException;
import com.prividex.common.utils.StringUtils;
import com.prividex.common.utils.ValidationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public class MediaInstance extends FlipChannelObject
{
	// Allowed orientations
	public static final int ORIENTATION_UNKNOWN = 1;
	/**
	 * Orientations are angles in degrees; quantizeOrientation maps any input to one of these four
	 * or to ORIENTATION_UNKNOWN, whose value 1 is not one of the four quantized results.
	 */
	public static final int ORIENTATION_PORTRAIT = 0;
	public static final int ORIENTATION_LANDSCAPE_INVERTED = 90;
	public static final int ORIENTATION_PORTRAIT_INVERTED = 180;
	public static final int ORIENTATION_LANDSCAPE = 270;

	// Media Types
	public static final String TYPE_IMAGE = "Image";
	public static final String TYPE_VIDEO = "Video";

	/**
	 * Element names that setValue recognises, matched ignoring case against literals of the same
	 * text.
	 */
	public static final String TAG_MEDIAID = "mediaId";
	private static final String TAG_MEDIATYPE = "mediaType";
	private static final String TAG_MEDIATITLE = "mediaTitle";
	private static final String TAG_MEDIADESCRIPTION = "description";
	private static final String TAG_MEDIAURL = "mediaUrl";
	private static final String TAG_HEIGHT = "height";
	private static final String TAG_WIDTH = "width";
	private static final String TAG_DURATION = "duration";
	private static final String TAG_THUMBNAILURL = "thumbnailUrl";
	private static final String TAG_THUMBNAILHEIGHT = "thumbnailHeight";
	private static final String TAG_THUMBNAILWIDTH = "thumbnailWidth";
	private static final String TAG_HIGHBANDWIDTHTOKEN = "highBandwidthToken";
	private static final String TAG_LOWBANDWIDTHTOKEN = "lowBandwidthToken";
	private static final String TAG_CREATED = "created";
	private static final String TAG_SHARED = "shared";
	private static final String TAG_FAVORITE = "favorite";
	private static final String TAG_ORIENTATION = "orientation";
	public static final String TAG_MEDIA_UPLOAD_ID = "uploadId";
	public static final String TAG_MEDIA_ASSET_ID = "assetId";

	/** The globally unique ID of this media instance. */
	public String mediaInstanceId_;

	/** The type of this media instance (video or image). */
	public String type_;

	/** The title of this media instance. */
	public String title_;

	/** The description of this media instance. */
	public String description_ = "";

	/** Whether the favorite flag has changed since it was last reset. */
	public boolean favoriteChanged = false;

	/** The URL of the video or image. */
	public String url_;

	/** The height of the media instance. */
	public int height_;

	/** The width of the media instance. */
	public int width_;

	/** The duration of the media instance. */
	public int duration_;

	/** The URL of the thumbnail of the media instance. */
	public String thumbnailUrl_;

	/** The height of the thumbnail for the media instance. */
	public int thumbnailHeight_;

	/** The width of the thumbnail for the media instance. */
	public int thumbnailWidth_;

	/** Token for Wifi. */
	public String tokenWifi_;

	/** Token for cellular data. */
	public String token3G_;

	/** The date that this media instance was created. */
	public Date created_;

	/** The date that this media instance was shared. */
	public Date shared_;

	/** The number of user views this media instance has received. */
	public int viewCount_;

	/** Whether or not this media instance is a favorite. */
	public boolean favorite_;

	/** The orientation of the media, quantized to one of the ORIENTATION_ values. */
	public int orientation_ = 1;

	/** Whether or not this object was imported. */
	public boolean imported_ = false;

	/** The token used to upload this file. */
	public String uploadToken_ = "";

	/** The associated authorization token. */
	public String authorizationToken_ = "";


	// These fields are copied from the frame in setTreeData.
	public String senderName_ = "";
	public String senderEmail_ = "";
	public String frameId_ = "";
	public String frameName_ = "";
	public boolean isMyChannel_ = false;
	public boolean canSendToFacebook_ = false;
	public boolean canShareByEmail_ = false;
	/**
	 * Within this class isNew_ is only read and written by load, save and compare, never by
	 * setValue or setTreeData.
	 */
	public boolean isNew_ = false;

	public Share parent_;

	/**
	 * Set from the uploadId and assetId elements in setValue or through the accessors at the end
	 * of the class, and kept by load, save and compare.
	 */
	protected String uploadId;
	protected String assetId;

	// File media
	public boolean localFile_ = false;

	// Local file path
	public String localUrl_ = "";

	/**
	 * Download progress state; load and save persist these three fields, but compare ignores them.
	 */
	public int downloadPercent_ = 0;
	public boolean download_ = false;
	public boolean dowloadActive_ = false;

	/**
	 * Dispatches on the element name, ignoring case; unknown names change nothing, and a repeated
	 * name overwrites the earlier value. height is parsed with Integer.parseInt, so a non-numeric
	 * or null value throws NumberFormatException there, while the other numbers go through
	 * StringUtils.parseInt.
	 */
	@Override
	public void setValue(String elementType, String value) throws FlipException {
		if ("mediaId".equalsIgnoreCase(elementType))
			this.mediaInstanceId_ = value;
		else if ("mediaType".equalsIgnoreCase(elementType))
			this.type_ = value;
		else if ("mediaTitle".equalsIgnoreCase(elementType))
			this.title_ = value;
		else if ("description".equalsIgnoreCase(elementType))
			this.description_ = value;
		else if ("mediaUrl".equalsIgnoreCase(elementType))
			this.url_ = value;
		else if ("height".equalsIgnoreCase(elementType))
			this.height_ = Integer.parseInt(value);
		else if ("width".equalsIgnoreCase(elementType))
			this.width_ = StringUtils.parseInt(value);
		else if ("duration".equalsIgnoreCase(elementType))
			this.duration_ = StringUtils.parseInt(value);
		else if ("thumbnailUrl".equalsIgnoreCase(elementType))
			this.thumbnailUrl_ = value;
		else if ("thumbnailHeight".equalsIgnoreCase(elementType))
			this.thumbnailHeight_ = StringUtils.parseInt(value);
		else if ("thumbnailWidth".equalsIgnoreCase(elementType))
			this.thumbnailWidth_ = StringUtils.parseInt(value);
		else if ("highBandwidthToken".equalsIgnoreCase(elementType))
			this.tokenWifi_ = value;
		else if ("lowBandwidthToken".equalsIgnoreCase(elementType))
			this.token3G_ = value;
		else if ("created".equalsIgnoreCase(elementType)) {
			// created also fills shared_ when no shared date has arrived yet, and shared does the
			// same for created_, so either element alone sets both dates. For example, created=A
			// then shared=B gives created A and shared B, while created=A alone gives both A,
			// which lets validateParams pass its check on shared_.
			if (this.shared_ == null)
				this.shared_ = StringUtils.parseDate(value);

			this.created_ = StringUtils.parseDate(value);

		}
		else if ("shared".equalsIgnoreCase(elementType)) {
			if (this.created_ == null)
				this.created_ = StringUtils.parseDate(value);

			this.shared_ = StringUtils.parseDate(value);

		}
		else if ("favorite".equalsIgnoreCase(elementType))
			this.favorite_ = StringUtils.parseBool(value);
		else if ("orientation".equalsIgnoreCase(elementType))
			this.orientation_ = quantizeOrientation(StringUtils.parseInt(value));
		else if ("uploadId".equalsIgnoreCase(elementType))
			this.uploadId = value;
		else if ("assetId".equalsIgnoreCase(elementType))
			this.assetId = value;
	}

	/**
	 * Copies the authorization token plus the frame's sender, ID, name and permission values onto
	 * this instance; frame must not be null, since its fields are read directly.
	 */
	public void setTreeData(String authorizationToken, ViewPort vp, Sender sender, Domain domain, Frame frame) {
		this.authorizationToken_ = authorizationToken;
		this.senderName_ = frame.senderName_;
		this.senderEmail_ = frame.senderEmail_;
		this.frameId_ = frame.frameId_;
		this.frameName_ = frame.name_;
		this.isMyChannel_ = frame.isMyChannel();
		this.canSendToFacebook_ = frame.canSendToFacebook();
		this.canShareByEmail_ = frame.canShareByEmail();
	}

	public void setMediaType(String mt) {
		this.type_ = mt;
	}

	/**
	 * Leaves every field at its default; callers fill it through setValue, setTreeData or load.
	 */
	public MediaInstance()
	{
	}

	/**
	 * Checks run in a fixed order and the first failure throws a FlipException, so the message
	 * names only the first bad field. Media and thumbnail dimensions must be at least 1 and
	 * duration may be 0. shared_ must be set but created_ is not checked, and both tokens must be
	 * non-null and, for videos, non-empty.
	 */
	public void validateParams() throws FlipException
	{
		ValidationUtils.validateGuid(this.mediaInstanceId_);
		validateType(this.type_);

		if (this.title_ == null)
			throw new FlipException(new NullPointerException("Invalid title: (null)"));

		if (this.description_ == null)
			throw new FlipException(new NullPointerException("Invalid description: (null)"));

		if (this.duration_ < 0)
			throw new FlipException(new IllegalArgumentException("Invalid media duration: " + this.duration_));

		if (this.height_ < 1)
			throw new FlipException(new IllegalArgumentException("Invalid media height: " + this.height_));

		if (this.width_ < 1)
			throw new FlipException(new IllegalArgumentException("Invalid media width: " + this.width_));

		if (this.shared_ == null)
			throw new FlipException(new NullPointerException("Invalid shared date: (null)"));

		ValidationUtils.validateURL(this.url_);

		if (this.thumbnailHeight_ < 1)
			throw new FlipException(new IllegalArgumentException("Invalid thumbnail height: " + this.thumbnailHeight_));

		if (this.thumbnailWidth_ < 1)
			throw new FlipException(new IllegalArgumentException("Invalid thumbnail width: " + this.thumbnailWidth_));

		validateToken(this.tokenWifi_);
		validateToken(this.token3G_);
	}

	public boolean isImage()
	{
		return TYPE_IMAGE.equalsIgnoreCase(type_);
	}

	public boolean isVideo()
	{
		return TYPE_VIDEO.equalsIgnoreCase(type_);
	}

	/**
	 * A URL counts only when it is non-null and non-empty; hasLocalUrl applies the same rule to
	 * localUrl_.
	 */
	public boolean hasRemoteUrl() {
		return this.url_ != null && this.url_.length() > 0;
	}

	public boolean hasLocalUrl() {
		return this.localUrl_ != null && this.localUrl_.length() > 0;
	}

	/**
	 * favoriteChanged is raised only when the value actually flips, and it stays true until
	 * setFavoriteChanged(false), so setting the same value twice leaves it alone.
	 */
	public void setFavorite(boolean favorite) {
		if (this.favorite_ != favorite)
			this.favoriteChanged = true;

		this.favorite_ = favorite;

		// Maintain the favorites list of the view port for this authorization token.
		ViewPort vp = (ViewPort) ViewPorts.getInstance().getViewPorts().get(this.authorizationToken_);
		if (vp != null && vp.favorites_ != null) {
			if (this.favorite_) {
				// contains and removeElement go through equals, which compares media IDs only, so
				// another instance with the same ID counts as already present and is the one
				// removed.
				if (!vp.favorites_.contains(this))
					vp.favorites_.addElement(this);
			}
			else {
				if (vp.favorites_.contains(this))
					vp.favorites_.removeElement(this);
			}
		}
	}

	public boolean isFavorite() {
		return this.favorite_;
	}

	public boolean isFavoriteChanged() {
		return favoriteChanged;
	}

	public void setFavoriteChanged(boolean changed) {
		this.favoriteChanged = changed;
	}

	public void setOrientation(int orientation) {
		this.orientation_ = quantizeOrientation(orientation);
	}

	private void validateType(String type) throws FlipException
	{
		if (type == null)
			throw new FlipException(new NullPointerException("Invalid media type: (null)"));

		if ((!TYPE_IMAGE.equalsIgnoreCase(type)) && (!TYPE_VIDEO.equalsIgnoreCase(type)))
			throw new FlipException(new IllegalArgumentException("Invalid media type: " + type));
	}

	/**
	 * Images may carry an empty token but never a null one; a video needs a non-empty token.
	 * isVideo reads type_, so the result depends on the current media type.
	 */
	private void validateToken(String token) throws FlipException
	{
		if (token == null)
			throw new FlipException(new NullPointerException("Invalid token: (null)"));

		if (isVideo() && (token.length() == 0))
			throw new FlipException(new IllegalArgumentException("Invalid token: " + token));
	}

	/**
	 * Band edges are at 45, 135, 225 and 315: 44 gives 0, 45 gives 90, 224 gives 180, 314 gives
	 * 270, and both 350 and 400 give 0, since anything from 315 up wraps to portrait. An input of
	 * 1, the value of ORIENTATION_UNKNOWN, falls in the first band and returns 0.
	 */
	public static int quantizeOrientation(int inputOrientation)
	{
		int retval = ORIENTATION_UNKNOWN;

		// Rounds the angle to the nearest of four orientations;
		// negative input stays unknown.
		if (inputOrientation >= 0)
		{
			if (inputOrientation < 45)
				retval = MediaInstance.ORIENTATION_PORTRAIT;
			else if (inputOrientation < 135)
				retval = MediaInstance.ORIENTATION_LANDSCAPE_INVERTED;
			else if (inputOrientation < 225)
				retval = MediaInstance.ORIENTATION_PORTRAIT_INVERTED;
			else if (inputOrientation < 315)
				retval = MediaInstance.ORIENTATION_LANDSCAPE;
			else
				retval = MediaInstance.ORIENTATION_PORTRAIT;
		}

		return(retval);
	}

	/**
	 * Compares two MediaInstances by their media instance ID only.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;

		if (!(obj instanceof MediaInstance))
			return false;

		MediaInstance mi = (MediaInstance)obj;
		// A null ID on this instance throws NullPointerException; a null ID on the other instance
		// only yields false.
		return this.mediaInstanceId_.equals(mi.mediaInstanceId_);
	}

	/**
	 * Loads the media instance data from a file deserialization stream
	 * @param in The input stream
	 */
	@Override
	public void load(DataInputStream in) throws IOException, FlipException
	{
		// Base fields come first, and each later read must match save field for field in order and
		// type. Adding or reordering a field in one method without the other shifts every
		// following value and corrupts the load.
		super.load(in);

		this.mediaInstanceId_ = readString(in);
		this.type_ = readString(in);
		this.title_ = readString(in);
		this.description_ = readString(in);
		this.duration_ = in.readInt();
		this.height_ = in.readInt();
		this.width_ = in.readInt();
		// Dates are stored as millisecond timestamps, read in shared-then-created order.
		this.shared_ = new Date(in.readLong());
		this.created_ = new Date(in.readLong());
		this.url_ = readString(in);

		this.thumbnailUrl_ = readString(in);
		this.thumbnailWidth_ = in.readInt();
		this.thumbnailHeight_ = in.readInt();

		this.tokenWifi_ = readString(in);
		this.token3G_ = readString(in);

		this.favorite_ = in.readBoolean();
		// The stored angle is quantized again on load, so an unknown orientation saved as 1 comes
		// back as ORIENTATION_PORTRAIT.
		this.orientation_ = quantizeOrientation(in.readInt());

		this.imported_ = in.readBoolean();

		this.uploadToken_ = readString(in);
		this.authorizationToken_ = readString(in);

		this.senderName_ = readString(in);
		this.senderEmail_ = readString(in);
		this.frameId_ = readString(in);
		this.frameName_ = readString(in);
		this.isMyChannel_ = in.readBoolean();
		this.canSendToFacebook_ = in.readBoolean();
		this.canShareByEmail_ = in.readBoolean();
		this.isNew_ = in.readBoolean();

		this.localFile_ = in.readBoolean();
		this.localUrl_ = readString(in);
		this.downloadPercent_ = in.readInt();
		this.download_ = in.readBoolean();
		this.dowloadActive_ = in.readBoolean();

		this.uploadId = readString(in);
		this.assetId = readString(in);
	}

	/**
	 * Saves the object to a serialization stream.
	 * @param out The output stream
	 */
	@Override
	public void save(DataOutputStream out) throws IOException, FlipException
	{
		super.save(out);

		writeString(out, this.mediaInstanceId_);
		writeString(out, this.type_);
		writeString(out, this.title_);
		writeString(out, this.description_);
		out.writeInt(this.duration_);
		out.writeInt(this.height_);
		out.writeInt(this.width_);
		// Both dates must be non-null here, since getTime is called on them; validateParams checks
		// shared_ but not created_, though either date element from setValue sets both.
		out.writeLong(this.shared_.getTime());
		out.writeLong(this.created_.getTime());
		writeString(out, this.url_);

		writeString(out, this.thumbnailUrl_);
		out.writeInt(this.thumbnailWidth_);
		out.writeInt(this.thumbnailHeight_);

		writeString(out, this.tokenWifi_);
		writeString(out, this.token3G_);

		out.writeBoolean(this.favorite_);
		out.writeInt(this.orientation_);

		out.writeBoolean(this.imported_);
		writeString(out, this.uploadToken_);
		writeString(out, this.authorizationToken_);

		writeString(out, this.senderName_);
		writeString(out, this.senderEmail_);
		writeString(out, this.frameId_);
		writeString(out, this.frameName_);
		out.writeBoolean(this.isMyChannel_);
		out.writeBoolean(this.canSendToFacebook_);
		out.writeBoolean(this.canShareByEmail_);
		out.writeBoolean(this.isNew_);

		out.writeBoolean(this.localFile_);
		writeString(out, localUrl_);
		out.writeInt(this.downloadPercent_);
		out.writeBoolean(this.download_);
		out.writeBoolean(this.dowloadActive_);

		writeString(out, this.uploadId);
		writeString(out, this.assetId);
	}

	/**
	 * Compares the base data, then every persisted field except orientation_ and the local-file
	 * and download fields, stopping at the first mismatch. Unlike equals, two instances with the
	 * same ID but different titles compare false.
	 */
	@Override
	public boolean compare(Object object)
	{
        if (!super.compare(object))
        	return false;

        if (!(object instanceof MediaInstance))
        	return false;

        MediaInstance mi = (MediaInstance)object;

        if (!StringUtils.compare(mi.mediaInstanceId_, this.mediaInstanceId_))
        	return false;

        if (!StringUtils.compare(mi.type_, this.type_))
        	return false;

        if (!StringUtils.compare(mi.title_, this.title_))
        	return false;

        if (!StringUtils.compare(mi.description_, this.description_))
        	return false;

        if (!StringUtils.compare(mi.url_, this.url_))
        	return false;

        if (!StringUtils.compare(mi.thumbnailUrl_, this.thumbnailUrl_))
        	return false;

        if (!StringUtils.compare(mi.tokenWifi_, this.tokenWifi_))
        	return false;

        if (!StringUtils.compare(mi.token3G_, this.token3G_))
        	return false;

        if (!StringUtils.compare(mi.uploadToken_, this.uploadToken_))
        	return false;

        if (!StringUtils.compare(mi.authorizationToken_, this.authorizationToken_))
        	return false;

        if (!StringUtils.compare(mi.senderName_, this.senderName_))
        	return false;

        if (!StringUtils.compare(mi.senderEmail_, this.senderEmail_))
        	return false;

        if (!StringUtils.compare(mi.frameId_, this.frameId_))
        	return false;

        if (!StringUtils.compare(mi.frameName_, this.frameName_))
        	return false;

        if (mi.duration_ != this.duration_)
        	return false;

        if (mi.height_ != this.height_)
        	return false;

        if (mi.width_ != this.width_)
        	return false;

        if (mi.thumbnailWidth_ != this.thumbnailWidth_)
        	return false;

        if (mi.thumbnailHeight_ != this.thumbnailHeight_)
        	return false;

        if (mi.favorite_ != this.favorite_)
        	return false;

        if (mi.imported_ != this.imported_)
        	return false;

        if (mi.isMyChannel_ != this.isMyChannel_)
        	return false;

        if (mi.canSendToFacebook_ != this.canSendToFacebook_)
        	return false;

        if (mi.canShareByEmail_ != this.canShareByEmail_)
        	return false;

        if (mi.isNew_ != this.isNew_)
        	return false;

        // Both sides' dates must be non-null, as getTime is called on each.
        if (mi.shared_.getTime() != this.shared_.getTime())
        	return false;

        if (mi.created_.getTime() != this.created_.getTime())
        	return false;

        if (!StringUtils.compare(mi.uploadId, this.uploadId))
        	return false;

        if (!StringUtils.compare(mi.assetId, this.assetId))
        	return false;

        return true;
	}

	/**
	 * Compares two vectors of media instances.
	 * @param v1 The first vector
	 * @param v2 The second vector
	 * @return True if the vectors are equal, False otherwise
	 */
	public static boolean compareVectors(Vector v1, Vector v2)
	{
		// Elements are compared with compare rather than equals, so a vector entry that is not a
		// MediaInstance never matches.
		return ValidationUtils.compareVectors(v1, v2, new ValidationUtils.IVectorComparator()
		{
			/**
			 * Compares two objects and returns true if they are equal, false if not.
			 */
			@Override
			public boolean compare(Object o1, Object o2)
			{
				if (!(o1 instanceof MediaInstance))
					return false;

				if (!(o2 instanceof MediaInstance))
					return false;

				MediaInstance mi1 = (MediaInstance)o1;
				MediaInstance mi2 = (MediaInstance)o2;
				return mi1.compare(mi2);
			}
		});
	}

	/**
	 * Plain accessors for the protected upload and asset IDs; no checks are applied.
	 */
	public String getUploadId() {
		return this.uploadId;
	}

	public void setUploadId(String upload) {
		this.uploadId = upload;
	}

	public String getAssetId() {
		return this.assetId;
	}

	public void setAssetId(String asset) {
		this.assetId = asset;
	}
}
