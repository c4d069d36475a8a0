/*
 * Robolectric tests of the host list on Client, run against HostDatabase: listing and live
 * refresh, adding, editing through ConfigurationDialog, deleting, and picking an icon. The static
 * helpers write and read host rows through the ContentResolver, find dialogs by their class-name
 * tag and drive the list rows; KeysTest and RemoteTest import them. Rows are inserted before
 * Client starts, so the list opens with them, and later changes are checked after idling the main
 * looper.
 */
package com.zenlerix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.zenlerix.manager.database.ProviderHelper.Hosts;
import com.zenlerix.manager.dialogs.ConfigurationDialog;
import com.zenlerix.manager.dialogs.ConnectOrSettingsDialog;
import com.zenlerix.manager.dialogs.DeleteConfirmation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HostsTest {

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, 20 s at the most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms and then idles the main looper, so results that background
        // threads post back get handled; 400 rounds give the 20 s cap. The final assert fails the
        // test if done still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String insert(String name, String address, String port, String username, String password, String iconPath) {
        ContentValues values = new ContentValues();
        values.put(Hosts.NAME, name);
        values.put(Hosts.ADDRESS, address);
        values.put(Hosts.PORT, port);
        values.put(Hosts.USERNAME, username);
        values.put(Hosts.PASSWORD, password);
        values.put(Hosts.ICON_PATH, iconPath);
        values.put(Hosts.KEY_AUTH_ENABLED, 0);
        values.put(Hosts.KEY_UPLOADED, 0);
        // HostDatabase.insert appends the new id to HOSTS_URI, so the last path segment is the id
        // as a string, for instance "2" for the second row of a fresh table.
        return resolver().insert(Hosts.HOSTS_URI, values).getLastPathSegment();
    }

    /** The row of that id as column name to value, or null when it is gone. */
    static ContentValues row(String id) {
        // The provider ignores the URI; the _id selection picks the row.
        Cursor cursor = resolver().query(Hosts.HOSTS_URI, null, "_id=?", new String[]{id}, null);
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every column is read as a string, so the integer flags come back as "0" or "1"
                // and the tests compare strings.
                values.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        return values;
    }

    static AlertDialog dialog(Activity activity, Class<?> tag) {
        // Dialog fragments are tagged with their class name; the cast to BaseActivity reaches its
        // support fragment manager.
        DialogFragment fragment = (DialogFragment) ((BaseActivity) activity).getSupportFragmentManager().findFragmentByTag(tag.getName());
        return (AlertDialog) fragment.getDialog();
    }

    /** Taps host row position, then item which of ConnectOrSettingsDialog. */
    static void tapHost(Client client, int position, int which) {
        // An item click opens ConnectOrSettingsDialog. As the tests use it, item 0 connects, item
        // 1 opens ConfigurationDialog and item 2 asks for deletion.
        shadowOf((ListView) client.findViewById(R.id.host_listview)).performItemClick(position);
        idle();
        shadowOf(dialog(client, ConnectOrSettingsDialog.class)).clickOnItem(which);
        idle();
    }

    private static View rowView(Client client, int position) {
        ListView list = (ListView) client.findViewById(R.id.host_listview);
        // With no view to recycle, the adapter builds a fresh row from its current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(Client client, int position) {
        View row = rowView(client, position);
        return ((TextView) row.findViewById(R.id.hostName)).getText() + " " + ((TextView) row.findViewById(R.id.hostAddress)).getText();
    }

    @Test
    public void listShowsSavedHostsNewestFirstAndRefreshesOnChange() {
        // Alpha goes in first, so Beta is the newer row and is expected at position 0.
        String alpha = insert("Alpha", "10.0.0.1", "22", "root", "pw", "");
        insert("Beta", "10.0.0.2", "22", "root", "pw", "");
        Client client = ClientTest.start();

        ListView list = (ListView) client.findViewById(R.id.host_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Beta 10.0.0.2", rowText(client, 0));
        assertEquals("Alpha 10.0.0.1", rowText(client, 1));
        // Alpha's icon path is empty, yet its row still shows a drawable.
        assertNotNull(((ImageView) rowView(client, 1).findViewById(R.id.hostIcon)).getDrawable());

        ContentValues values = new ContentValues();
        values.put(Hosts.NAME, "Gamma");
        // Renames Alpha in place and adds Delta. After idling, the list has three rows in the
        // order Delta, Beta, Gamma, so the renamed row keeps its place and the new row goes on
        // top.
        resolver().update(Hosts.HOSTS_URI, values, "_id=?", new String[]{alpha});
        insert("Delta", "10.0.0.4", "22", "root", "pw", "");
        idle();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Delta 10.0.0.4", rowText(client, 0));
        assertEquals("Gamma 10.0.0.1", rowText(client, 2));
    }

    @Test
    public void addInsertsANewHostAndOpensItsConfiguration() {
        insert("Alpha", "10.0.0.1", "22", "root", "pw", "");
        Client client = ClientTest.start();
        shadowOf(client).clickMenuItem(R.id.add);
        idle();

        // The add item writes a row with the placeholder name "New Host" and address
        // "xxx.xxx.x.x"; exactly one such row must exist.
        Cursor cursor = resolver().query(Hosts.HOSTS_URI, null, "Name=? AND Address=?", new String[]{"New Host", "xxx.xxx.x.x"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        assertTrue(dialog(client, ConfigurationDialog.class).isShowing());
        // The new row sits at the top like any newest host.
        assertEquals("New Host xxx.xxx.x.x", rowText(client, 0));
    }

    @Test
    public void configureSavesTheTypedSettingsAndKeyAuthNeedsAnUploadedKey() {
        String alpha = insert("Alpha", "10.0.0.1", "22", "root", "pw", "");
        String beta = insert("Beta", "10.0.0.2", "", "", "", "");
        Client client = ClientTest.start();
        // Row 0 is Beta, the newer host, and item 1 opens its ConfigurationDialog.
        tapHost(client, 0, 1);

        AlertDialog config = dialog(client, ConfigurationDialog.class);
        CheckBox keyAuth = config.findViewById(R.id.key_auth_check);
        // Beta's KEY_UPLOADED is 0, so checking key auth is undone at once and a toast explains
        // why.
        keyAuth.setChecked(true);
        assertFalse(keyAuth.isChecked());
        assertTrue(ShadowToast.showedToast("You need to login using the password first and upload the public key to the server"));

        ((EditText) config.findViewById(R.id.name_edittext)).setText("Lab");
        ((EditText) config.findViewById(R.id.address_edittext)).setText("http://192.0.2.7");
        ((EditText) config.findViewById(R.id.port_edittext)).setText("2222");
        ((EditText) config.findViewById(R.id.username_edittext)).setText("vbox");
        ((EditText) config.findViewById(R.id.password_edittext)).setText("secret");
        config.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ContentValues saved = row(beta);
        assertEquals("Lab", saved.getAsString(Hosts.NAME));
        assertEquals("192.0.2.7", saved.getAsString(Hosts.ADDRESS));
        assertEquals("2222", saved.getAsString(Hosts.PORT));
        assertEquals("vbox", saved.getAsString(Hosts.USERNAME));
        assertEquals("secret", saved.getAsString(Hosts.PASSWORD));
        // The refused checkbox leaves key auth stored as 0.
        assertEquals("0", saved.getAsString(Hosts.KEY_AUTH_ENABLED));
        assertEquals("Settings Updated", ShadowToast.getTextOfLatestToast());
        // Alpha keeps its name, which shows the save touched Beta's row alone.
        assertEquals("Alpha", row(alpha).getAsString(Hosts.NAME));
    }

    @Test
    public void deleteRemovesTheRowAndItsIcon() throws Exception {
        String alpha = insert("Alpha", "10.0.0.1", "22", "root", "pw", "");
        String beta = insert("Beta", "10.0.0.2", "22", "root", "pw", "beta.jpg");
        Client client = ClientTest.start();
        // The icon lives in the app's files directory under the name stored in ICON_PATH; an empty
        // file is enough for deletion to act on.
        File icon = new File(client.getFilesDir(), "beta.jpg");
        new FileOutputStream(icon).close();

        // Row 0 is Beta; item 2 brings up DeleteConfirmation, and its positive button removes both
        // the row and the file.
        tapHost(client, 0, 2);
        dialog(client, DeleteConfirmation.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(null, row(beta));
        assertFalse(icon.exists());
        assertNotNull(row(alpha));
        assertEquals("Host Deleted", ShadowToast.getTextOfLatestToast());
    }

    /** Plays the gallery's media provider: image 7 is a local file, any other is not. */
    public static class Media extends ContentProvider {
        /**
         * Path of the file returned for image 7. It is static so the test can set it on the class
         * before Robolectric creates the provider.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Any other id gets an empty cursor, so GetPhotoInfo.run finds no path and throws
            // FileNotFoundException.
            if (uri.getLastPathSegment().equals("7")) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedIconIsSavedAsThumbnailAndRemoteImagesAreRefused() throws Exception {
        insert("Alpha", "10.0.0.1", "22", "root", "pw", "");
        String beta = insert("Beta", "10.0.0.2", "22", "root", "pw", "");
        Client client = ClientTest.start();
        File picked = File.createTempFile("picked", ".png");
        FileOutputStream out = new FileOutputStream(picked);
        // A real 300 by 200 PNG, so the picked file holds decodable image data.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Media.path = picked.getPath();
        Robolectric.setupContentProvider(Media.class, "media");

        // Tapping the icon of row 0, which is Beta, starts a gallery pick for images.
        rowView(client, 0).findViewById(R.id.hostIcon).performClick();
        Intent pick = shadowOf(client).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        shadowOf(client).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Image 7 is a local file, so Beta's ICON_PATH becomes that file's name, and a non-empty
        // file of the same name appears in the files directory. waitFor is needed because this
        // happens after receiveResult returns.
        waitFor(() -> picked.getName().equals(row(beta).getAsString(Hosts.ICON_PATH)));
        assertTrue(new File(client.getFilesDir(), picked.getName()).length() > 0);

        shadowOf(client).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        // Image 8 has no local path, so the pick is refused with a toast.
        waitFor(() -> ShadowToast.showedToast("Remote Images not Selectable"));
    }
}
