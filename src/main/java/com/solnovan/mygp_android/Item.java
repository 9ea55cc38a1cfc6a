/*
 * Pairs a display title with an icon resource ID.
 */
package com.solnovan.mygp_android;

public class Item {
	String mTitle;
	int mIconRes;
	Item(String title, int iconRes) {
		mTitle = title;
		mIconRes = iconRes;
	}
}
