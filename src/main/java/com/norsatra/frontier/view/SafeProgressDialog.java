/*
 * Guards show and dismiss, and records the style so getProgressStyle can report it. show skips
 * only when an owner activity is set and finishing; with no owner it shows as usual. dismiss does
 * nothing unless the dialog is showing.
 */
package com.norsatra.frontier.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * A ProgressDialog that is not shown over a finishing screen and is dismissed only while showing.
 */
public class SafeProgressDialog extends ProgressDialog {
    private int progressStyle = STYLE_SPINNER;

    public SafeProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void setProgressStyle(int style) {
        progressStyle = style;
        super.setProgressStyle(style);
    }

    public int getProgressStyle() {
        return progressStyle;
    }

    @Override
    public void show() {
        Activity owner = getOwnerActivity();
        if (owner == null || !owner.isFinishing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            super.dismiss();
        }
    }
}
