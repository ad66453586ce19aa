package com.prividex.common.youtube;

import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.OnUploadProgressListener;

import java.io.IOException;

/**
 * Uploads a video to YouTube with a direct upload of the Google data API: the Atom entry with the
 * video's details and the file go together in one signed multipart/related POST (doUpload).
 */
public abstract class YouTubeUploadAgent
{
	private static final String UPLOAD_URL = "http://uploads.gdata.youtube.com/feeds/api/users/default/uploads";
	/**
	 * formatMetadata puts the values into {0} to {3} as they are, so upload escapes the text
	 * values first. {3} gets PRIVATE or nothing.
	 */
	private static final String METADATA_TEMPLATE =
		"<?xml version=\"1.0\"?>"
		+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
		+ " xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"
		+ "<media:group>"
		+ "<media:title type=\"plain\">{0}</media:title>"
		+ "<media:description type=\"plain\">{1}</media:description>"
		+ "<media:category scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\">{2}</media:category>"
		+ "{3}"
		+ "</media:group>"
		+ "</entry>";
	private static final String PRIVATE = "<yt:private/>";

	private YouTubeSession session_;
	private Object context_;
	private OnUploadProgressListener listener_;

	public YouTubeUploadAgent(YouTubeSession session, Object context)
	{
		session_ = session;
		context_ = context;
	}

	public Object getContext()
	{
		return context_;
	}

	public void setUploadProgressListener(OnUploadProgressListener listener)
	{
		listener_ = listener;
	}

	/** Uploads the media's file with its details; throws on any failure. */
	public void upload(MediaInstance media) throws IOException
	{
		// The privacy value is markup itself, so it is the one value not escaped.
		String metadata = formatMetadata(METADATA_TEMPLATE, escape(getTitle(media)), escape(getDescription(media)),
				escape(getCategory(media)), isPrivate(media) ? PRIVATE : "");
		doUpload(session_, UPLOAD_URL, media, metadata);
	}

	/** Reports the bytes of the file sent so far. */
	protected void notifyUploadProgress(long count)
	{
		// The listener is optional and must be set before upload to receive counts.
		if (listener_ != null) {
			listener_.onUploadProgress(count);
		}
	}

	private static String escape(String s)
	{
		// A missing value gives an empty element, e.g. <media:description
		// type="plain"></media:description>.
		if (s == null) {
			return "";
		}
		// '&' is replaced first, so the '&' of the entities added after it is not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Posts the metadata (an Atom entry) and the media's file to url, signed by session. */
	protected abstract void doUpload(YouTubeSession session, String url, MediaInstance media, String metadata) throws IOException;

	/** Fills {0} title, {1} description, {2} category and {3} privacy element into template. */
	protected abstract String formatMetadata(String template, String title, String description, String category, String privacy);
	protected abstract String getCategory(MediaInstance media);
	protected abstract String getDescription(MediaInstance media);
	protected abstract String getFileName(MediaInstance media);
	protected abstract String getTitle(MediaInstance media);
	protected abstract boolean isPrivate(MediaInstance media);
}
