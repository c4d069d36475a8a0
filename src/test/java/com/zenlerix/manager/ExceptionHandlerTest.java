/*
 * Robolectric tests of the ExceptionHandler screen, which receives a crash report under the
 * "exception" extra and shows it in ExceptionDialog. The positive button is expected to share the
 * report through a chooser and finish, while the negative button only finishes.
 */
package com.zenlerix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.zenlerix.manager.dialogs.ExceptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    /**
     * Starts the handler with a report made of Client.mVersion, two newlines and one exception
     * line. It idles so the dialog fragment is attached, clicks the given AlertDialog button, then
     * idles again so the work from the click runs.
     */
    private ExceptionHandler click(int button) {
        Intent intent = new Intent().putExtra("exception", Client.mVersion + "\n\njava.lang.IllegalStateException: boom");
        ExceptionHandler handler = Robolectric.buildActivity(ExceptionHandler.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) handler.getSupportFragmentManager().findFragmentByTag(ExceptionDialog.class.getName());
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    @Test
    public void sendHandsTheTraceOnAndFinishes() {
        ExceptionHandler handler = click(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(handler).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; its text must equal the extra
        // unchanged.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(Client.mVersion + "\n\njava.lang.IllegalStateException: boom", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(handler.isFinishing());
    }

    @Test
    public void closeFinishes() {
        assertTrue(click(AlertDialog.BUTTON_NEGATIVE).isFinishing());
    }
}
