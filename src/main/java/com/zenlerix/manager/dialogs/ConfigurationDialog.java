/*
 * Shows an edit form for one host's name, address, port, username, password and key-auth flag,
 * filled from the HostObject passed to newInstance. The host travels in the fragment arguments,
 * and onCreateDialog reads it back, inflates the form and wires the key-auth checkbox. Save
 * collects the field texts into ContentValues and updates the matching provider row by id. A
 * shared focus listener moves the cursor to the end of each field when it gains focus.
 */
package com.zenlerix.manager.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.R;
import com.zenlerix.manager.database.ProviderHelper.Hosts;
import com.zenlerix.manager.objects.HostObject;

public class ConfigurationDialog extends SherlockDialogFragment implements OnFocusChangeListener {

    /**
     * Bundle key shared by newInstance and onCreateDialog; both must use the same string or the
     * host is not found.
     */
    private static final String HOST_OBJECT = "HOST_OBJECT";
    /**
     * Placeholder that onCreateDialog always replaces with the host from the arguments.
     */
    private HostObject mHostObject = new HostObject();
    private SherlockFragmentActivity mActivity;
    private EditText mName, mAddress, mPort, mUsername, mPassword;
    private TextView mKeyAuthText;
    private CheckBox mKeyAuthCheck;

    /**
     * Create a new instance of ConfigurationDialog
     */
    public static ConfigurationDialog newInstance(HostObject hostObject) {

        // Create an instance of the dialog fragment
        ConfigurationDialog dialog = new ConfigurationDialog();

        // Supply the host as an argument.
        Bundle args = new Bundle();
        args.putSerializable(HOST_OBJECT, hostObject);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        mActivity = (SherlockFragmentActivity) getActivity();
        // Reading the host from the arguments rather than a field set by newInstance keeps it
        // available when the system recreates the fragment.
        mHostObject = (HostObject) getArguments().getSerializable(HOST_OBJECT);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setIcon(R.drawable.icon);
        builder.setTitle(mHostObject.getName());

        // Inflated with a null root because the AlertDialog supplies the parent once setView
        // attaches it.
        View view = mActivity.getLayoutInflater().inflate(R.layout.configuration_dialog_layout, null);

        mName = (EditText) view.findViewById(R.id.name_edittext);
        mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        mName.setOnFocusChangeListener(this);
        mName.setText(mHostObject.getName());

        mAddress = (EditText) view.findViewById(R.id.address_edittext);
        mAddress.setOnFocusChangeListener(this);
        mAddress.setText(mHostObject.getAddress());
        mAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mPort = (EditText) view.findViewById(R.id.port_edittext);
        mPort.setOnFocusChangeListener(this);
        mPort.setText(mHostObject.getPort());
        // The phone input class gives a numeric keypad, but the port is still stored as text.
        mPort.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mUsername = (EditText) view.findViewById(R.id.username_edittext);
        mUsername.setOnFocusChangeListener(this);
        mUsername.setText(mHostObject.getUsername());
        mUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        mPassword = (EditText) view.findViewById(R.id.password_edittext);
        mPassword.setOnFocusChangeListener(this);
        // The password variation masks the typed characters.
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPassword.setText(mHostObject.getPassword());

        mKeyAuthText = (TextView) view.findViewById(R.id.key_auth_text);
        mKeyAuthCheck = (CheckBox) view.findViewById(R.id.key_auth_check);
        
        // Runs before the listener is attached, so setting the initial checkbox state cannot
        // trigger the key-upload toast when the form opens.
        processKeyAuth(mHostObject.getKeyAuthEnabled());
        
        mKeyAuthCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A host whose key has not been uploaded (flag 0) cannot keep key auth on: the box
                // is forced back to unchecked.
                if (mHostObject.getKeyUploaded() == 0)
                {

                    Toast.makeText(mActivity, "You need to login using the password first and upload the public key to the server", Toast.LENGTH_LONG).show();
                    mKeyAuthCheck.setChecked(false);
                    return;
                }
                
                // Keeps the label in step with the box; processKeyAuth sets the box to the state
                // it already has, so no further change is reported.
                if (isChecked)
                {
                    processKeyAuth(1);
                } else
                {
                    processKeyAuth(0);
                }
            }
        });

        builder.setView(view);

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                ContentValues values = new ContentValues();
                values.put(Hosts.NAME, mName.getText().toString());

                String address = mAddress.getText().toString().replaceAll("http://", "");

                values.put(Hosts.ADDRESS, address);
                values.put(Hosts.PORT, mPort.getText().toString());
                values.put(Hosts.USERNAME, mUsername.getText().toString());
                values.put(Hosts.PASSWORD, mPassword.getText().toString());

                // The flag is stored as 1 or 0, matching the values processKeyAuth and the connect
                // check compare against.
                if (mKeyAuthCheck.isChecked()) {
                    values.put(Hosts.KEY_AUTH_ENABLED, 1);
                } else {
                    values.put(Hosts.KEY_AUTH_ENABLED, 0);
                }

                // Only the provider row changes; mHostObject keeps the values it was opened with.
                mActivity.getContentResolver().update(Hosts.HOSTS_URI, values, Hosts.ID + "='" + mHostObject.getId() + "'", null);

                Toast.makeText(mActivity, "Settings Updated", Toast.LENGTH_SHORT).show();
            }
        });

        // A null listener just lets the button dismiss the dialog without saving.
        builder.setNegativeButton("Close", null);

        return builder.create();
    }

    /**
     * Sets both the label and the box from a status flag: 1 means enabled, and any other value,
     * including 0, means disabled.
     */
    private void processKeyAuth(int status)
    {
        
        if (status == 1)
        {
            mKeyAuthText.setText("Key Auth: Enabled");
            mKeyAuthCheck.setChecked(true);
        } else
        {
            mKeyAuthText.setText("Key Auth: Disabled");
            mKeyAuthCheck.setChecked(false);
        }
    }
    
    /**
     * When an EditText gains focus, the cursor goes after its last character so typing appends;
     * for the text "2222" the selection becomes 4.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view instanceof EditText) {
            if (hasFocus) {
                EditText textEdit = (EditText) view;
                int length = textEdit.getText().toString().length();

                textEdit.setSelection(length);
            }
        }
    }
}
