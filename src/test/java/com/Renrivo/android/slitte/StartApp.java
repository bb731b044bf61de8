/*
 * Runs the app's start to look at it rather than check it: it starts the local server, launches
 * the launcher activity, runs started services and waits for the tapps. Then it draws the window
 * into start.png and prints every text that is shown. Native graphics mode makes the draw produce
 * real pixels.
 */
package com.Renrivo.android.slitte;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Renrivo.android.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): the stand-in server, then the manifest's launcher activity through
 * the app's own Application under Robolectric; writes start.png into the build folder (target/) and
 * prints the texts shown.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = AppRunner.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = AppRunner.launch();
        AppRunner.runStartedServices();
        try {
            // If the tapps never show, the start is reported and the run goes on, so a screenshot
            // is still taken.
            AppRunner.idleUntil(() -> SlitteActivity.Companion.getInstance().getCustomBottomNavigationView() != null);
        } catch (AssertionError e) {
            System.out.println("no tapps shown");
        }
        // Three more seconds let delayed start work settle before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // the build folder: the one that holds test-classes (com/Renrivo/android/slitte/StartApp.class)
        File buildDir = new File(StartApp.class.getResource("StartApp.class").toURI())
                .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
        // The six parent steps climb from the class file through slitte, android, Renrivo, com and
        // test-classes to the folder that holds them.
        File file = new File(buildDir, "start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + " in " + app.getClass().getName()
                + ", server " + server.getUrl() + ", screenshot " + file.getAbsolutePath());
        printTexts(root);
        server.stop();
    }

    /**
     * Walks the view tree depth first; isShown is true only when the view and all its ancestors
     * are visible, so hidden branches print nothing.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("shown: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
