package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The version check the main screen runs at its start, answered by the stand-in server from
 * versions.json by the app's name and version code (1 OK, 2 WARNING, 3 STOP, 4 STOP without a
 * text, others unknown: an error).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientVersionCheckerTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app as the build with the given version code. */
    private static SlitteActivity startVersion(int versionCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(versionCode);
        return (SlitteActivity) AppRunner.launch();
    }

    /** Waits until the check's thread has its answer, then lets the main thread show it. */
    private static void awaitCheck() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ClientVersionChecker")) {
                thread.join(10_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void warningShowsItsTextInAnOkDialog() throws Exception {
        SlitteActivity activity = startVersion(2);
        AlertDialog dialog = awaitDialog();

        // the server's entities (&szlig;, &uuml;) come back as the characters
        assertEquals("Bitte aktualisieren: Version 2 schließt Übertragungen zu früh.", message(dialog));
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void stopShowsItsTextAndOkClosesTheMainScreen() throws Exception {
        SlitteActivity activity = startVersion(3);
        AlertDialog dialog = awaitDialog();

        assertEquals("Version 3 wurde zurückgezogen. Bitte installieren Sie die aktuelle Version.", message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upToDateShowsNothingAndAnswersTheCheckerDoesNotKnowShowTheirErrorText() throws Exception {
        SlitteActivity upToDate = startVersion(1);
        awaitCheck();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(upToDate.isFinishing());

        // 4: RESULT=STOP without TEXT=; 9: RESULT=NOTFOUND. The error is shown and doesn't close the app.
        Application app = RuntimeEnvironment.getApplication();
        startVersion(4);
        assertEquals(app.getString(R.string.result_stop_but_no_textfield), message(awaitDialog()));
        ShadowDialog.reset();
        SlitteActivity unknown = startVersion(9);
        AlertDialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.unknown_fullversionchecker_answer) + "RESULT=NOTFOUND", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(unknown.isFinishing());
    }
}
