/*
 * Base for a clickable indicator icon tied to one media. The constructor finds the ImageView,
 * attaches a click listener and draws the first icon. Subclasses supply the icon for the current
 * state and the click behaviour, and after each click the icon is redrawn from getStateResource.
 */
package com.prividex.android.utils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.prividex.common.soap.MediaInstance;

public abstract class MediaAction {

	//************************************************************************
	//Properties
	//************************************************************************
	private MediaInstance media_;
	private ImageView imageView_;
	private Context context_;
	private View view_;
	
	private View.OnClickListener listener_ = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MediaAction.this.onClick();
			// The redraw runs after the subclass onClick returns, so the icon reflects whatever
			// state onClick left behind.
			refreshIndicator();
		}
	};
	
	
	//************************************************************************
	// public interface
	//************************************************************************
	public void cleanup(){
	}

	public MediaAction(Context ctx, View view, MediaInstance m, int indicatorId) {
		context_ = ctx;
		view_ = view;
		media_ = m;
		imageView_ = (ImageView) view_.findViewById(indicatorId);
		imageView_.setOnClickListener(listener_);
		// This runs before any subclass constructor body, so getStateResource must cope with
		// subclass fields that are still unset.
		refreshIndicator();
	}

	public void refreshIndicator() {
		imageView_.setImageResource(getStateResource());
	}

	public abstract int getStateResource();
	public abstract void onClick();
		

	//************************************************************************
	// protected interface
	//************************************************************************
	
	protected Context getContext() {
		return context_;	
	}
	
	protected View getView(){
		return view_;
	}

	protected MediaInstance getMedia() {
		return media_;
	}
	
	protected ImageView getImageView() {
		return imageView_;
	}

}
