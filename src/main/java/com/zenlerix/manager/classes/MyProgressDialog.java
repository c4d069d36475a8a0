package com.zenlerix.manager.classes;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog that tells whether its window is attached, so a task dismisses it only then.
 */
public class MyProgressDialog extends ProgressDialog {

    private boolean mAttached = false;

    public MyProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    public boolean isAttached() {
        return mAttached;
    }
}
