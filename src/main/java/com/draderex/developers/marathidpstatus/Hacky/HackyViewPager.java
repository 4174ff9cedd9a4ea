/*
 * Makes the pager's touch interception fail soft: any exception is printed and the pager reports
 * that it does not intercept.
 */
package com.draderex.developers.marathidpstatus.Hacky;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores exceptions thrown while intercepting touch events.
 */
public class HackyViewPager extends ViewPager {
    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            // Returning false leaves the event with the child views for this gesture instead of
            // letting the pager claim it.
            result = false;

        }
        return result;
    }
}
