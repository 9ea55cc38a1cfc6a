package com.solnovan.mygp_android.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * A ViewPager that moves background layers with its pages. Each layer is scrolled across its own
 * scrollable width in step with the pager's progress from the first page to the last, so a wider
 * layer moves faster. Page change animations can be slowed with setScrollDurationFactor.
 */
public class ParallaxViewPager extends ViewPager {

	private final ArrayList<HorizontalScrollView> layers = new ArrayList<HorizontalScrollView>();
	private FactorScroller scroller;

	public ParallaxViewPager(Context context) {
		super(context);
	}

	public ParallaxViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Adds a layer that follows the pages in parallax. */
	public void addLayer(HorizontalScrollView layer) {
		layers.add(layer);
	}

	/**
	 * Multiplies the duration of page change animations (smooth setCurrentItem and flings). It
	 * swaps ViewPager's private scroller; if that field can't be reached, animations keep their
	 * normal speed.
	 */
	public void setScrollDurationFactor(double factor) {
		if (scroller == null) {
			try {
				Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
				interpolatorField.setAccessible(true);
				scroller = new FactorScroller(getContext(), (Interpolator) interpolatorField.get(null));
				Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
				scrollerField.setAccessible(true);
				scrollerField.set(this, scroller);
			} catch (Exception e) {
				scroller = null;
				return;
			}
		}
		scroller.factor = factor;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() < 2) {
			return;
		}
		// Progress from the first page (0) to the last (1).
		float progress = (position + offset) / (adapter.getCount() - 1);
		for (HorizontalScrollView layer : layers) {
			if (layer.getChildCount() == 0) {
				continue;
			}
			int range = layer.getChildAt(0).getWidth() - layer.getWidth();
			if (range > 0) {
				layer.scrollTo(Math.round(progress * range), 0);
			}
		}
	}

	/** A Scroller whose animated scrolls last factor times longer. */
	private static class FactorScroller extends Scroller {
		double factor = 1;

		FactorScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}
}
