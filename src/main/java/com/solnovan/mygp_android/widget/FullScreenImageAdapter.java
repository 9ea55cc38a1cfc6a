/*
 * Pager adapter that shows one full-screen image per path, loading each with Picasso into a
 * zoomable view and hiding its spinner once the load succeeds. Tapping an image toggles the top
 * and bottom control panels, which are found three parent levels above it.
 */
package com.solnovan.mygp_android.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solnovan.mygp_android.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FullScreenImageAdapter extends PagerAdapter {

	private Activity _activity;
	private ArrayList<String> _imagePaths;
	private LayoutInflater inflater;

	private Context c;

	// constructor
	public FullScreenImageAdapter(Activity activity,
			ArrayList<String> imagePaths, Context parentContext) {
		this._activity = activity;
		this._imagePaths = imagePaths;
		c = parentContext;
	}

	@Override
	public int getCount() {
		return this._imagePaths.size();
	}

	public String getImagePath(int pos) {
		return this._imagePaths.get(pos);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the inflated layout itself, so the layout root must be a
		// RelativeLayout; destroyItem casts it the same way.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ProgressBar pb;

		inflater = (LayoutInflater) _activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image,
				container, false);

		TouchImageView imgDisplay = (TouchImageView) viewLayout
				.findViewById(R.id.imgDisplay);

		pb = (ProgressBar) viewLayout.findViewById(R.id.progressBar);

		// skipMemoryCache makes Picasso neither read nor write its memory cache for this image, so
		// every page instantiation loads it again.
		Picasso.with(c).load(_imagePaths.get(position)).skipMemoryCache()
				.into(imgDisplay, new Callback() {

					@Override
					public void onSuccess() {
						pb.setVisibility(View.GONE);
					}

					@Override
					public void onError() {

					}
				});

		imgDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleControlPanel(v);
			}
		});

		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

	public void toggleControlPanel(View mainContainer) {

		// Three getParent steps climb from the tapped image; the view reached must be a
		// RelativeLayout that contains both panelTop and panelBottom.
		RelativeLayout panelTop = (RelativeLayout) ((RelativeLayout) mainContainer
				.getParent().getParent().getParent()).findViewById(R.id.panelTop);
		RelativeLayout panelBottom = (RelativeLayout) ((RelativeLayout) mainContainer
				.getParent().getParent().getParent())
				.findViewById(R.id.panelBottom);

		// The top panel's visibility drives both panels; a bottom panel set to GONE is left GONE,
		// so it stays hidden through every toggle.
		if (panelTop.getVisibility() == View.VISIBLE) {

			panelTop.setVisibility(View.INVISIBLE);

			if (panelBottom.getVisibility() != View.GONE)
				panelBottom.setVisibility(View.INVISIBLE);
		} else {

			panelTop.setVisibility(View.VISIBLE);

			if (panelBottom.getVisibility() != View.GONE)
				panelBottom.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);

	}
}
