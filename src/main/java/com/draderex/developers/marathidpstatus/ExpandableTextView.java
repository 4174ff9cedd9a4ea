/*
 * A TextView subclass with only pass-through constructors, so it behaves as a plain TextView
 * wherever code or layouts use it.
 */
package com.draderex.developers.marathidpstatus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The status text of a list row.
 */
public class ExpandableTextView extends TextView {
    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
