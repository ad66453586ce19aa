package com.prividex.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

/**
 * The inflater factory for OS 1.6 and later: the base factory's views, plus indeterminate
 * progress bars that get the 1.6 spinner drawable, as FlipProgressDialog does for its dialog.
 */
public class FlipInflaterFactory16 extends FlipInflaterFactory {

	public FlipInflaterFactory16(LayoutInflater inflater, Handler handler) {
		super(inflater, handler);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View view = super.onCreateView(name, context, attrs);
		// Only a ProgressBar the base factory did not create is handled here.
		if (view == null && name.equals("ProgressBar")) {
			// Failures leave view null, so the default inflation runs.
			try {
				// The unqualified tag name is resolved in android.widget.
				view = inflater_.createView(name, "android.widget.", attrs);
				ProgressBar bar = (ProgressBar) view;
				// Determinate bars keep their own drawable.
				if (bar.isIndeterminate()) {
					bar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_medium_16));
				}
			}
			catch (InflateException e) {
			}
			catch (ClassNotFoundException e) {
			}
		}
		return view;
	}
}
