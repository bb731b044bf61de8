/*
 * Checks that the navigation manager of the launched main activity shows one tapp fragment at a
 * time. Clicking an item of the custom bottom bar, or an entry of the more view, makes that tapp's
 * NewURLFragment visible and hides the ones shown before. A fragment is kept and reused when its
 * tapp is shown again. After each click the test waits with AppRunner.idleUntil until the target
 * fragment is visible, instead of asserting straight away.
 */
package com.Renrivo.android.slitte.navigation;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.components.CustomBottomNavigationView;
import com.Renrivo.android.slitte.components.MoreBottomTabsView;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Switching tapps on the main screen, from the app's start with the stand-in server's site. */
@RunWith(RobolectricTestRunner.class)
public class NormalNavigationManagerTest {

    private BackendServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * True only once a fragment exists for the id, is a NewURLFragment and is visible. A missing
     * fragment is null and fails the instanceof check, so it counts as not shown.
     */
    private static boolean shown(BaseNavigationManager navigation, int tappId) {
        Fragment fragment = navigation.getFragmentById(tappId);
        return fragment instanceof NewURLFragment && fragment.isVisible();
    }

    @Test
    public void tappingABottomItemOrAMoreTappShowsThatTappsFragmentAndHidesTheOthers() throws Exception {
        // The server starts before the launch so the app loads its tapps from it.
        server = AppRunner.startServer();
        // a new process: no tapp was shown before (the test run keeps the app's singletons)
        TabManager.getINSTANCE().setCurrentTappId(0);
        SlitteActivity activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        BaseNavigationManager navigation = activity.getNavigationManager();
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        // on the first start the bar's tapps are loaded a second later (BottomNavigationItemsV2Runnable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Tapp id 1 is the one shown first after launch; every later check is relative to it.
        AppRunner.idleUntil(() -> shown(navigation, 1));
        CustomBottomNavigationView bar = activity.getCustomBottomNavigationView();
        Fragment home = navigation.getFragmentById(1);

        // The test relies on bar position 2 holding tapp id 3, position 0 holding id 1, and the
        // more view's child 1 holding id 5.
        bar.getMenuItemAt(2).performClick();
        AppRunner.idleUntil(() -> shown(navigation, 3));
        assertTrue(home.isHidden());

        // Position 4 opens the more view rather than a tapp; the tapp is then picked by clicking
        // the view's second child.
        bar.getMenuItemAt(4).performClick();
        MoreBottomTabsView more = activity.findViewById(R.id.moreBottomTabs);
        ((TextView) more.getChildAt(1)).performClick();
        AppRunner.idleUntil(() -> shown(navigation, 5));
        assertTrue(navigation.getFragmentById(3).isHidden());

        // back on the first tapp: its fragment was kept
        bar.getMenuItemAt(0).performClick();
        AppRunner.idleUntil(() -> shown(navigation, 1));
        // assertSame proves the same fragment instance came back, not a new one built for tapp id
        // 1.
        assertSame(home, navigation.getFragmentById(1));
        assertTrue(navigation.getFragmentById(5).isHidden());
        assertTrue(navigation.getFragmentById(3).isHidden());
    }
}
