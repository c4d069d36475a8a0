package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.R;
import com.zenlerix.manager.objects.HostObject;

/**
 * Lists the missing host settings and offers to open ConfigurationDialog for the same host.
 */
public class NotSetDialog extends SherlockDialogFragment {

    private static final String WHAT_IS_MISSING = "WHAT_IS_MISSING";
    private static final String HOST_OBJECT = "HOST_OBJECT";
    private HostObject mHostObject;
    private String mWhatIsMissing = "";
    private SherlockFragmentActivity mActivity;

    /**
     * Create a new instance of NotSetDialog
     * 
     * @param hostObject The host whose settings are incomplete.
     * @param whatIsMissing The names of the missing settings.
     * @return A new instance of NotSetDialog.
     */
    public static NotSetDialog newInstance(HostObject hostObject, String whatIsMissing) {

        // Create an instance of the dialog fragment
        NotSetDialog dialog = new NotSetDialog();

        // Supply the host and the missing settings as arguments.
        Bundle args = new Bundle();
        args.putSerializable(HOST_OBJECT, hostObject);
        args.putString(WHAT_IS_MISSING, whatIsMissing);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        mActivity = (SherlockFragmentActivity) getActivity();

        // Pick out the arguments
        mHostObject = (HostObject) getArguments().getSerializable(HOST_OBJECT);
        // A comma-separated list built by allValuesSet, for example "Host, Password". It is shown
        // as the whole message.
        mWhatIsMissing = getArguments().getString(WHAT_IS_MISSING);

        // Build the dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle("Missing Parameters");
        dialog.setMessage(mWhatIsMissing);
        dialog.setIcon(R.drawable.icon);

        dialog.setPositiveButton("Configure", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Passes the HostObject from the arguments. The configuration dialog therefore
                // starts from these values, not from the database, and saves to the row with the
                // same id.
                ConfigurationDialog configDialog = ConfigurationDialog.newInstance(mHostObject);
                configDialog.show(getFragmentManager(), ConfigurationDialog.class.getName());
            }
        });

        dialog.setNegativeButton("Close", null);

        return dialog.create();
    }
}
