/*
 * Shows pool items, handed in through setList, as rows of the layout given at construction. Each
 * row shows the item's name. Until a list is set, the adapter reports no rows.
 */
package com.evvalor.OMI.Pools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvalor.OMI.R;
import com.evvalor.tools.PoolItem;

import java.util.List;

/**
 * Renders pool items as rows of the given layout, showing each item's name.
 */
public class PoolItemAdapter<T extends PoolItem> extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private List<T> list;
	private int item_layout;

	public PoolItemAdapter(Context context, int layout) {
		mLayoutInflater = LayoutInflater.from(context);
		item_layout = layout;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached to its view before setList
		// is called.
		return (list == null) ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is kept as it is and only its text is set again. The layout must
		// therefore hold a TextView with the id choose_item_text.
		if (convertView == null) convertView = mLayoutInflater.inflate(item_layout, null);
		((TextView) convertView.findViewById(R.id.choose_item_text)).setText(getItem(position).name);
		return convertView;
	}

	public void setList(List<T> l) {  list = l;  }
}
