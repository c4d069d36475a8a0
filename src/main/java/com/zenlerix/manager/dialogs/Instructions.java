/*
 * Shows a fixed help text on adding hosts, generating and viewing RSA keys, uploading a key and
 * rescanning machines. Creating the dialog through newInstance also clears the
 * "instructions_not_yet_shown" preference, so the flag is cleared as soon as the fragment is
 * created, before it is displayed.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zenlerix.manager.Client;
import com.zenlerix.manager.R;
import com.zenlerix.manager.classes.MyDialogFragment;

public class Instructions extends MyDialogFragment {

    /**
     * Create a new instance of the dialog
     */
    public static Instructions newInstance(Client activity) {

        // The activity serves as the Context for the default shared preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("instructions_not_yet_shown", false);
        // commit writes synchronously, so the flag is saved before the fragment is returned.
        editor.commit();

        // Create an instance of the dialog fragment
        return new Instructions();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.instructions);
        builder.setTitle("Instructions");
        // The message is a fixed string; its steps refer to action bar icons by colour and shape.
        builder.setMessage("1) Press the blue plus button in the action bar to add new hosts. You first need to connect to a host using password authentication then you can upload a public RSA key for 4096 bit secured connectivity.\n\n2) Press the keys in the action bar to generate a 4096 bit RSA key. You can overwrite existing keys and will be warned accordingly as you\'ll have to re-upload your key to each host.\n\n3) Press the blue and green keys in the action bar, you can view your private and public 4096 bit RSA key there.\n\n4) Once connected to a host you can upload the 4096 bit RSA key by pressing the blue up arrow on the hard drive platters in the action bar.\n\n5) Once connected to a host the on/off state of the hosts\'s virtual machines are automatically scanned, but you can also press the circular arrows in the action bar to manually trigger a rescan.\n\n");

        // A null listener just dismisses the dialog.
        builder.setPositiveButton("Close", null);

        return builder.create();
    }
}
