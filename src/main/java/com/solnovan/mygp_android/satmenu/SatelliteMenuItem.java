package com.solnovan.mygp_android.satmenu;

import android.view.View;

/**
 * One entry of a SatelliteMenu: the id reported when it is tapped, its icon URL and its label.
 */
public class SatelliteMenuItem {

	private final int id;
	private final String imgUrl;
	private final String desc;
	private View view;

	public SatelliteMenuItem(int id, String imgUrl, String desc) {
		this.id = id;
		this.imgUrl = imgUrl;
		this.desc = desc;
	}

	public int getId() {
		return id;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getDesc() {
		return desc;
	}

	/** The view the menu shows for this item. */
	View getView() {
		return view;
	}

	void setView(View view) {
		this.view = view;
	}
}
