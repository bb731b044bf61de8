/*
 * Checks screenshot mode: launching the main activity with an alias and a password in the launch
 * intent logs that account in against the local backend server, then writes numbered PNG
 * screenshots into the app's pictures folder over time. The test advances the main looper's clock
 * to reach each screenshot, so the order of the waits matters.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** Screenshot mode: the app started with a login alias and password. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotModeTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
        // Resets login state as a fresh process would, so isLoggedIn turns true only through the
        // screenshot login.
        LoginTestSupport.newProcess();
        server = AppRunner.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void opensASessionWithTheAliasAndTakesItsScreenshots() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(SlitteActivity.INTENT_EXTRA_SCREENSHOT_ALIAS, "store-screens")
                .putExtra(SlitteActivity.INTENT_EXTRA_SCREENSHOT_PASSWORD, "Screens-2026");
        SlitteActivity main = Robolectric.buildActivity(SlitteActivity.class, launch).setup().get();
        // Robolectric doesn't run started services by itself; running them carries out the login
        // started by the launch.
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> LoginManager.Companion.getInstance().isLoggedIn());
        assertEquals("Store Screens", LoginManager.Companion.getInstance().getName());

        File pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Ten seconds of main-looper time bring the first screenshot; length is 0 for a missing
        // file, so a length above 0 shows it was written with content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(new File(pictures, "screenshot_1.png").length() > 0);
        // Two more seconds bring the second screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(new File(pictures, "screenshot_2.png").length() > 0);
    }
}
