package com.zenlerix.manager.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenlerix.manager.database.ProviderHelper;
import com.zenlerix.manager.dialogs.ConfigurationDialog;
import com.zenlerix.manager.objects.HostObject;

/**
 *
 * @description This is a small utility class that is used to execute various
 * commands after a new host has been created
 *
 */
public class NewHostProcessor {

    private SherlockFragmentActivity mContext;
    private ListView mHostListView;

    public NewHostProcessor(SherlockFragmentActivity context, ListView hostListView) {
        mContext = context;
        mHostListView = hostListView;
    }

    public void execute() {
        // Make this a ContentValue & Create a temp dummy entry
        ContentValues values = new ContentValues();
        values.put("Address", "xxx.xxx.x.x");
        values.put("Name", "New Host");
        values.put("Port", "");
        values.put("Username", "");
        values.put("Password", "");
        values.put("IconPath", "");
        values.put("KeyAUthEnabled", 0);
        values.put("KeyUploaded", 0);
        mContext.getContentResolver().insert(ProviderHelper.Hosts.HOSTS_URI, values);

        // Go back to the top of the list
        mHostListView.setSelection(0);

        // Create temp host object based on what we inserted into the database
        HostObject hostObject = new HostObject();
        hostObject.setName("New Host");
        hostObject.setAddress("xxx.xxx.x.x");
        hostObject.setId(getNewlyInsertedHostID());

        // Make sure our host was added, if so launch the configuration. If not
        // toast to try again
        if (hostObject.getId() != null) {
            ConfigurationDialog configurationDialog = ConfigurationDialog.newInstance(hostObject);
            configurationDialog.show(mContext.getSupportFragmentManager(), ConfigurationDialog.class.getName());
        } else
            Toast.makeText(mContext, "Please Try Again", Toast.LENGTH_SHORT).show();
    }

    private String getNewlyInsertedHostID() {
        String id = null;
        Cursor cursorHosts = mContext.getContentResolver().query(ProviderHelper.Hosts.HOSTS_URI, null, null, null, "_id DESC");
        if (cursorHosts != null && cursorHosts.moveToFirst())
            id = cursorHosts.getString(cursorHosts.getColumnIndex("_id"));

        if (cursorHosts != null && !cursorHosts.isClosed())
            cursorHosts.close();

        return id;
    }

}
