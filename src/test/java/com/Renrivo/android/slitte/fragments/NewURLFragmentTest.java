package com.Renrivo.android.slitte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A tapp's page in its NewURLFragment, from the app's start with the stand-in server's site. */
@RunWith(RobolectricTestRunner.class)
public class NewURLFragmentTest {

    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void firstTappLoadsTheUrlTheServerGaveWithItsParametersFilled() throws Exception {
        // a new process: no tapp was shown before (the test run keeps the app's singletons)
        TabManager.getINSTANCE().setCurrentTappId(0);
        SlitteActivity activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        // on the first start the bar's tapps are loaded a second later (BottomNavigationItemsV2Runnable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppRunner.idleUntil(() -> {
            Fragment first = activity.getNavigationManager().getFragmentById(SlitteActivity.getFirstTappId());
            return first instanceof NewURLFragment && first.isVisible()
                    && shadowOf(((NewURLFragment) first).getWebView()).getLastLoadedUrl() != null;
        });
        NewURLFragment first = (NewURLFragment) activity.getNavigationManager().getFragmentById(1);
        // the site's colour and light mode (site.json) go into ##color## and ##colorMode##
        assertEquals("https://site.example/home?color=005EB8&colormode=0",
                shadowOf(first.getWebView()).getLastLoadedUrl());

        // rendered anew, the page still fills its place
        first.forceRerenderWebview();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        ViewGroup.LayoutParams params = first.getRefreshableView().getLayoutParams();
        assertTrue(params instanceof RelativeLayout.LayoutParams);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);

        // the imprint link: the imprint tapp loads with the site's imprint parameter
        activity.findViewById(R.id.tvImprint).performClick();
        NewURLFragment imprint = (NewURLFragment) activity.getNavigationManager().getFragmentById(6);
        assertEquals("https://site.example/imprint?section=imprint", shadowOf(imprint.getWebView()).getLastLoadedUrl());
    }
}
