/*
 * Adapts three parallel lists into share-target rows. Each row shows its label from items_ and the
 * background resource from itemBackgrounds_, and carries the ShareTargetAction from itemActions_
 * as its view tag, so a click handler can fetch the action and call doAction. getCount follows
 * items_ alone and treats null as empty, so the other two lists need an entry at every index of
 * items_.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ShareTargetAdapter extends BaseAdapter
{
    protected Activity activity;
    protected ArrayList<String> items_;
    protected ArrayList<Integer> itemBackgrounds_;
    protected ArrayList<ShareTargetAction> itemActions_;

    public ShareTargetAdapter(Activity activity, ArrayList<String> items, ArrayList<Integer> backgrounds, ArrayList<ShareTargetAction> actions )
    {
        super();
        this.activity = activity;
        items_ = items;
        itemBackgrounds_ = backgrounds;
        itemActions_ = actions;
    }

    
    public int getCount()
    {
        return (items_ == null ? 0 : items_.size());
    }

       
    public Object getItem(int index)
    {
        return items_.get(index);
    }

       
    public long getItemId(int position)
    {
        return position;
    }

       
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        // A recycled row is reused as is; its background, label and tag are overwritten below for
        // the new position.
        if (convertView == null)
        {
            LayoutInflater inf = activity.getLayoutInflater();
            view = inf.inflate(R.layout.sharing_target_item, null);
        }
        else
            view = convertView;

        view.setBackgroundResource(itemBackgrounds_.get(position));
        TextView cellText = (TextView) view.findViewById(R.id.Label);
        cellText.setText(items_.get(position));
        view.setTag(itemActions_.get(position));

        return view;
    }
}
