/*
 * Asks for confirmation before a new key pair is generated over an existing one. On Continue it
 * queries every host row from the hosts provider, clears KeyUploaded and KeyAUthEnabled on each
 * row by its _id, closes the cursor, and only then starts GenKey. Cancel just dismisses the
 * dialog.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.R;
import com.zenlerix.manager.classes.MyDialogFragment;
import com.zenlerix.manager.database.ProviderHelper;
import com.zenlerix.manager.tasks.GenKey;

/**
 * 
 * @description Determines if the RSA key needs to be overwritten or not
 * 
 */
public class OverwriteKeyDialog extends MyDialogFragment {

	private SherlockFragmentActivity mActivity;

	public static OverwriteKeyDialog newInstance()
	{
		return new OverwriteKeyDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Kept in a field so the click listener, which runs later, can reach the content resolver
		// and hand the activity to GenKey.
		mActivity = (SherlockFragmentActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("Key Exists");
		builder.setMessage("A key already exists. If you continue you will overwrite the existing key, which will require it to be re-uploaded to your hosts. Continuing will automatically disable key auth for all hosts.");
		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				Cursor cursorHosts = mActivity.getContentResolver().query(ProviderHelper.Hosts.HOSTS_URI, null, null, null, null);
				// A null cursor skips the loop, so GenKey still runs with no host rows reset.
				while (cursorHosts != null && cursorHosts.moveToNext())
				{
					ContentValues values = new ContentValues();
					values.put("KeyUploaded", 0);
					values.put("KeyAUthEnabled", 0);

					mActivity.getContentResolver().update(ProviderHelper.Hosts.HOSTS_URI, values, "_id='" + cursorHosts.getString(cursorHosts.getColumnIndex("_id")) + "'", null);
				}
				if (cursorHosts != null && !cursorHosts.isClosed())
					cursorHosts.close();

				// Started after the host rows are reset, so the rows reset above no longer claim
				// to use or hold the key being replaced.
				new GenKey(mActivity).execute();

			}
		});
		builder.setNegativeButton("Cancel", null);

		return builder.create();
	}
}
