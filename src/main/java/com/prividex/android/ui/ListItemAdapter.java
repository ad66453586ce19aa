/*
 * Shows an array of strings as list rows, each a table layout with a text cell and an optional
 * arrow image. Binding a row stores its position in the arrow's tag. A click on the arrow is then
 * passed back to the owning activity as an item click.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

public class ListItemAdapter extends BaseAdapter implements View.OnClickListener
{
	private class OnClickData
	{
		public AdapterView<?> parent;
		public View view;
		public int position;
		public int id;
	}

	Activity owner_;
	String[] items_;

	/**
	 * The owner must implement AdapterView.OnItemClickListener, because onClick casts it to that
	 * type without a check.
	 */
	public ListItemAdapter(Activity owner, String[] items)
	{
		owner_ = owner;
		items_ = items;
	}

	public int getCount()
	{
		// A null array counts as empty, so the list shows no rows instead of failing.
		int count = 0;
		if (items_ != null)
			count = items_.length;
		return count;
	}

	public Object getItem(int position)
	{
		return items_[position];
	}

	public long getItemId(int index)
	{
		return index;
	}

	public View getView(int position, View cellTable, ViewGroup parent)
	{
		// A recycled row passed in cellTable is reused, and only null causes inflation; the text
		// and the arrow's tag are rebound on every call, so a reused row carries the new position.
		TableLayout cell = (TableLayout) cellTable;
		if (cell == null)
		{
			cell = (TableLayout) owner_.getLayoutInflater().inflate(R.layout.list_cell_layout, null);
		}

		// setup the text
		TextView cellText = (TextView) cell.findViewById(R.id.ListCellTextView);
		cellText.setText(items_[position]);

		// make sure the arrow is clickable
		ImageView arrowImageButton = (ImageView) cell.findViewById(R.id.ListCellArrowImageButton);
		if (arrowImageButton != null)
		{
			arrowImageButton.setOnClickListener(this);
			OnClickData onclickData = new OnClickData();
			onclickData.parent = (AdapterView<?>)parent;
			onclickData.view = cellTable;
			onclickData.position = position;
			onclickData.id = position;
			arrowImageButton.setTag(onclickData);
		}

		return cell;
	}

	public void onClick(View view)
	{
		// An arrow with no click data in its tag is ignored.
		OnClickData data = (OnClickData)view.getTag();
		if (data != null)
		{
			((AdapterView.OnItemClickListener)owner_).onItemClick(data.parent, data.view, data.position, data.id);
		}
	}
}
