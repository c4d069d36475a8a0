/*
 * Robolectric tests of connecting to a host, listing and controlling its virtual machines, and
 * uploading the public key, run against a VBoxHost SSH server on the loopback address. The server
 * lives for the whole class. The tests expect it to take its machine list from the "vms" file in a
 * temporary home directory, which each test resets, and they read "vms" and
 * ".ssh/authorized_keys2" back to check what the app did. Hosts are reached by inserting rows,
 * tapping Connect in the Client list and building the Machines screen from the intent that
 * results.
 */
package com.zenlerix.manager;

import static com.zenlerix.manager.HostsTest.dialog;
import static com.zenlerix.manager.HostsTest.idle;
import static com.zenlerix.manager.HostsTest.insert;
import static com.zenlerix.manager.HostsTest.resolver;
import static com.zenlerix.manager.HostsTest.row;
import static com.zenlerix.manager.HostsTest.tapHost;
import static com.zenlerix.manager.HostsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlerix.manager.database.ProviderHelper.Hosts;
import com.zenlerix.manager.dialogs.ControlMachine;
import com.zenlerix.manager.dialogs.NotSetDialog;
import com.zenlerix.manager.dialogs.PossibleReasonsForFailure;
import com.zenlerix.manager.dialogs.ReuploadConfirmDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import host.VBoxHost;

/** Connect, machine states, machine control and key upload against the stand-in host of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    private static File sHome;
    private static VBoxHost sHost;

    @BeforeClass
    public static void startHost() throws Exception {
        System.setIn(new ByteArrayInputStream(new byte[0])); // as on a phone: JSch reads and closes it
        sHome = Files.createTempDirectory("host").toFile();
        // Port 0 lets the server take a free port, which labHost reads back through getPort; the
        // user and password match the ones labHost stores.
        sHost = new VBoxHost(0, "vbox", "secret", sHome);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        sHost.close();
    }

    @Before
    public void machines() throws Exception {
        // Each line holds an id, a state and a name separated by tabs: one machine powered off,
        // one running and one paused.
        vms("u-1\tpoweroff\tAlpha\nu-2\trunning\tBob's VM\nu-3\tpaused\tGamma\n");
    }

    private static void vms(String lines) throws Exception {
        Files.write(new File(sHome, "vms").toPath(), lines.getBytes());
    }

    /** A file in the host's home, as text. */
    private static String onHost(String name) throws Exception {
        return new String(Files.readAllBytes(new File(sHome, name).toPath()));
    }

    private static String labHost() {
        // The newest row is listed first, so a test's latest insert is row 0.
        return insert("Lab", "127.0.0.1", String.valueOf(sHost.getPort()), "vbox", "secret", "");
    }

    /** Connect on host row position; the Machines screen it starts. */
    private static Machines connect(Client client, int position) throws Exception {
        tapHost(client, position, 0);
        // Connecting finishes off the main thread, so waitFor polls until Client has started an
        // activity. Robolectric records that intent without launching it, so the Machines screen
        // is built from it here.
        waitFor(() -> shadowOf(client).peekNextStartedActivity() != null);
        Intent intent = shadowOf(client).getNextStartedActivity();
        return Robolectric.buildActivity(Machines.class, intent).setup().get();
    }

    /** Each row as name, plus " on" when drawn running. */
    private static String rows(Machines machines) {
        ListView list = (ListView) machines.findViewById(R.id.machine_listview);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            // Both a green text color and a left drawable must hold for " on"; for the starting
            // machines the result is "Alpha|Bob's VM on|Gamma|".
            boolean on = row.getCurrentTextColor() == Color.GREEN && row.getCompoundDrawables()[0] != null;
            rows.append(row.getText()).append(on ? " on|" : "|");
        }
        return rows.toString();
    }

    private static void control(Machines machines, int position, int which) {
        shadowOf((ListView) machines.findViewById(R.id.machine_listview)).performItemClick(position);
        idle();
        // No idle follows the click; callers wait for the rescanned rows instead.
        shadowOf(dialog(machines, ControlMachine.class)).clickOnItem(which);
    }

    @Test
    public void connectOpensTheHostsMachinesOrNamesMissingSettings() throws Exception {
        labHost();
        // Bare is inserted after Lab, so it is row 0, and its empty port and username are what
        // NotSetDialog lists.
        insert("Bare", "127.0.0.1", "", "", "secret", "");
        Client client = ClientTest.start();

        tapHost(client, 0, 0);
        assertEquals("Port, Username", shadowOf(dialog(client, NotSetDialog.class)).getMessage().toString());
        assertNull(shadowOf(client).getNextStartedActivity());

        Machines machines = connect(client, 1);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Connect thread"))); // session closed
        assertEquals("Lab", machines.getSupportActionBar().getTitle());
        assertTrue(ShadowToast.showedToast("Connection Successful Using:\nPassword Authentication"));
        // Only the first two names are compared, which holds whether or not Bob's VM is drawn
        // running yet. split drops the trailing empty piece, so "Alpha|Bob's VM on|Gamma|" counts
        // 3.
        assertTrue(rows(machines).startsWith("Alpha|Bob's VM"));
        assertEquals(3, rows(machines).split("\\|").length);
    }

    @Test
    public void connectRefusesAHostWhoseKeyChanged() throws Exception {
        int port;
        Client client;
        // Moved and Lab are inserted while a first server runs on a free port. Lab is newer, so it
        // is row 0 and Moved is row 1, and one connect to Moved succeeds.
        try (VBoxHost first = new VBoxHost(0, "vbox", "secret", sHome)) {
            port = first.getPort();
            insert("Moved", "127.0.0.1", String.valueOf(port), "vbox", "secret", "");
            labHost();
            client = ClientTest.start();
            connect(client, 1);
        }
        // A second server on the same port and home. The test expects the tap on Moved to start no
        // activity: the next started one is Lab's, as its title shows.
        try (VBoxHost second = new VBoxHost(port, "vbox", "secret", sHome)) {
            tapHost(client, 1, 0);
            assertEquals("Lab", connect(client, 0).getSupportActionBar().getTitle());
        }
    }

    @Test
    public void connectToAHostThatNeverAnswersGivesUpAfterTheLadder() throws Exception {
        // The socket takes connections into its backlog but never answers, so the connect waits
        // without a reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            insert("Silent", "127.0.0.1", String.valueOf(silent.getLocalPort()), "vbox", "secret", "");
            Client client = ClientTest.start();
            tapHost(client, 0, 0);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

            String[] ladder = {"Slow Connection Speed", "Possible Connection Problem", "Connection failed, try again"};
            // The first message is expected by 8 s, the next by 10 s and the last by 12 s. By 14 s
            // the progress dialog is gone and the failure reasons dialog shows, with no Machines
            // screen started.
            shadowOf(client.getMainLooper()).idleFor(Duration.ofSeconds(8));
            for (String message : ladder) {
                assertEquals(message, shadowOf(progress).getMessage().toString());
                shadowOf(client.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            assertFalse(progress.isShowing());
            assertTrue(dialog(client, PossibleReasonsForFailure.class).isShowing());
            assertNull(shadowOf(client).getNextStartedActivity());
        }
    }

    @Test
    public void machinesMarksTheRunningOnesAndRefreshPicksUpChanges() throws Exception {
        labHost();
        Machines machines = connect(ClientTest.start(), 0);
        waitFor(() -> rows(machines).equals("Alpha|Bob's VM on|Gamma|"));

        vms("u-1\trunning\tAlpha\nu-2\tsaved\tBob's VM\nu-3\trunning\tGamma\n");
        // Menu item 2 rescans the machine list; the new vms content marks Alpha and Gamma running
        // and Bob's VM saved.
        shadowOf(machines).clickMenuItem(2);
        waitFor(() -> rows(machines).equals("Alpha on|Bob's VM|Gamma on|"));
        shadowOf(machines).clickMenuItem(android.R.id.home);
        assertTrue(machines.isFinishing());
    }

    @Test
    public void controlRunsVBoxManageOnTheHostAndRescans() throws Exception {
        labHost();
        Machines machines = connect(ClientTest.start(), 0);
        waitFor(() -> rows(machines).equals("Alpha|Bob's VM on|Gamma|"));

        // Start on Alpha, then Stop on Bob's VM; each waits for the list to show the new state
        // before the next action.
        control(machines, 0, 0); // Start
        waitFor(() -> rows(machines).equals("Alpha on|Bob's VM on|Gamma|"));
        control(machines, 1, 1); // Stop
        waitFor(() -> rows(machines).equals("Alpha on|Bob's VM|Gamma|"));
        // Only the state fields of the two machines acted on change on the host; Gamma stays
        // paused.
        assertEquals("u-1\trunning\tAlpha\nu-2\tpoweroff\tBob's VM\nu-3\tpaused\tGamma\n", onHost("vms"));
    }

    @Test
    public void uploadedKeyEnablesKeyLogin() throws Exception {
        String lab = labHost();
        Client client = ClientTest.start();
        // The key pair must exist before connecting, so the upload item has a public key to send.
        KeysTest.haveKey(client);
        Machines machines = connect(client, 0);

        // Menu item 1 uploads the public key. The host's authorized_keys2 then contains rsa.pub,
        // and the row's KEY_UPLOADED and KEY_AUTH_ENABLED become 1.
        shadowOf(machines).clickMenuItem(1);
        waitFor(() -> ShadowToast.showedToast("Upload Complete, Key Auth Enabled!"));
        assertTrue(onHost(".ssh/authorized_keys2").contains(KeysTest.read(client, "rsa.pub")));
        assertEquals("1", row(lab).getAsString(Hosts.KEY_UPLOADED));
        assertEquals("1", row(lab).getAsString(Hosts.KEY_AUTH_ENABLED));

        // With the key already uploaded, the same item first asks through ReuploadConfirmDialog.
        shadowOf(machines).clickMenuItem(1);
        idle();
        assertTrue(dialog(machines, ReuploadConfirmDialog.class).isShowing());

        ContentValues wrong = new ContentValues();
        wrong.put(Hosts.PASSWORD, "wrong");
        // A null selection changes the password on every row. Connecting still succeeds through
        // public key authentication, so with key auth enabled the stored password is not needed.
        resolver().update(Hosts.HOSTS_URI, wrong, null, null);
        idle();
        Machines withKey = connect(client, 0);
        assertTrue(ShadowToast.showedToast("Connection Successful Using:\nPublic Key Authentication"));
        waitFor(() -> rows(withKey).equals("Alpha|Bob's VM on|Gamma|"));
    }
}
