/*
 * Holds the column names, content URI and type label that the dialogs use to update and delete
 * host rows through the content resolver.
 */
package com.zenlerix.manager.database;

import android.net.Uri;

public class ProviderHelper {

    public static final class Hosts {

        public static final String ID = "_id";
        public static final String NAME = "Name";
        public static final String ADDRESS = "Address";
        public static final String PORT = "Port";
        public static final String USERNAME = "Username";
        public static final String PASSWORD = "Password";
        public static final String KEY_AUTH_ENABLED = "KeyAUthEnabled";
        public static final String KEY_UPLOADED = "KeyUploaded";
        public static final String ICON_PATH = "IconPath";
        /**
         * Base URI for every host row; callers pick a single host with an _id selection instead of
         * appending the id to the path.
         */
        public static final Uri HOSTS_URI = Uri.parse("content://com.zenlerix.manager.database.HostDatabase/hosts/");
        public static final String CONTENT_TYPE = "HOSTS";
    }
}
