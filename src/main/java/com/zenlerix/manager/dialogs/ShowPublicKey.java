/*
 * Shows the contents of rsa.pub from the app's private files directory in an alert with a single
 * Close button, reading the file or showing the error the same way as the private key dialog.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.classes.MyDialogFragment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 
 * @description Dialog that shows the RSA public key
 * 
 */
public class ShowPublicKey extends MyDialogFragment {

	private SherlockFragmentActivity mActivity;

	public static ShowPublicKey newInstance()
	{
		return new ShowPublicKey();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mActivity = (SherlockFragmentActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Public Key");
		builder.setMessage(getKey());
		builder.setPositiveButton("Close", null);

		return builder.create();
	}

	/**
	 * Lines are joined with no separator, so a file holding the lines "a" and "b" shows as "ab".
	 * An IOException replaces the text with its message.
	 */
	private String getKey()
	{
		String keyString = "";
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(mActivity.getFilesDir() + "/rsa.pub"));
			String line;
			while ((line = br.readLine()) != null)
			{
				keyString += line;
			}
			br.close();
		}
		catch (IOException e)
		{
			keyString = e.getMessage();
		}

		return keyString;
	}
}
