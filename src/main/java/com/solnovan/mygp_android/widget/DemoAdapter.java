package com.solnovan.mygp_android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * The drawer rows in the order they were added. Each row draws itself through
 * {@link DemoItem#getView(int, View, ViewGroup)}.
 */
public class DemoAdapter extends BaseAdapter {

	private final ArrayList<DemoItem> items = new ArrayList<DemoItem>();
	private final Context context;

	/** @param context makes the rows, also when a row is asked for outside its list. */
	public DemoAdapter(Context context) {
		this.context = context;
	}

	public void add(DemoItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DemoItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getView(position, convertView != null ? convertView : new DemoListRowView(context), parent);
	}
}
