package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The colours of the bottom bar, the "more" view and the header in the light and the dark mode,
 * from the app's start with the stand-in server's site (its colour mode light).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarColorTest {

    private BackendServer server;
    private SlitteActivity activity;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        // a new process: no tapp was shown before (the test run keeps the app's singletons)
        TabManager.getINSTANCE().setCurrentTappId(0);
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        // the first tapp comes a second later (BottomNavigationItemsV2Runnable); the colours fade in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppRunner.idleUntil(() -> activity.getNavigationManager().getFragmentById(1) instanceof NewURLFragment
                && activity.getNavigationManager().getFragmentById(1).isVisible());
    }

    @After
    public void stop() {
        server.stop();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private void assertColours(int bar, int header) {
        assertEquals(ContextCompat.getColor(activity, bar), background(activity.getCustomBottomNavigationView()));
        assertEquals(ContextCompat.getColor(activity, bar), background(activity.findViewById(R.id.moreBottomTabs)));
        assertEquals(ContextCompat.getColor(activity, header), background(activity.findViewById(R.id.rlHeader)));
        assertEquals(ContextCompat.getColor(activity, bar), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void lightModeColoursBarMoreViewAndHeaderLight() {
        assertColours(R.color.custom_bootom_nav_bar_background_light_mode, R.color.fragment_background_light_mode);
    }

    @Test
    @Config(qualifiers = "+night")
    public void darkModeColoursBarMoreViewAndHeaderDark() {
        assertColours(R.color.custom_bootom_nav_bar_background_dark_mode, R.color.fragment_background_dark_mode);
    }
}
