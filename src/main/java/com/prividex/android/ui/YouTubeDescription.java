/*
 * Collects a title, description and category for each video shared to YouTube, then starts one
 * upload per video. info_ holds one Info per entry of mediaToShare_, in the same order. The form
 * shows only the entry at currentInfo_, so switching entries, removing media and starting the
 * share each copy the fields back into that entry first. startSharing uses the media's own title
 * when the entered title is blank and the stored YouTube session for every transfer.
 */
package com.prividex.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.prividex.android.settings.FlipSettings;
import com.prividex.android.utils.MediaTracker;
import com.prividex.android.utils.MediaTrackerShareByYouTube;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.youtube.YouTubeSession;
import com.prividex.common.youtube.YouTubeVideoInfo;

import java.util.List;
import java.util.Vector;

public class YouTubeDescription extends ShareDetailsScreen {
	
	private static final String PARAM_TITLE = "title";
	private static final String PARAM_DESCRIPTION = "description";
	private static final String PARAM_CATEGORY = "category";


	/**
	 * Per-video form values; category_ is a spinner position, not a label.
	 */
	private class Info {
		String title_;
		String description_;
		int category_;
		
		Info() {
			title_ = "";
			description_ = "";
			category_ = 0;
		}
	}

	private Vector<Info> info_;
	/**
	 * Index into info_ of the entry the form is showing; onClick skips saving when it is -1.
	 */
	private int currentInfo_;

	private TextView titleView_;
	private TextView descriptionView_;
	private Spinner categoryView_;

	
	public YouTubeDescription() {
		super();
		
		currentInfo_ = 0;
		
		info_ = new Vector<Info>();
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before any content view is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Each video starts with an empty title, the default video message as its description and
        // category position 0.
        for( int i = 0; i < mediaToShare_.size(); i++ ){
        	Info info = new Info();
        	info.description_ = getString(R.string.share_email_message_default_video);
        	info_.add(info);
        }

        // firstElement throws NoSuchElementException when there is no media to share.
        setupInfo(info_.firstElement());

        // Only the displayed entry is restored; the other entries are rebuilt from defaults and
        // currentInfo_ starts again at 0.
        if( savedInstanceState != null ){
           	titleView_.setText(savedInstanceState.getString(PARAM_TITLE));
           	descriptionView_.setText(savedInstanceState.getString(PARAM_DESCRIPTION));
        	categoryView_.setSelection(savedInstanceState.getInt(PARAM_CATEGORY));
        }
    }
    
    @Override
    protected void setScreenLayout() {
        setContentView(R.layout.youtube_description);
        
        titleView_ = (TextView) findViewById(R.id.ShareTitleField);
        descriptionView_ = (TextView) findViewById(R.id.ShareDescriptionField);
        setDescriptionDefaultText(descriptionView_);
        
        // setup category dropdown contents
        categoryView_ = (Spinner) findViewById(R.id.VideoCagegoryField);
        // Spinner positions follow the order of getCategoriesLabels, and getCategory maps a stored
        // position back to its label.
        categoryView_.setAdapter(createAdapter(YouTubeVideoInfo.getCategoriesLabels()));
    }

    protected void setupInfo(Info info){
    	titleView_.setText(info.title_);
    	descriptionView_.setText(info.description_);
    	categoryView_.setSelection(info.category_);
    }
    
	@Override
	public void onClick(View v) {
		// The tapped view's tag must hold an Integer index into info_.
		int position = (Integer)v.getTag();
		if( currentInfo_ != -1 )
			updateInfo(currentInfo_);
		
		Info info = info_.get(position);
		setupInfo(info);
		currentInfo_ = position;
	}

	@Override
	protected String getTargetName() {
		return getResources().getString(R.string.share_target_youtube);
	}

	@Override
	protected String getTargetVerb() {
		return getResources().getString(R.string.share_target_verb_youtube);
	}

	@Override
	protected int getTargetIcon() {
		return R.drawable.g930_046_n_youtube_gray;
	}

	@Override
	protected String getSharingPartner() {
		return "YOUTUBE";
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(PARAM_TITLE,titleView_.getText().toString());
		outState.putString(PARAM_DESCRIPTION,descriptionView_.getText().toString());
		outState.putInt(PARAM_CATEGORY,categoryView_.getSelectedItemPosition());
	}

	@Override
	protected void startSharing() {
		updateInfo(currentInfo_);
		
		super.startSharing();
		
        FlipSettings settings = FlipSettings.GetInstance();

        YouTubeSession s = settings.getYouTubeSession();
		
        for( int i = 0; i < mediaToShare_.size(); i++ ){
        	MediaInstance media = mediaToShare_.get(i);

        	String title = getTitle(i,media);
        	String descr = getDescription(i,media);
        	String category = getCategory(i, media);
        	boolean privateEnabled = false;
        	
        	// videos are always shared as public
    		MediaTracker tracker = new MediaTrackerShareByYouTube(media, s, title, descr, ShareUtils.getSharingFlags(getIntent()), category, privateEnabled);
    		// Starts one transfer per video, each with its own title, description and category.
    		tracker.startTransfer();
        }
        
        // RESULT_OK is returned once every transfer has been started.
        setResult(RESULT_OK);
		finish();
	}

	private ArrayAdapter<String> createAdapter(List items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		return adapter;
	}
	
	protected String getTitle(int position,MediaInstance media){
		Info info = info_.get(position);
		String title = info.title_;
		// A null or empty title falls back to the media title, so "" becomes media.title_.
		if( title == null || title.length() == 0 )
			title = media.title_;
		
		return title; 
	}
	
	protected String getDescription(int position, MediaInstance media){
		Info info = info_.get(position);
		String desc= info.description_;
		// Only null is replaced; an empty description is sent as it is.
		if( desc == null )
			desc = "";

		return desc;
	}
	
	protected String getCategory(int position, MediaInstance media){
		Info info = info_.get(position);
		
        // Converts the stored position into its label through the spinner's adapter.
        String category = (String)categoryView_.getItemAtPosition(info.category_);
        
        return category;
	}

	private void updateInfo(int infoPos){
		// Out-of-range indexes, such as -1, are ignored.
		if( infoPos < 0 || infoPos >= info_.size() )
			return;

		Info info = info_.get(currentInfo_);
		info.title_ = titleView_.getText().toString();
		info.description_ = descriptionView_.getText().toString();
		info.category_ = categoryView_.getSelectedItemPosition();
	}

	@Override
	protected int removeMedia(MediaInstance media){
		updateInfo(currentInfo_);
		// Removing the same index from info_ keeps it aligned with the media list. For example,
		// with four entries showing 2, removing 1 moves currentInfo_ to 1, which is the same
		// video; with four entries showing 3, removing 3 leaves size 3 and currentInfo_ 2.
		int index = super.removeMedia(media);
		info_.remove(index);
		if( currentInfo_ > index )
			currentInfo_--;
		else if( currentInfo_ == index && currentInfo_ >= info_.size() )
			currentInfo_ = info_.size() - 1;
		
		setupInfo(info_.get(currentInfo_));
		
		return index;
	}
}
