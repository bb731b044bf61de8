/*
 * Checks GPSManager's two ways of answering with a location, using Robolectric's location manager.
 * Each test grants the fine location permission, enables or disables providers, asks the shared
 * GPSManager instance with a callback that collects GPSLocation answers, then simulates fixes and
 * runs the main looper so answers queued there arrive. The last-location path answers once, the
 * live path answers for each fix until it is stopped.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/** Without Play services, GPSManager answers from the platform's location providers. */
@RunWith(RobolectricTestRunner.class)
public class GPSManagerTest {

    private ShadowLocationManager locationManager;
    /**
     * Every GPSLocation the manager passes to a callback, in arrival order; the assertions count
     * and read it.
     */
    private final List<GPSManager.GPSLocation> answers = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * A fix for the given provider at the given latitude and longitude, timed at the current
     * clock.
     */
    private static Location at(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Only the network provider is on, so the single answer comes from it: latitude 51.5, no error
     * code, and the manager also keeps that fix as its last known location.
     */
    @Test
    public void lastLocationComesFromTheNetworkProvider() {
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        GPSManager.getINSTANCE().getLastLocation(answers::add);
        locationManager.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 51.5, 7.1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertEquals(51.5, answers.get(0).getLatitude(), 0);
        assertNull(answers.get(0).getErrorCode());
        assertEquals(51.5, GPSManager.getINSTANCE().getLastKnownLocation().getLatitude(), 0);
    }

    @Test
    public void noEnabledProviderAnswersErrorCodeOne() {
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the callback runs at once, before any looper idle, with error
        // code 1 and latitude -1.
        GPSManager.getINSTANCE().getLastLocation(answers::add);

        assertEquals(1, answers.size());
        assertEquals(Integer.valueOf(1), answers.get(0).getErrorCode());
        assertEquals(-1, answers.get(0).getLatitude(), 0);
    }

    /**
     * Live data is started twice, the second time with a null callback, and one simulated fix
     * still yields exactly one answer to the first callback: longitude 11.6 with error code 0.
     */
    @Test
    public void liveUpdatesComeFromGpsUntilStopped() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSManager.getINSTANCE().startLiveLocationData(answers::add);
        // started again (a second page asks): still one listener
        GPSManager.getINSTANCE().startLiveLocationData(null);
        locationManager.simulateLocation(at(LocationManager.GPS_PROVIDER, 48.1, 11.6));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopping, the fix at 48.2, 11.7 must reach nobody, which keeps the list at one
        // entry.
        GPSManager.getINSTANCE().stopLiveLocationData();
        locationManager.simulateLocation(at(LocationManager.GPS_PROVIDER, 48.2, 11.7));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertEquals(11.6, answers.get(0).getLongitude(), 0);
        assertEquals(Integer.valueOf(0), answers.get(0).getErrorCode());
    }
}
