/*
 * Asks whether the public key should be uploaded again to one host, and on Upload starts an Upload
 * task for that host with the hosting activity. The host travels in the fragment's argument Bundle
 * as a serialized HostObject, so it is restored along with the fragment rather than kept only in a
 * field.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.classes.MyDialogFragment;
import com.zenlerix.manager.objects.HostObject;
import com.zenlerix.manager.tasks.Upload;

/**
 * 
 * @description Used to ask if the user would like to reupload the public key
 * 
 */

public class ReuploadConfirmDialog extends MyDialogFragment {

	private SherlockFragmentActivity mActivity;
	private HostObject mHostObject;

	public static ReuploadConfirmDialog newInstance(HostObject hostObject)
	{
		ReuploadConfirmDialog dialog = new ReuploadConfirmDialog();
		Bundle args = new Bundle();
		// The key "hostObject" must match the one read back in onCreateDialog; with a mismatched
		// key getSerializable returns null.
		args.putSerializable("hostObject", hostObject);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mActivity = (SherlockFragmentActivity) getActivity();
		mHostObject = (HostObject) getArguments().getSerializable("hostObject");
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Reupload Confirmation");
		builder.setMessage("A public key has already been uploaded. Do you want to reupload the public key?");
		builder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new Upload(mActivity, mHostObject).execute();
			}
		});
		builder.setNegativeButton("Close", null);

		return builder.create();
	}
}
