/*
 * Tells the user that an error occurred and offers to send a report. Send builds an ACTION_SEND
 * intent with a fixed subject, a fixed recipient and the exception text as the body, and passes it
 * through a chooser. Both buttons finish the activity the dialog is shown over, so that screen
 * always closes once the user answers.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.zenlerix.manager.R;

public class ExceptionDialog extends DialogFragment {

    /**
     * The report text comes from the arguments and is set on each onCreateDialog call.
     */
    String mException;
    private FragmentActivity mActivity;

    public static ExceptionDialog newInstance(String exception) {

        // Create an instance of the dialog fragment
        ExceptionDialog dialog = new ExceptionDialog();

        // Supply stackTrace input as an argument.
        Bundle args = new Bundle();
        args.putString("exception", exception);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        mActivity = getActivity();
        // Reading the text from the arguments keeps it across fragment recreation.
        mException = getArguments().getString("exception");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.icon);
        builder.setTitle(getResources().getString(R.string.exception_handler));
        builder.setMessage(getResources().getString(R.string.exception_handler_messager));

        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The MIME type limits which apps the chooser lists; the body is sent as the plain
                // exception string.
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
                emailIntent.putExtra(Intent.EXTRA_TEXT, mException);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"error-reports@mail.example"});

                // The chooser lets the user pick the app, and opens even when no installed app
                // handles ACTION_SEND.
                startActivity(Intent.createChooser(emailIntent, "Send Error Report:"));

                // The activity is finished right after the chooser starts, whether or not a report
                // is actually sent.
                mActivity.finish();
            }
        });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Closing without sending also ends the activity.
                mActivity.finish();
            }
        });

        return builder.create();
    }
}
