/*
 * Stores saved hosts in one SQLite table in hosts.db and serves it through the ContentProvider
 * calls. Query, update and delete run straight against that table with the caller's selection and
 * never read the URI, so the selection alone picks the rows. Insert hands back HOSTS_URI with the
 * new row id appended. Each insert, update or delete posts a change on HOSTS_URI, even when no row
 * was touched, so observers of the host list can reload.
 */
package com.zenlerix.manager.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zenlerix.manager.database.ProviderHelper.Hosts;

/**
 * The hosts provider: one SQLite table with the columns of ProviderHelper.Hosts. Every change
 * notifies HOSTS_URI, so the host list refreshes itself.
 */
public class HostDatabase extends ContentProvider {

    private static final String DATABASE_NAME = "hosts.db";
    private static final String TABLE = "hosts";

    private DatabaseHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Opens hosts.db at schema version 1; onCreate runs only when the file does not exist
            // yet.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // INTEGER PRIMARY KEY makes the id column SQLite's rowid, so the id that insert
            // returns is that column's value. The port is kept as TEXT and the two key flags as
            // integers, which read back as "0" or "1" when fetched as strings.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + Hosts.ID + " INTEGER PRIMARY KEY, "
                    + Hosts.NAME + " TEXT, "
                    + Hosts.ADDRESS + " TEXT, "
                    + Hosts.PORT + " TEXT, "
                    + Hosts.USERNAME + " TEXT, "
                    + Hosts.PASSWORD + " TEXT, "
                    + Hosts.ICON_PATH + " TEXT, "
                    + Hosts.KEY_AUTH_ENABLED + " INTEGER, "
                    + Hosts.KEY_UPLOADED + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With a null selection, HOSTS_URI reads every row.
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(Hosts.HOSTS_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        // Notifies even when count is 0, so observers reload after a write that matched nothing.
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is reported for any URI.
        return Hosts.CONTENT_TYPE;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Hosts.HOSTS_URI, null);
    }
}
