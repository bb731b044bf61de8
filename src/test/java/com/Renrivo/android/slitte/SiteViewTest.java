/*
 * Checks how sites open over the tapps in the main activity. start launches the app against the
 * local server and waits until the first tapp shows. site builds the bundle a link or scanned code
 * hands in, and open creates the site view and runs its animation to the end. The first test
 * follows one site view through loading, its icon, selecting a tapp on the same site, and reuse of
 * the same web view for another site. The second checks that tapping a tapp removes the site and
 * restores the tapps. page fetches a loaded URL to confirm the server serves the expected page.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** Sites (locations) opened over the tapps, from the app's start with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SiteViewTest {

    private BackendServer server;
    private SlitteActivity activity;
    /**
     * Holds fragments by ID: in these tests 1 is the first tapp and -200 the site fragment.
     */
    private BaseNavigationManager navigation;

    @Before
    public void start() throws Exception {
        server = AppRunner.startServer();
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        navigation = activity.getNavigationManager();
        // The bottom bar appears once the tapps are known; two seconds more let the first start's
        // work run before waiting for tapp 1.
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the first start's preload of the tapps, then the first tapp shown
        AppRunner.idleUntil(() -> navigation.getFragmentById(1) != null && navigation.getFragmentById(1).isVisible());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The bundle a beacon action, a scanned code or a link hands in. */
    static Bundle site(String siteId, int tappId) {
        Bundle bundle = new Bundle();
        // A tappId of 0 or less gives the site path only and adds no TAP_ID: site("x", 12) ends in
        // /x/tapp/index/12, site("x", 0) in /x.
        String url = "https://chayns.net/" + siteId + (tappId > 0 ? "/tapp/index/" + tappId : "");
        bundle.putString("INTENT_SITEID", siteId);
        if (tappId > 0) {
            bundle.putString("TAPP_ID", tappId + "");
        }
        // The key is present with a null value.
        bundle.putString("TAPP_ADDITIONAL_PARAM", null);
        bundle.putString("INTENT_EXTRA_URL_EXTERN", url);
        return bundle;
    }

    /** Opens the site and lets its grow animation run to its end. */
    static ChaynsLocationFragment open(SlitteActivity activity, Bundle bundle) throws Exception {
        activity.createChaynsSiteView(bundle);
        AppRunner.idleUntil(() -> activity.getNavigationManager().getChaynsLocationFragment() != null
                && activity.getNavigationManager().getChaynsLocationFragment().isVisible());
        ChaynsLocationFragment location = activity.getNavigationManager().getChaynsLocationFragment();
        // the grow animation runs, and the delayed work at its end
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return location;
    }

    /**
     * Robolectric's web view loads nothing, so the page is fetched straight from the server; any
     * status other than 200 fails the test.
     */
    private String page(String loadedUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(loadedUrl).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void openingASiteGrowsItsPageOverTheTappsWithItsIconThenAnotherSiteReusesTheView() throws Exception {
        Fragment home = navigation.getFragmentById(1);
        ChaynsLocationFragment location = open(activity, site("60021-08989", 12));

        // the site lies over the tapps
        assertTrue(home.isVisible());
        // The site fragment is the one kept under ID -200.
        assertSame(location, navigation.getFragmentById(-200));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Being the last fragment added puts the site above the tapp, which stays visible
        // underneath.
        assertSame(location, fragments.get(fragments.size() - 1));
        assertTrue(activity.isChaynsSiteViewCreated());
        assertTrue(activity.isChaynsSiteViewVisible());
        // the grow animation ran: the bar shows no tapp as selected over the site
        for (int i = 0; i < 4; i++) {
            assertFalse(activity.getCustomBottomNavigationView().getMenuItemAt(i).isSelected());
        }
        ChaynsWebView webView = location.getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // The site URL from the bundle is loaded against the test server's base URL with its path
        // kept.
        assertEquals(server.getUrl() + "/60021-08989/tapp/index/12", loaded);
        assertTrue(page(loaded).contains("Harbour Café – Menu"));
        AppRunner.idleUntil(() -> activity.getCenterIcon().getDrawable() != null);
        assertEquals(View.VISIBLE, activity.getCenterIcon().getVisibility());
        // the icon makes way once the page has loaded
        shadowOf(webView).getWebViewClient().onPageStarted(webView, loaded, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded);
        assertEquals(View.GONE, activity.getCenterIcon().getVisibility());

        // the same site with a tapp: its page is told to select it
        activity.createChaynsSiteView(site("60021-08989", 15));
        // 2.1 seconds let the delayed call run; the page isn't reloaded but told through
        // JavaScript, with the tapp ID as JSON and the second argument as the string null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("window.chayns.selectTapp({\"id\":15}, \"null\")", shadowOf(webView).getLastEvaluatedJavascript());

        // another site: the same view is cleared and loads the new one, with the new site's icon
        activity.createChaynsSiteView(site("71255-30141", 0));
        // Idling runs the clearing step, so the view first loads about:blank; after 250 ms more it
        // loads the new site.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertSame(webView, navigation.getChaynsLocationFragment().getWebView());
        assertEquals(server.getUrl() + "/71255-30141", shadowOf(webView).getLastLoadedUrl());
        assertTrue(page(shadowOf(webView).getLastLoadedUrl()).contains("City Museum"));
        // The new site's icon shows again until its page finishes.
        assertEquals(View.VISIBLE, activity.getCenterIcon().getVisibility());
        AppRunner.idleUntil(() -> activity.getCenterIcon().getDrawable() != null);
    }

    @Test
    public void tappingATappClosesTheSiteAndShowsTheTappsInTheirColours() throws Exception {
        open(activity, site("60021-08989", 0));

        // Tapping the first bar item closes the site and returns to the first tapp.
        activity.getCustomBottomNavigationView().getMenuItemAt(0).performClick();
        AppRunner.idleUntil(() -> navigation.getFragmentById(1).isVisible());

        assertNull(navigation.getFragmentById(-200));
        assertFalse(activity.isChaynsSiteViewVisible());
        assertFalse(activity.isChaynsSiteViewCreated());
        assertTrue(activity.getCustomBottomNavigationView().getMenuItemAt(0).isSelected());
        // The status bar goes back to the bar's light-mode background colour.
        assertEquals(activity.getColor(R.color.custom_bootom_nav_bar_background_light_mode), activity.getWindow().getStatusBarColor());
        assertTrue(navigation.getCurrentFragment() instanceof NewURLFragment);
    }
}
