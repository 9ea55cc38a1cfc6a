/*
 * Lays the row's children out once, in the constructor, and converts every size from dp. Callers
 * then fill the row through setters that take resource ids and switch the bar on or off for each
 * row.
 */
package com.solnovan.mygp_android.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A drawer row built in code: a thin selection bar on the left, an icon and a label.
 */
public class DemoListRowView extends LinearLayout {

	private final View selectionHandler;
	private final ImageView img;
	private final TextView label;

	public DemoListRowView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(48));

		selectionHandler = new View(context);
		selectionHandler.setVisibility(INVISIBLE);
		addView(selectionHandler, new LayoutParams(dp(4), LayoutParams.MATCH_PARENT));

		img = new ImageView(context);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LayoutParams imgParams = new LayoutParams(dp(28), dp(28));
		imgParams.setMargins(dp(12), dp(10), dp(12), dp(10));
		addView(img, imgParams);

		label = new TextView(context);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		label.setSingleLine(true);
		// Width 0 with weight 1 gives the label all the room left after the bar and icon, so long
		// single-line text stays inside the row.
		addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Rounds to whole pixels; at density 2, dp(28) gives 56.
	 */
	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}

	public void setLabel(int stringRes) {
		label.setText(stringRes);
	}

	public void setImg(int drawableRes) {
		img.setImageResource(drawableRes);
	}

	public void setSelectionHandlerColorResource(int colorRes) {
		// Resolves the colour resource to a colour value first; an unknown id throws.
		selectionHandler.setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
	}

	/** Shows the selection bar for the selected row; hidden rows keep their indent. */
	public void setSelectionHandlerVisibility(boolean visible) {
		selectionHandler.setVisibility(visible ? VISIBLE : INVISIBLE);
	}
}
