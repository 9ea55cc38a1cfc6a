package com.solnovan.mygp_android.widget;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to a minimum size, until it fits its maxLines (and its
 * height when that is fixed). Text that still does not fit is cut after the last line that does,
 * and when a list position was given (setJsonDataPosition) it ends with a "more" link whose URL is
 * that position, so a link handler can open the whole entry.
 */
public class AutoResizeTextView extends TextView {

	private static final String MORE = "more";
	private static final String ELLIPSIS = "\u2026 ";

	private float maxTextSize;
	private float minTextSize;
	private int jsonDataPosition = -1;
	private CharSequence fullText;
	private boolean needsResize;
	private boolean fitting;
	private boolean showingCut;
	private int fittedWidth = -1;
	private int fittedHeight = -1;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		minTextSize = Math.min(maxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
		fullText = getText();
	}

	/** The list position that the "more" link of cut text points to. */
	public void setJsonDataPosition(int position) {
		if (position != jsonDataPosition) {
			jsonDataPosition = position;
			needsResize = true;
			requestLayout();
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// Text set by the caller (not the cut text set here) starts a new fit at full size.
		if (!fitting) {
			fullText = text;
			showingCut = false;
			needsResize = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Only a fixed height limits the text; otherwise the height follows it up to maxLines.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom()
				: Integer.MAX_VALUE;
		if ((needsResize || width != fittedWidth || height != fittedHeight) && fit(width, height)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Sets the size (and the cut text) that fit; true when either changed. */
	private boolean fit(int width, int height) {
		if (width <= 0 || height <= 0 || fullText == null || maxTextSize <= 0) {
			return false;
		}
		fitting = true;
		boolean changed = false;
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		StaticLayout layout = measure(paint, size, width);
		while (!fits(layout, height) && size > minTextSize) {
			size = Math.max(minTextSize, size - 1);
			layout = measure(paint, size, width);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			changed = true;
		}
		if (!fits(layout, height) && jsonDataPosition >= 0) {
			setText(cut(layout, height));
			showingCut = true;
			changed = true;
		} else if (showingCut) {
			setText(fullText);
			showingCut = false;
			changed = true;
		}
		fittedWidth = width;
		fittedHeight = height;
		needsResize = false;
		fitting = false;
		return changed;
	}

	private StaticLayout measure(TextPaint paint, float size, int width) {
		paint.setTextSize(size);
		return new StaticLayout(fullText, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
	}

	private boolean fits(StaticLayout layout, int height) {
		int maxLines = getMaxLines();
		return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
	}

	/** The lines that fit, shortened by the room the "… more" link takes, then the link. */
	private CharSequence cut(StaticLayout layout, int height) {
		int maxLines = getMaxLines();
		int lines = 0;
		while (lines < layout.getLineCount() && layout.getLineBottom(lines) <= height
				&& (maxLines < 0 || lines < maxLines)) {
			lines++;
		}
		int end = lines > 0 ? layout.getLineEnd(lines - 1) : 0;
		end = Math.max(0, end - ELLIPSIS.length() - MORE.length() - 1);
		SpannableStringBuilder text = new SpannableStringBuilder(fullText.subSequence(0, end));
		text.append(ELLIPSIS);
		int linkStart = text.length();
		text.append(MORE);
		text.setSpan(new URLSpan(String.valueOf(jsonDataPosition)), linkStart, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}
}
