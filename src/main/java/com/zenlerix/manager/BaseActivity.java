/*
 * Base activity that turns any uncaught exception into a crash-report screen. On a crash the
 * handler prints the trace, finishes the activity and calls popup. popup starts ExceptionHandler
 * with the version line and stack trace as the "exception" extra, then ends the process.
 */
package com.zenlerix.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class BaseActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default handler is process-wide and is replaced in every subclass's onCreate, so a
        // crash always refers to the most recently created activity.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                finish();
                popup(BaseActivity.this, new Exception(e));
            }
        });
    }

    protected void popup(Context context, Exception e) {
        Intent i = new Intent(context, ExceptionHandler.class);
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = Client.mVersion + "\n\n";
        stacktrace += result.toString();
        printWriter.close();
        i.putExtra("exception", stacktrace);

        context.startActivity(i);
        // Exits right after startActivity, so the failed process does not keep running.
        System.exit(0);
    }
}
