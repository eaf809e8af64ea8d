/*
 * Adds nothing to TextView; its only constructor is the (Context, AttributeSet) one that layout
 * inflation calls.
 */
package com.norsatra.frontier.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view the layouts name for titles and values.
 */
public class CustomTextView extends TextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
