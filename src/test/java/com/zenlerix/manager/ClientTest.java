/*
 * Robolectric tests of the Client screen: the Instructions dialog appears on the first start and
 * not on the next, the menu reopens it, and the close item finishes the activity with a toast.
 * Each start builds a fresh Client through setup and idles the main looper before returning it.
 */
package com.zenlerix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlerix.manager.dialogs.Instructions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    static Client start() {
        ActivityController<Client> controller = Robolectric.buildActivity(Client.class).setup();
        // Idling runs the work the activity posted, such as pending fragment transactions, so
        // dialogs shown during startup can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static boolean shown(Client client, Class<?> dialog) {
        return client.getSupportFragmentManager().findFragmentByTag(dialog.getName()) != null;
    }

    @Test
    public void instructionsShowOnFirstStartOnlyAndFromTheMenu() {
        assertTrue(shown(start(), Instructions.class));
        // The second start in the same test finds no dialog, so whatever the first start recorded
        // outlives that activity.
        Client second = start();
        assertNull(second.getSupportFragmentManager().findFragmentByTag(Instructions.class.getName()));
        shadowOf(second).clickMenuItem(R.id.instructions);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(second, Instructions.class));
    }

    @Test
    public void closeFinishesTheApp() {
        Client client = start();
        // R.id.home is the app's own menu id, not android.R.id.home.
        shadowOf(client).clickMenuItem(R.id.home);
        assertEquals("App Closed and Cleared from Memory", ShadowToast.getTextOfLatestToast());
        assertTrue(client.isFinishing());
    }
}
