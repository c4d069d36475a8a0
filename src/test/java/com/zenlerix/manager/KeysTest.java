/*
 * Robolectric tests of the key menu items on Client: making an RSA key pair, overwriting it, and
 * showing each key in a dialog. So that generation runs once, the first pair made is cached in
 * static fields. haveKey then copies it into later clients, writing the private key, the public
 * key and the passphrase preference back where generation leaves them. RemoteTest uses haveKey
 * too.
 */
package com.zenlerix.manager;

import static com.zenlerix.manager.HostsTest.dialog;
import static com.zenlerix.manager.HostsTest.idle;
import static com.zenlerix.manager.HostsTest.insert;
import static com.zenlerix.manager.HostsTest.resolver;
import static com.zenlerix.manager.HostsTest.row;
import static com.zenlerix.manager.HostsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.preference.PreferenceManager;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zenlerix.manager.database.ProviderHelper.Hosts;
import com.zenlerix.manager.dialogs.OverwriteKeyDialog;
import com.zenlerix.manager.dialogs.ShowPrivateKey;
import com.zenlerix.manager.dialogs.ShowPublicKey;
import com.zenlerix.manager.tasks.GenKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    /**
     * Bytes of the files "rsa" and "rsa.pub" and the passphrase of the first generated pair;
     * sPrivate stays null until haveKey has generated once.
     */
    private static byte[] sPrivate, sPublic;
    private static String sPassphrase;

    static String read(Activity activity, String name) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()));
    }

    /** Gives the client a key pair: the key menu item makes it once, later calls copy it and its passphrase. */
    static void haveKey(Client client) throws Exception {
        if (sPrivate == null) {
            shadowOf(client).clickMenuItem(R.id.gen_key);
            // Generation finishes off the main thread, so waitFor polls for the success toast
            // before the files are read.
            waitFor(() -> ShadowToast.showedToast("Key Generation Success"));
            sPrivate = read(client, "rsa").getBytes();
            sPublic = read(client, "rsa.pub").getBytes();
            sPassphrase = GenKey.passphrase(client);
        } else {
            // commit rather than apply, so the passphrase is stored before the test goes on.
            PreferenceManager.getDefaultSharedPreferences(client).edit().putString(GenKey.mPassphrasePref, sPassphrase).commit();
            Files.write(new File(client.getFilesDir(), "rsa").toPath(), sPrivate);
            Files.write(new File(client.getFilesDir(), "rsa.pub").toPath(), sPublic);
        }
    }

    @Test
    public void keyItemMakesAPairAndOverwriteDisablesKeyAuthOnEveryHost() throws Exception {
        ContentValues uploaded = new ContentValues();
        uploaded.put(Hosts.KEY_UPLOADED, 1);
        uploaded.put(Hosts.KEY_AUTH_ENABLED, 1);
        String alpha = insert("Alpha", "10.0.0.1", "22", "root", "pw", "");
        String beta = insert("Beta", "10.0.0.2", "22", "root", "pw", "");
        resolver().update(Hosts.HOSTS_URI, uploaded, null, null);
        Client client = ClientTest.start();

        // Clearing the cache forces this test to generate a pair itself, whichever test ran first.
        sPrivate = null;
        haveKey(client);
        String publicKey = read(client, "rsa.pub");
        assertTrue(publicKey.startsWith("ssh-rsa "));
        assertTrue(publicKey.length() > 700); // 4096 bits
        // The private key file is written encrypted, and JSch cannot open it with
        // GenKey.mLegacyPassphrase.
        assertTrue(read(client, "rsa").contains("ENCRYPTED"));
        KeyPair pair = KeyPair.load(new JSch(), new File(client.getFilesDir(), "rsa").getPath());
        assertFalse(pair.decrypt(GenKey.mLegacyPassphrase));

        // A key exists now, so the item first asks through OverwriteKeyDialog. Confirming sets
        // KEY_UPLOADED and KEY_AUTH_ENABLED to 0 on both hosts by the time the looper is idle.
        shadowOf(client).clickMenuItem(R.id.gen_key);
        idle();
        dialog(client, OverwriteKeyDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (String id : new String[]{alpha, beta}) {
            assertEquals("0", row(id).getAsString(Hosts.KEY_UPLOADED));
            assertEquals("0", row(id).getAsString(Hosts.KEY_AUTH_ENABLED));
        }
        // Two toasts in all, one for each generation; the second pair replaces the first, so the
        // public key text changes.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Key Generation Success", ShadowToast.getTextOfLatestToast());
        assertNotEquals(publicKey, read(client, "rsa.pub"));
    }

    @Test
    public void keyItemsShowTheKeysText() throws Exception {
        Client client = ClientTest.start();
        haveKey(client);

        shadowOf(client).clickMenuItem(R.id.private_key);
        idle();
        // The private key is shown exactly as stored, and the public key is shown with its
        // newlines removed.
        assertEquals(read(client, "rsa"), shadowOf(dialog(client, ShowPrivateKey.class)).getMessage().toString());
        shadowOf(client).clickMenuItem(R.id.public_key);
        idle();
        assertEquals(read(client, "rsa.pub").replace("\n", ""), shadowOf(dialog(client, ShowPublicKey.class)).getMessage().toString());
    }
}
