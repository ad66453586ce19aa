/*
 * A settings row that adds a value text, shown in the child with id Data, next to the base icon
 * and label.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prividex.android.ui.R;

public class SettingsExpandableItem extends SettingsItem
{
    public SettingsExpandableItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SettingsExpandableItem(Context context)
    {
        super(context);
    }

    /**
     * dataRes is a string resource id, while the overload below takes ready text.
     */
    public void setData(int dataRes)
    {
        TextView tv = (TextView) findViewById(R.id.Data);
        tv.setText(dataRes);
    }

    public void setData(String data)
    {
        TextView tv = (TextView) findViewById(R.id.Data);
        tv.setText(data);
    }
}
