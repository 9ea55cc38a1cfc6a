package com.solnovan.mygp_android.lib;

import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that hands link taps to a Handler instead of opening them. A tap on text
 * carrying spans of the given class sends the handler a message with what {@link #MSG_SPANS_CLICKED}
 * and obj the Object[] of those spans. Other touches behave as in LinkMovementMethod.
 */
public class LinkMovementMethodExt extends LinkMovementMethod {

	public static final int MSG_SPANS_CLICKED = 100;

	private final Handler handler;
	private final Class<?> spanClass;

	private LinkMovementMethodExt(Handler handler, Class<?> spanClass) {
		this.handler = handler;
		this.spanClass = spanClass;
	}

	/** A movement method reporting taps on spanClass spans to handler. */
	public static MovementMethod getInstance(Handler handler, Class<?> spanClass) {
		return new LinkMovementMethodExt(handler, spanClass);
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			Object[] spans = spansAt(widget, buffer, event);
			if (spans.length > 0) {
				if (action == MotionEvent.ACTION_UP) {
					Selection.removeSelection(buffer);
					handler.obtainMessage(MSG_SPANS_CLICKED, spans).sendToTarget();
				} else {
					Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
				}
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	/** The spanClass spans under the touch, none when it is off the text. */
	private Object[] spansAt(TextView widget, Spannable buffer, MotionEvent event) {
		Layout layout = widget.getLayout();
		if (layout == null) {
			return new Object[0];
		}
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		int line = layout.getLineForVertical(y);
		if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
			return new Object[0];
		}
		int offset = layout.getOffsetForHorizontal(line, x);
		return buffer.getSpans(offset, offset, spanClass);
	}
}
