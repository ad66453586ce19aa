/*
 * A LinearLayout settings row whose inflated layout must provide children with ids Icon and Label.
 * setInfo fills them, and callers pick the overload for a string resource id or for ready text.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prividex.android.ui.R;

public class SettingsItem extends LinearLayout
{
    public SettingsItem(Context context)
    {
        super(context);
    }

    public SettingsItem(Context context, AttributeSet attrSet)
    {
        super(context, attrSet);
    }

    /**
     * An iconRes of 0 means no icon: the image becomes GONE so the label takes its space. Any
     * other value is shown as an image resource.
     */
    public void setInfo(int iconRes, int labelRes)
    {
        ImageView iv = (ImageView) findViewById(R.id.Icon);
        if (iconRes != 0)
        {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(iconRes);
        }
        else
        {
            iv.setVisibility(View.GONE);
        }

        TextView tv = (TextView) findViewById(R.id.Label);
        tv.setText(labelRes);
    }

    /**
     * Same icon rule as above; the label is set from the given text.
     */
    public void setInfo(int iconRes, CharSequence labelRes)
    {
        ImageView iv = (ImageView) findViewById(R.id.Icon);
        if (iconRes != 0)
        {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(iconRes);
        }
        else
        {
            iv.setVisibility(View.GONE);
        }

        TextView tv = (TextView) findViewById(R.id.Label);
        tv.setText(labelRes);
    }
}
