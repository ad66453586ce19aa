/*
 * A toggle settings row that, after the usual icon and label setup, strips the background drawable
 * from its Chevron image.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prividex.android.ui.R;

public class SettingsExpandableToggleItem extends SettingsToggleItem
{
    public SettingsExpandableToggleItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SettingsExpandableToggleItem(Context context)
    {
        super(context);
    }

    /**
     * The Chevron background is cleared after every setInfo call, so the layout must contain a
     * view with that id.
     */
    public void setInfo(int iconRes, int labelRes)
    {
        super.setInfo(iconRes, labelRes);
        ((ImageView) findViewById(R.id.Chevron)).setBackgroundDrawable(null);
    }

    public void setInfo(int iconRes, CharSequence str)
    {
        super.setInfo(iconRes, str);
        ((ImageView) findViewById(R.id.Chevron)).setBackgroundDrawable(null);
    }
}
