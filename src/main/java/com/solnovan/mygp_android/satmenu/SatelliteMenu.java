package com.solnovan.mygp_android.satmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A floating menu: a main button in the bottom-left corner with a small close button on it and a
 * text bubble beside it. onClick() spreads the items out from the main button (in a line to the
 * right, in a line upward, or on a quarter circle whose angles come from an IDegreeProvider) and
 * gathers them back. Tapping a spread item gathers them and reports the item's id. The items stay
 * inside this view's bounds, so it should be given the room they need.
 */
public class SatelliteMenu extends FrameLayout {

	/** Told the id of the item that was tapped. */
	public interface SateliteClickedListener {
		void eventOccured(int id);
	}

	public static final int ANIMATION_LINE_RIGHT = 1;
	public static final int ANIMATION_ARC = 2;
	public static final int ANIMATION_LINE_UP = 3;

	private static final float ARC_SPAN = 90f;
	private static final int DURATION = 300;

	private final ImageView imgMain;
	private final ImageView imgClose;
	private final TextView bubble;
	private final List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
	private final IDegreeProvider degreeProvider = new IDegreeProvider() {
		@Override
		public float[] getDegrees(int menuSize, float degreeSpan) {
			float[] degrees = new float[menuSize];
			for (int i = 0; i < menuSize; i++) {
				degrees[i] = menuSize == 1 ? degreeSpan / 2 : degreeSpan * i / (menuSize - 1);
			}
			return degrees;
		}
	};

	private SateliteClickedListener listener;
	private int animationType = ANIMATION_ARC;
	private int satelliteDistance;
	private int firstDistance;
	private int mainSize;
	private int itemSize;
	private final int margin;
	private boolean expanded = false;
	private boolean bubbleWanted = false;

	public SatelliteMenu(Context context) {
		this(context, null);
	}

	public SatelliteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		margin = dp(8);
		mainSize = dp(56);
		itemSize = dp(40);
		firstDistance = dp(70);
		satelliteDistance = dp(100);

		bubble = new TextView(context);
		bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		bubble.setPadding(dp(8), dp(4), dp(8), dp(4));
		bubble.setVisibility(GONE);
		addView(bubble);

		imgMain = new ImageView(context);
		imgMain.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgMain.setImageResource(android.R.drawable.ic_menu_more);
		addView(imgMain);

		imgClose = new ImageView(context);
		imgClose.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		addView(imgClose);
		applySizes();
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}

	/** Sizes the buttons from the screen: the main button a sixth of its short side. */
	public void initSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
		if (shortSide > 0) {
			mainSize = shortSide / 6;
			itemSize = shortSide / 9;
			applySizes();
		}
	}

	private void applySizes() {
		imgMain.setLayoutParams(params(mainSize, mainSize, Gravity.BOTTOM | Gravity.LEFT, margin, margin));
		int closeSize = mainSize / 3;
		int closeOffset = margin + mainSize - closeSize * 2 / 3;
		imgClose.setLayoutParams(params(closeSize, closeSize, Gravity.BOTTOM | Gravity.LEFT, closeOffset, closeOffset));
		bubble.setLayoutParams(params(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT, margin * 2 + mainSize, margin + mainSize / 4));
		for (SatelliteMenuItem item : items) {
			sizeItemView(item.getView());
		}
	}

	private static LayoutParams params(int width, int height, int gravity, int left, int bottom) {
		LayoutParams p = new LayoutParams(width, height, gravity);
		p.leftMargin = left;
		p.bottomMargin = bottom;
		return p;
	}

	public View getImageMain() {
		return imgMain;
	}

	public View getImageClose() {
		return imgClose;
	}

	public void setOnItemClickedListener(SateliteClickedListener listener) {
		this.listener = listener;
	}

	/** 1: a line to the right, 3: a line upward, anything else: a quarter circle. */
	public void setAnimationType(int type) {
		animationType = type;
	}

	/** Spacing between items on a line, and the radius of the quarter circle, in pixels. */
	public void setSatelliteDistance(int px) {
		satelliteDistance = px;
	}

	/** Distance from the main button to the first item on a line, in pixels. */
	public void setSatelliteFirstDistance(int px) {
		firstDistance = px;
	}

	/** Loads the main button's image; an empty URL keeps the default icon. */
	public void setMainImage(String url) {
		if (url == null || url.trim().length() == 0) {
			imgMain.setImageResource(android.R.drawable.ic_menu_more);
		} else {
			Picasso.with(getContext()).load(url).into(imgMain);
		}
	}

	public void setBubblePop(String text, String bubbleColor, String textColor) {
		bubble.setText(text);
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(dp(10));
		background.setColor(parseColor(bubbleColor, Color.WHITE));
		bubble.setBackgroundDrawable(background);
		bubble.setTextColor(parseColor(textColor, Color.BLACK));
		updateBubble();
	}

	private static int parseColor(String color, int fallback) {
		try {
			return Color.parseColor(color);
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** Shows the bubble unless the menu is spread or the bubble has no text; safe to repeat. */
	public void showBubblePop() {
		bubbleWanted = true;
		updateBubble();
	}

	/** Hides the bubble; safe to repeat. */
	public void removeBubblePop() {
		bubbleWanted = false;
		updateBubble();
	}

	private void updateBubble() {
		boolean show = bubbleWanted && !expanded && bubble.getText().length() > 0;
		bubble.setVisibility(show ? VISIBLE : GONE);
	}

	/** Removes every item at once (gathered, no animation). */
	public void resetAllItems() {
		expanded = false;
		for (SatelliteMenuItem item : items) {
			item.getView().animate().cancel();
			removeView(item.getView());
		}
		items.clear();
		updateBubble();
	}

	public void addItems(List<SatelliteMenuItem> newItems) {
		for (final SatelliteMenuItem item : newItems) {
			LinearLayout view = new LinearLayout(getContext());
			view.setOrientation(LinearLayout.VERTICAL);
			view.setGravity(Gravity.CENTER_HORIZONTAL);
			view.setVisibility(INVISIBLE);
			view.setContentDescription(item.getDesc());

			ImageView icon = new ImageView(getContext());
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (item.getImgUrl() != null && item.getImgUrl().trim().length() > 0) {
				Picasso.with(getContext()).load(item.getImgUrl()).into(icon);
			}
			view.addView(icon);

			TextView label = new TextView(getContext());
			label.setText(item.getDesc());
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			label.setTextColor(Color.WHITE);
			label.setShadowLayer(2, 1, 1, Color.BLACK);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			label.setMaxLines(2);
			view.addView(label);

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(item);
				}
			});
			item.setView(view);
			sizeItemView(view);
			// Items go below the main button, which covers them when gathered.
			addView(view, 0);
			items.add(item);
		}
	}

	private void sizeItemView(View view) {
		view.setLayoutParams(new LayoutParams(itemSize * 2, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		View icon = ((LinearLayout) view).getChildAt(0);
		icon.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
	}

	private void onItemClicked(SatelliteMenuItem item) {
		if (!expanded) {
			return;
		}
		collapse();
		if (listener != null) {
			listener.eventOccured(item.getId());
		}
	}

	/** Spreads the items when gathered, gathers them when spread. */
	public void onClick() {
		if (expanded) {
			collapse();
		} else {
			expand();
		}
	}

	private void expand() {
		expanded = true;
		updateBubble();
		float[] degrees = degreeProvider.getDegrees(items.size(), ARC_SPAN);
		for (int i = 0; i < items.size(); i++) {
			View view = items.get(i).getView();
			float dx, dy;
			if (animationType == ANIMATION_LINE_RIGHT) {
				dx = firstDistance + i * satelliteDistance;
				dy = 0;
			} else if (animationType == ANIMATION_LINE_UP) {
				dx = 0;
				dy = -(firstDistance + i * satelliteDistance);
			} else {
				double angle = Math.toRadians(degrees[i]);
				dx = (float) (satelliteDistance * Math.cos(angle));
				dy = (float) (-satelliteDistance * Math.sin(angle));
			}
			view.animate().cancel();
			view.setTranslationX(startX());
			view.setTranslationY(startY());
			view.setAlpha(0f);
			view.setVisibility(VISIBLE);
			view.animate().translationX(startX() + dx).translationY(startY() + dy).alpha(1f)
					.setDuration(DURATION).start();
		}
	}

	private void collapse() {
		expanded = false;
		for (SatelliteMenuItem item : items) {
			final View view = item.getView();
			view.animate().cancel();
			view.animate().translationX(startX()).translationY(startY()).alpha(0f).setDuration(DURATION)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							if (!expanded) {
								view.setVisibility(INVISIBLE);
							}
						}
					}).start();
		}
		updateBubble();
	}

	/** Translation that puts an item's icon centre on the main button's centre. */
	private float startX() {
		return margin + mainSize / 2f - itemSize;
	}

	private float startY() {
		return getHeight() - margin - mainSize / 2f - itemSize / 2f;
	}
}
