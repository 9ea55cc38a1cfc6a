package com.solnovan.mygp_android.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * One drawer row. Subclasses override getView to fill the row that makeView gives them.
 */
public class DemoItem {

	/** Gives a plain row: the recycled row when there is one. */
	public View getView(int position, View convertView, ViewGroup parent) {
		return makeView(convertView, parent);
	}

	/** Reuses convertView when it is a DemoListRowView, otherwise makes a new one. */
	protected DemoListRowView makeView(View convertView, ViewGroup parent) {
		if (convertView instanceof DemoListRowView) {
			return (DemoListRowView) convertView;
		}
		return new DemoListRowView(parent.getContext());
	}
}
