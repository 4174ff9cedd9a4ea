package com.draderex.developers.marathidpstatus.Hacky;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * DrawerLayout that ignores exceptions thrown while intercepting touch events.
 */
public class HackyDrawerLayout extends DrawerLayout {
    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any exception from the stock intercept logic is swallowed and treated as not intercepting,
     * as in HackyViewPager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
