/*
 * Shows a fixed alert listing five checks to make after a failed SSH connection: the listening
 * port, router port forwarding, whether password auth is enabled on the server, wireless signal
 * quality, and the host settings.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.zenlerix.manager.R;
import com.zenlerix.manager.classes.MyDialogFragment;

/**
 * 
 * @description Lists possible reasons for a failed connection
 * 
 */
public class PossibleReasonsForFailure extends MyDialogFragment {

	public static PossibleReasonsForFailure newInstance()
	{
		return new PossibleReasonsForFailure();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.instructions);
		builder.setTitle("Possible Reasons for Failure");
		// Paired newline characters put a blank line between the numbered items, and the text is
		// split across two string literals only to keep the line length down.
		builder.setMessage("1) Make sure ssh is listening on an external port\n\n2) If going through a router configure port forwarding accordingly\n\n3) If using password authentication, is password auth enabled on the server?\n\n4) Wireless signal strength plays a big role with an ssh connection, and it may be the case that the wireless"
				+ " signal strength is too low. Please try connecting again as all settings may be correct, but the wireless signal has poor connectivity/stability\n\n5)Double check all host settings!");
		builder.setPositiveButton("Close", null);

		return builder.create();
	}
}
