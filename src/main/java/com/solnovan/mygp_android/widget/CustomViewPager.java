/*
 * ViewPager whose swiping is switched on or off by a status that General reads for its context,
 * checked again on every touch event.
 */
package com.solnovan.mygp_android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.solnovan.mygp_android.General;

public class CustomViewPager extends ViewPager {

    private boolean enabled = true;
    private Context c;
    private General general = new General();

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        c = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When the status is false, both handlers return false: the pager never intercepts, so
        // children receive the gesture, and it consumes nothing itself, so no page change starts.
        if (general.Session_GetPagerStatus(c)) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (general.Session_GetPagerStatus(c)) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }

    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
