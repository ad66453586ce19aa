/*
 * A settings row with a two-state checkbox image kept in step with a boolean flag.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prividex.android.ui.R;

public class SettingsToggleItem extends SettingsItem
{
    /**
     * Starts true; the CheckBox image is set only when setChecked runs.
     */
    private boolean checked_ = true;

    public SettingsToggleItem(Context context)
    {
        super(context);
    }

    public SettingsToggleItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setChecked(boolean checked)
    {
        checked_ = checked;

        ImageView iv = (ImageView) findViewById(R.id.CheckBox);
        if (checked_)
            iv.setImageResource(R.drawable.g935_040_p_checkbox);
        else
            iv.setImageResource(R.drawable.g935_040_n_checkbox);
    }

    public boolean isChecked()
    {
        return checked_;
    }

    /**
     * Flips the state through setChecked so the image follows, then returns the new value: a
     * checked row becomes unchecked and returns false.
     */
    public boolean toggle()
    {
        setChecked(!checked_);
        return isChecked();
    }
}
