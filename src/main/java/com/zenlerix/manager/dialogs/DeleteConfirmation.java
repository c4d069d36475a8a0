/*
 * Asks the user to confirm deleting a host. On yes, it removes the host's icon file from the app's
 * files directory, then deletes the host's provider row by id and shows a toast. On no, the dialog
 * just closes.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.classes.MyDialogFragment;
import com.zenlerix.manager.database.ProviderHelper.Hosts;
import com.zenlerix.manager.objects.HostObject;

import java.io.File;

public class DeleteConfirmation extends MyDialogFragment {

    private SherlockFragmentActivity mActivity;
    private HostObject mHostObject;

    public static DeleteConfirmation newInstance(HostObject hostObject) {

        // Create an instance of the dialog fragment
        DeleteConfirmation dialog = new DeleteConfirmation();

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
        // The host comes from the arguments, so it survives fragment recreation.
        mHostObject = (HostObject) getArguments().getSerializable("hostObject");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setTitle("Delete Confirmation");
        builder.setMessage("Are you sure you want to delete: " + mHostObject.getName());

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The stored icon path is relative to the app's private files directory.
                    File iconFile = new File(mActivity.getFilesDir() + "/" + mHostObject.getIconPath());

                    // The exists check skips hosts that have no icon file on disk.
                    if ((iconFile != null) && (iconFile.exists())) {
                        iconFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The row is deleted whether or not the icon file could be removed.
                mActivity.getContentResolver().delete(Hosts.HOSTS_URI, Hosts.ID + "='" + mHostObject.getId() + "'", null);
                Toast.makeText(mActivity, "Host Deleted", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton(android.R.string.no, null);

        return builder.create();
    }
}
