/*
 * Lets the user control one virtual machine on a host. Each list item builds a VBoxManage command
 * line with the machine name quoted and runs it on that host through the Exec task; the last item
 * just closes the dialog. The host and the machine come from the fragment arguments, and the
 * hosting activity must be a Machines instance.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenlerix.manager.Machines;
import com.zenlerix.manager.R;
import com.zenlerix.manager.classes.MyDialogFragment;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.objects.MachineObject;
import com.zenlerix.manager.tasks.Exec;

public class ControlMachine extends MyDialogFragment {

    /**
     * The cast in onCreateDialog throws a ClassCastException if any other activity shows this
     * dialog.
     */
    private Machines mActivity;
    private HostObject mHostObject;
    private MachineObject mMachineObject;
    /**
     * The labels' positions are the switch indices 0 to 6, so reordering them changes which
     * command runs.
     */
    private String[] mItems = {"Start", "Stop", "Pause", "Resume", "Reset", "Save & Close", "Close this Dialog"};

    public static ControlMachine newInstance(HostObject hostObject, MachineObject machineObject) {

        // Create an instance of the dialog fragment
        ControlMachine dialog = new ControlMachine();

        // Supply the host and machine as arguments.
        Bundle args = new Bundle();
        args.putSerializable("hostObject", hostObject);
        args.putSerializable("machineObject", machineObject);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        mActivity = (Machines) getActivity();
        mHostObject = (HostObject) getArguments().getSerializable("hostObject");
        mMachineObject = (MachineObject) getArguments().getSerializable("machineObject");

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.icon);
        builder.setTitle("Control: " + mMachineObject.getName());

        builder.setItems(mItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String command = "";

                switch (which) {
                    case 0:
                        // The start command quotes the name in double quotes and therefore uses
                        // the double-quote escaping; headless starts the machine without a display
                        // window on the host.
                        command = "VBoxManage startvm --type headless \"" + escapeDoubleQuoted(mMachineObject.getName()) + "\"";
                        new Exec(mActivity, mHostObject, command).execute();

                        break;

                    case 1:
                        // Every controlvm command wraps the name in single quotes and escapes it
                        // with escapeSingleQuoted.
                        command = "VBoxManage controlvm '" + escapeSingleQuoted(mMachineObject.getName()) + "' poweroff";
                        new Exec(mActivity, mHostObject, command).execute();

                        break;

                    case 2:
                        command = "VBoxManage controlvm '" + escapeSingleQuoted(mMachineObject.getName()) + "' pause";
                        new Exec(mActivity, mHostObject, command).execute();

                        break;

                    case 3:
                        command = "VBoxManage controlvm '" + escapeSingleQuoted(mMachineObject.getName()) + "' resume";
                        new Exec(mActivity, mHostObject, command).execute();

                        break;

                    case 4:
                        command = "VBoxManage controlvm '" + escapeSingleQuoted(mMachineObject.getName()) + "' reset";
                        new Exec(mActivity, mHostObject, command).execute();

                        break;

                    case 5:
                        // savestate saves the machine's running state and then stops it, which the
                        // "Save & Close" label describes.
                        command = "VBoxManage controlvm '" + escapeSingleQuoted(mMachineObject.getName()) + "' savestate";
                        new Exec(mActivity, mHostObject, command).execute();

                        break;

                    case 6:
                        ControlMachine.this.dismiss();

                        break;

                    default:
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    // Keeps a name with single quotes as one argument inside single quotes
    private static String escapeSingleQuoted(String value) {
        if (value == null) {
            // A null name passes through unchanged.
            return value;
        }
        // Each quote closes the quoted string, adds an escaped quote and reopens it: Bob's VM
        // becomes Bob'\''s VM, and inside the outer quotes the shell reads it back as Bob's VM.
        return value.replace("'", "'\\''");
    }

    // Escapes the characters the shell interprets inside double quotes
    private static String escapeDoubleQuoted(String value) {
        if (value == null) {
            return value;
        }
        // Backslashes are doubled first, so the backslashes added for later characters are not
        // doubled again; a"b becomes a\"b and $HOME becomes \$HOME.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }
}
