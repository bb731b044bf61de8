// Stand-in for the maker's BLE scanning library (com.tobit.android.utilities.ble.BleManager), not
// served: the permanent background scan keeps the app's NearbySubscription; the scanning edge (a test
// or a host) reports beacons found and lost to it.
package com.tobit.android.utilities.ble;

import android.content.Context;

import com.tobit.android.utilities.ble.models.AirdentifyBase;

public final class BleManager {

    private static NearbySubscription subscription;

    private BleManager() {
    }

    public static synchronized void startNearbyBackgroundScanning(Context context, NearbySubscription nearbySubscription) {
        subscription = nearbySubscription;
    }

    public static synchronized void stopNearbyBackgroundScanning(Context context) {
        subscription = null;
    }

    public static synchronized boolean isScanning() {
        return subscription != null;
    }

    /** The scanning edge: a device was discovered by the background scan. */
    public static void discovered(String name, String serviceId, AirdentifyBase.Type type) {
        NearbySubscription current;
        synchronized (BleManager.class) {
            current = subscription;
        }
        if (current != null) current.onAirdentifyDiscovered(name, serviceId, type);
    }

    /** The scanning edge: a device was lost by the background scan. */
    public static void lost(String name, AirdentifyBase.Type type) {
        NearbySubscription current;
        synchronized (BleManager.class) {
            current = subscription;
        }
        if (current != null) current.onAirdentifyLost(name, type);
    }
}
