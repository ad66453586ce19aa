/*
 * Progress dialog using the FlipDialogTheme style. On Android 1.6 and later, show() walks the
 * whole window view tree after the dialog is shown and gives every ProgressBar the
 * progress_medium_16 indeterminate drawable.
 */
package com.prividex.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.prividex.android.utils.MiscUtils;

public class FlipProgressDialog extends ProgressDialog {

    public FlipProgressDialog(Context context) {
        super(context, R.style.FlipDialogTheme);
    }
    
    @Override
    public void show() {
        super.show();
        if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_1_6) {
            themeView(getWindow().getDecorView());
        }
    }
    
    /**
     * Recurses depth-first through ViewGroups, so progress bars nested at any depth are reached.
     */
    private void themeView(View view) {
        if (view instanceof ProgressBar) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.progress_medium_16);
            ((ProgressBar) view).setIndeterminateDrawable(drawable);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                themeView(vg.getChildAt(i));
            }
        }
    }
}
