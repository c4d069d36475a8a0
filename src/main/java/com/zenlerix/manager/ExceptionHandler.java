/*
 * Shows the crash text from the "exception" extra, filled by BaseActivity.popup with the version
 * line and stack trace, in an ExceptionDialog when created.
 */
package com.zenlerix.manager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zenlerix.manager.dialogs.ExceptionDialog;

public class ExceptionHandler extends FragmentActivity {

    String exception;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        exception = getIntent().getStringExtra("exception");

        ExceptionDialog exceptionDialog = ExceptionDialog.newInstance(exception);
        exceptionDialog.show(getSupportFragmentManager(), ExceptionDialog.class.getName());
    }
}
