package com.prividex.common.youtube;

import java.util.Arrays;
import java.util.List;

/** Title, description, category and privacy of a video to upload to YouTube. */
public class YouTubeVideoInfo
{
	/**
	 * Parallel to CATEGORY_TERMS: the label at index i maps to the term at index i, e.g. "Gaming"
	 * to "Games". Both must keep the same order and length.
	 */
	private static final String[] CATEGORY_LABELS = {
		"Film & Animation", "Autos & Vehicles", "Music", "Pets & Animals", "Sports",
		"Travel & Events", "Gaming", "Comedy", "People & Blogs", "News & Politics",
		"Entertainment", "Education", "Howto & Style", "Nonprofits & Activism", "Science & Technology" };
	private static final String[] CATEGORY_TERMS = {
		"Film", "Autos", "Music", "Animals", "Sports",
		"Travel", "Games", "Comedy", "People", "News",
		"Entertainment", "Education", "Howto", "Nonprofit", "Tech" };

	private String title_;
	private String description_;
	private String category_;
	private boolean private_;

	/** category is one of getCategoriesLabels() or a YouTube category term. */
	public YouTubeVideoInfo(String title, String description, String category, boolean priv)
	{
		title_ = title;
		description_ = description;
		category_ = category;
		private_ = priv;
	}

	/** The labels to offer, in the order of the category terms. */
	public static List<String> getCategoriesLabels()
	{
		// The list is fixed-size: add and remove throw UnsupportedOperationException.
		return Arrays.asList(CATEGORY_LABELS);
	}

	public String getTitle()
	{
		return title_;
	}

	public String getDescription()
	{
		return description_;
	}

	/** Returns the YouTube category term of the chosen category. */
	public String getCategory()
	{
		int i = Arrays.asList(CATEGORY_LABELS).indexOf(category_);
		// Labels must match exactly, case included. Anything else, such as the term "Tech" or
		// null, passes through unchanged.
		return i != -1 ? CATEGORY_TERMS[i] : category_;
	}

	public boolean isPrivate()
	{
		return private_;
	}
}
