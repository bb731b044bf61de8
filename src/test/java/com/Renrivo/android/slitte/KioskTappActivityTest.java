/*
 * Tests kiosk mode. kiosk parses app-mode settings JSON with Gson, launches the main screen and
 * builds the KioskTappActivity it started, then drains the other started screens so later reads
 * see only what the kiosk starts. Each touch is a down/up pair; tapCount touches, each within two
 * seconds of the last, open AppModePreferenceActivity, behind a password dialog when a password is
 * set. Leaving the kiosk with forceRestartAfterLeaving starts the splash screen in a cleared task
 * and kills the process, except when the exit leads to the settings.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.Renrivo.android.slitte.data.model.AppModeSettings;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.stubs.BackendServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** Kiosk mode: the app-mode settings' tapp alone, full screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class KioskTappActivityTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        // Cleared so that wasKilled reflects only kills made during this test.
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The kiosk the main screen starts with these app-mode settings, the other started screens skipped. */
    private static ActivityController<KioskTappActivity> kiosk(String settings) throws Exception {
        // Set before launch, because the main screen is what starts the kiosk under these
        // settings.
        SlitteApp.Companion.setAppModeSettings(new Gson().fromJson(settings, AppModeSettings.class));
        AppRunner.launch();
        AppRunner.runStartedServices();
        // Takes the kiosk intent the main screen started, so the kiosk is built with the same
        // extras.
        Intent intent = LoginTestSupport.nextStarted(KioskTappActivity.class);
        ActivityController<KioskTappActivity> kiosk = Robolectric.buildActivity(KioskTappActivity.class, intent).setup();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // only what the kiosk starts from here on counts
        }
        return kiosk;
    }

    private static void touch(KioskTappActivity kiosk) {
        // Each call sends one complete tap, a down and an up at (20, 20).
        kiosk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        kiosk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsItsTappFullScreenIgnoresBackAndTheTouchesOpenTheSettings() throws Exception {
        KioskTappActivity kiosk = kiosk("{\"enabled\": true, \"tappId\": 7, \"tapCount\": 3, \"forceRestartAfterLeaving\": true}").get();

        AppRunner.idleUntil(() -> kiosk.getM_urlFragment().getWebView() != null
                && shadowOf(kiosk.getM_urlFragment().getWebView()).getLastLoadedUrl() != null);
        assertEquals("https://site.example/admin", shadowOf(kiosk.getM_urlFragment().getWebView()).getLastLoadedUrl());
        int fullScreen = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with the three flags keeps other visibility bits out of the comparison.
        assertEquals(fullScreen, kiosk.getWindow().getDecorView().getSystemUiVisibility() & fullScreen);

        kiosk.onBackPressed();
        // Back is ignored: the activity does not finish.
        assertFalse(kiosk.isFinishing());

        touch(kiosk);
        touch(kiosk);
        // Two of the three touches open nothing.
        assertNull(nextStarted());
        touch(kiosk);
        assertEquals(AppModePreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void leavingWithForceRestartRestartsTheAppThroughTheSplashScreen() throws Exception {
        ActivityController<KioskTappActivity> controller = kiosk("{\"enabled\": true, \"tappId\": 7, \"tapCount\": 3, \"forceRestartAfterLeaving\": true}");

        // Pausing and then stopping is how leaving the kiosk reaches the activity.
        controller.pause().stop();

        Intent splash = nextStarted();
        assertEquals(SlitteSplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // The flags must be exactly these two, so the restart begins a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, splash.getFlags());
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Running the splash screen shows that it goes on to start the main screen.
        Robolectric.buildActivity(SlitteSplashScreenActivity.class, splash).setup();
        assertEquals(SlitteActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void goingToTheSettingsDoesNotRestart() throws Exception {
        // With tapCount 1, a single touch opens the settings, and the stop that follows must not
        // restart the app.
        ActivityController<KioskTappActivity> controller = kiosk("{\"enabled\": true, \"tappId\": 7, \"tapCount\": 1, \"forceRestartAfterLeaving\": true}");

        touch(controller.get());
        controller.pause().stop();

        assertEquals(AppModePreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Nothing follows the settings: no splash screen.
        assertNull(nextStarted());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void touchesCountWhileEachFollowsTheLastWithinTwoSeconds() throws Exception {
        KioskTappActivity kiosk = kiosk("{\"enabled\": true, \"tappId\": 7, \"tapCount\": 3}").get();

        touch(kiosk);
        touch(kiosk);
        // The 2.1 s gap breaks the run, so this touch starts a new count of one and nothing opens.
        waitFor(2100);
        touch(kiosk);
        assertNull(nextStarted());

        waitFor(2100);
        touch(kiosk);
        // Three touches 1.5 s apart each fall within two seconds of the last, so the count reaches
        // three.
        waitFor(1500);
        touch(kiosk);
        waitFor(1500);
        touch(kiosk);
        assertEquals(AppModePreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void withAPasswordOnlyTheRightOneOpensTheSettings() throws Exception {
        // tapCount 2 with a password: two touches show a password dialog instead of opening the
        // settings.
        KioskTappActivity kiosk = kiosk("{\"enabled\": true, \"tappId\": 7, \"tapCount\": 2, \"password\": \"4711\"}").get();

        touch(kiosk);
        touch(kiosk);
        // A wrong password opens nothing.
        answer("1234");
        assertNull(nextStarted());

        touch(kiosk);
        touch(kiosk);
        answer("4711");
        assertEquals(AppModePreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static void answer(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        findEditText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the activity started by the positive button is recorded before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
