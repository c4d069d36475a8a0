/*
 * Offers a list of actions for one host: connect, configure, delete or close. The chosen index
 * picks the action. Connect first checks that the required settings are filled in and, if any are
 * missing, opens NotSetDialog instead of starting the Connect task. Configure and Delete open
 * ConfigurationDialog and DeleteConfirmation with the same HostObject.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.R;
import com.zenlerix.manager.classes.MyDialogFragment;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.tasks.Connect;

public class ConnectOrSettingsDialog extends MyDialogFragment {

    private SherlockFragmentActivity mActivity;
    private HostObject mHostObject;
    /**
     * The array order must match the switch indices 0 to 3 in the click handler; reordering the
     * labels without the cases runs the wrong action.
     */
    private static String[] mItems = {"Connect", "Configure", "Delete", "Close"};

    public static ConnectOrSettingsDialog newInstance(HostObject hostObject) {

        // Create an instance of the dialog fragment
        ConnectOrSettingsDialog dialog = new ConnectOrSettingsDialog();

        // Supply the host as an argument.
        Bundle args = new Bundle();
        args.putSerializable("hostObject", hostObject);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        mActivity = (SherlockFragmentActivity) getActivity();
        // The key must match the one newInstance uses to store the host.
        mHostObject = (HostObject) getArguments().getSerializable("hostObject");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.icon);
        builder.setTitle(mHostObject.getName());

        builder.setItems(mItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:

                        // The Connect task starts only when allValuesSet returns true; otherwise
                        // that method has already shown the missing-fields dialog.
                        if (allValuesSet()) {
                            new Connect(mActivity, mHostObject).execute();
                        }

                        break;

                    case 1:
                        ConfigurationDialog configDialog = ConfigurationDialog.newInstance(mHostObject);
                        // The class name doubles as the fragment tag.
                        configDialog.show(getFragmentManager(), ConfigurationDialog.class.getName());

                        break;

                    case 2:
                        DeleteConfirmation deleteConfDialog = DeleteConfirmation.newInstance(mHostObject);
                        deleteConfDialog.show(getFragmentManager(), DeleteConfirmation.class.getName());

                        break;

                    case 3:
                        ConnectOrSettingsDialog.this.dismiss();

                        break;

                    default:
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Returns true only when address, port and username are non-empty and either a password is set
     * or key auth is not 0. Otherwise it opens NotSetDialog listing the gaps and returns false, so
     * each call with incomplete settings shows a dialog.
     */
    private boolean allValuesSet() {
        boolean valuesSet = true;

        // The outer test covers the same four conditions as the checks inside it, so the missing
        // list is never empty when the dialog opens; a password is required only when key auth is
        // off.
        if (mHostObject.getAddress().equals("") || mHostObject.getPort().equals("") || mHostObject.getUsername().equals("")
                || (mHostObject.getPassword().equals("") && mHostObject.getKeyAuthEnabled() == 0)) {
            String whatIsMissing = "";

            if (mHostObject.getAddress().equals("")) {
                whatIsMissing += "Host";
            }

            if (mHostObject.getPort().equals("")) {
                // A separator is added only after an earlier entry, so an empty address and an
                // empty password with key auth at 0 give "Host, Password".
                if (!whatIsMissing.equals("")) {
                    whatIsMissing += ", ";
                }

                whatIsMissing += "Port";
            }
            if (mHostObject.getUsername().equals("")) {
                if (!whatIsMissing.equals("")) {
                    whatIsMissing += ", ";
                }

                whatIsMissing += "Username";
            }

            if (mHostObject.getPassword().equals("") && mHostObject.getKeyAuthEnabled() == 0) {
                if (!whatIsMissing.equals("")) {
                    whatIsMissing += ", ";
                }

                whatIsMissing += "Password";
            }

            NotSetDialog notSetDialog = NotSetDialog.newInstance(mHostObject, whatIsMissing);
            notSetDialog.show(getFragmentManager(), NotSetDialog.class.getName());

            valuesSet = false;
        }

        return valuesSet;
    }
}
