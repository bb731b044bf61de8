/*
 * Exercises the main screen's place check-in prompt under Robolectric. Each test grants location,
 * enables the network provider, starts the backend stub and launches the activity, then feeds
 * simulated fixes a set distance north of the place and checks whether the prompt dialog appears.
 * The preference under LAST_SHOW is state shared across asks: showing the prompt writes a time
 * there, and a recent time suppresses it. checkPlacesCheckInVisibilty is also called directly with
 * collecting callbacks to read its boolean answers, including across a permission request.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.stubs.BackendServer;
import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The place check-in prompt of the main screen: the site (site.json) has a place at 52.0705/7.0197
 * with a check-in distance of 200 m and the Facebook page 104958162837; the location comes from the
 * platform's network provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /**
     * Preference key holding the time, in milliseconds, the prompt last showed; the tests read it
     * and seed it to steer the interval check.
     */
    private static final String LAST_SHOW = "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW";

    private BackendServer server;
    private ShadowLocationManager locationManager;
    private SlitteActivity activity;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so the activity reads location without asking; one test later
        // denies and re-grants it to run the request path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only the network provider is enabled, the same provider the fixes are simulated on; one
        // test turns it and GPS off to leave no location source.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        server = AppRunner.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void launch() throws Exception {
        activity = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        // The bottom navigation existing is taken as the sign that the main screen has finished
        // setting up before fixes are fed.
        AppRunner.idleUntil(() -> activity.getCustomBottomNavigationView() != null);
    }

    /** The user's fix, this far north of the place. */
    private void userAt(double metresNorth) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        // One degree of latitude is taken as 111,250 m, so 150 m north adds about 0.001348 degrees
        // and 300 m about 0.002697; the longitude stays that of the place, so the distance is
        // purely north-south.
        location.setLatitude(52.0705 + metresNorth / 111_250.0);
        location.setLongitude(7.0197);
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
        // Idling the main looper delivers the fix to the listeners and lets any dialog the
        // activity posts show before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nearThePlaceThePromptShowsAndItsButtonChecksInThroughFacebook() throws Exception {
        LoginTestSupport.newProcess();
        launch();
        // 150 m lies inside the 200 m check-in distance, so the prompt must appear.
        userAt(150);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You are at our shop. Check in on Facebook?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Showing the prompt stores a non-zero time under LAST_SHOW.
        assertTrue(Preferences.getPreference(activity, LAST_SHOW, 0L) > 0);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // the Facebook SDK's share dialog opens over the main screen, its web form for the site's page
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // The link sits in the Facebook SDK's protocol-arguments bundle, under params and then
        // link.
        assertEquals("https://www.facebook.com/104958162837",
                share.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getBundle("params").getString("link"));
    }

    @Test
    public void outOfRangeOrWithoutALocationNoPromptShows() throws Exception {
        launch();
        // 300 m lies outside the 200 m distance, so no dialog shows.
        userAt(300);
        assertNull(ShadowDialog.getLatestDialog());
        // asked out of range: false, also when location is granted only at the ask
        List<Boolean> answers = new ArrayList<>();
        activity.checkPlacesCheckInVisibilty(answers::add);
        userAt(300);
        // Denying location makes the next ask request the permission; its result is delivered by
        // hand with the request code the shadow recorded, and then a new fix arrives.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.checkPlacesCheckInVisibilty(answers::add);
        // Lets 300 ms of posted work run before the permission result comes in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        userAt(300);
        // Exactly one answer per ask, both false, so the permission round trip neither drops an
        // answer nor adds one.
        assertEquals(List.of(false, false), answers);
        answers.clear();

        // With both providers off, the answer arrives with no fix and no idling in between, and no
        // dialog shows.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.checkPlacesCheckInVisibilty(answers::add);
        assertEquals(List.of(false), answers);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void thePromptShowsOnlyOncePerInterval() throws Exception {
        // Last shown one minute short of the full interval ago, so even a fix at the place itself
        // (0 m) must not bring up the prompt.
        Preferences.setPreference(RuntimeEnvironment.getApplication(), LAST_SHOW,
                System.currentTimeMillis() - SlitteActivity.CHECKIN_DIALOG_INTERVAL + 60_000);
        launch();
        userAt(0);
        assertNull(ShadowDialog.getLatestDialog());

        // Moved one minute past the interval, so the next ask, with a CheckInDialogCallback, shows
        // the prompt.
        Preferences.setPreference(RuntimeEnvironment.getApplication(), LAST_SHOW,
                System.currentTimeMillis() - SlitteActivity.CHECKIN_DIALOG_INTERVAL - 60_000);
        activity.checkPlacesCheckInVisibilty(new CheckInDialogCallback(activity));
        userAt(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
