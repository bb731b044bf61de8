package com.Renrivo.android.slitte.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager;
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessagesClient;

import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/** What the beacon tests share: a fresh app process, Play services present, a running service. */
public final class BeaconTestSupport {

    private BeaconTestSupport() {
    }

    /** The app's singletons as a new process has them (the stored settings stay). */
    public static void newProcess() throws Exception {
        LoginTestSupport.newProcess();
        DetectBeaconServiceHandler.Companion.setInstance(null);
        reset(LocalPushManager.class, "instance");
        reset(BeaconLocationManager.class, "instance");
        // nor the subscriptions of the searches before
        MessagesClient nearby = Nearby.getMessagesClient(RuntimeEnvironment.getApplication(), null);
        Field listeners = MessagesClient.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(nearby)).clear();
        nearby.setAccessGranted(true);
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Play services answer as on a device that has them (they can't run on the JVM). */
    public static MockedStatic<GoogleApiAvailability> playServicesPresent() {
        GoogleApiAvailability availability = Mockito.mock(GoogleApiAvailability.class);
        Mockito.when(availability.isGooglePlayServicesAvailable(Mockito.any(Context.class))).thenReturn(ConnectionResult.SUCCESS);
        MockedStatic<GoogleApiAvailability> mocked = Mockito.mockStatic(GoogleApiAvailability.class);
        mocked.when(GoogleApiAvailability::getInstance).thenReturn(availability);
        return mocked;
    }

    /** The system lists the service as running. */
    public static void running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(Collections.singletonList(info));
    }
}
