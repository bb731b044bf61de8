/*
 * Scans for a chosen list of beacon ids through Google Nearby Messages in BLE-only mode. subscribe
 * replaces the searched ids and subscribes the one shared messageListener. It also schedules the
 * end of the window on the main looper, which unsubscribes and calls onSubscriptionExpired. The
 * listener passes found, lost, distance and signal events to NearbyCallback only for messages
 * whose UTF-8 content is one of the searched ids. A subscription failure that arrives later
 * unsubscribes and goes to NearbyPermissionDeniedCallback.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.BleSignal;
import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.tobit.android.utilities.ble.models.AirdentifyBase;
import com.tobit.utilities.logger.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A foreground scan for given beacon ids over Nearby Messages (BLE only): reports the beacons
 * found, lost and their distance to the callback, and the subscription's end when its time window
 * is over. A refused subscription is reported as a denied permission.
 */
public class NearbyForegroundScanManager {

    private static final String TAG = NearbyForegroundScanManager.class.getSimpleName();

    public interface NearbyCallback {
        void onAirdentifyDiscovered(String id, String os, AirdentifyBase.Type type);

        void onAirdentifyLost(String id, AirdentifyBase.Type type);

        void onDistanceChanged(String id, AirdentifyBase.Type type, Distance distance);

        void onBleSignalChanged(String id, AirdentifyBase.Type type, BleSignal bleSignal);

        void onSubscriptionExpired();
    }

    public interface NearbyPermissionDeniedCallback {
        void onPermissionDenied();
    }

    private final Context context;
    private final NearbyCallback callback;
    private final NearbyPermissionDeniedCallback permissionDeniedCallback;
    /**
     * A main-looper handler that holds at most one pending expiry, since each subscribe clears it
     * before posting.
     */
    private final Handler expiryHandler = new Handler(Looper.getMainLooper());
    /**
     * Lock for beaconIds, which subscribe replaces and the listener's callbacks read.
     */
    private final Object syncIds = new Object();
    private final List<String> beaconIds = new ArrayList<>();

    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            String id = searchedId(message);
            // The message's type goes into the os argument, and every match is reported as a
            // Beacon.
            if (id != null) callback.onAirdentifyDiscovered(id, message.getType(), AirdentifyBase.Type.Beacon);
        }

        @Override
        public void onLost(Message message) {
            String id = searchedId(message);
            if (id != null) callback.onAirdentifyLost(id, AirdentifyBase.Type.Beacon);
        }

        @Override
        public void onDistanceChanged(Message message, Distance distance) {
            String id = searchedId(message);
            if (id != null) callback.onDistanceChanged(id, AirdentifyBase.Type.Beacon, distance);
        }

        @Override
        public void onBleSignalChanged(Message message, BleSignal bleSignal) {
            String id = searchedId(message);
            if (id != null) callback.onBleSignalChanged(id, AirdentifyBase.Type.Beacon, bleSignal);
        }
    };

    public NearbyForegroundScanManager(Context context, NearbyCallback callback, NearbyPermissionDeniedCallback permissionDeniedCallback) {
        this.context = context;
        this.callback = callback;
        this.permissionDeniedCallback = permissionDeniedCallback;
    }

    /** Location is what a BLE scan needs. */
    public static PermissionManager.PERMISSIONS getNecessaryPermissions() {
        return PermissionManager.PERMISSIONS.LOCATION;
    }

    public static MessagesOptions getBleOptions() {
        return new MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build();
    }

    public static SubscribeOptions getBleSubscribeOptions() {
        return new SubscribeOptions.Builder().setBleOnly(true).build();
    }

    /**
     * Scans for the ids from fromMs until untilMs (System.currentTimeMillis based); the scan then
     * ends and onSubscriptionExpired is reported. Unless keepSubscription is set, a scan running
     * before is ended first. False when the subscription couldn't be asked for.
     */
    public boolean subscribe(List<String> ids, long fromMs, long untilMs, boolean keepSubscription) {
        try {
            MessagesClient client = Nearby.getMessagesClient(context, getBleOptions());
            // With keepSubscription the previous subscription stays, yet the id list is still
            // replaced, so only the new ids are reported from here on.
            if (!keepSubscription) {
                // The listener is the same object each time, so this removes the earlier
                // subscription made with it.
                client.unsubscribe(messageListener);
            }
            synchronized (syncIds) {
                beaconIds.clear();
                beaconIds.addAll(ids);
            }
            client.subscribe(messageListener, getBleSubscribeOptions())
                    .addOnFailureListener(e -> {
                        Log.w(TAG, e, "subscribe failed");
                        client.unsubscribe(messageListener);
                        permissionDeniedCallback.onPermissionDenied();
                    });
            // Drops an expiry still pending from an earlier subscribe, so the new window replaces
            // it instead of ending the new scan early.
            expiryHandler.removeCallbacksAndMessages(null);
            expiryHandler.postDelayed(() -> {
                client.unsubscribe(messageListener);
                callback.onSubscriptionExpired();
            }, Math.max(0, untilMs - Math.max(fromMs, System.currentTimeMillis())));
            return true;
        } catch (Exception e) {
            Log.w(TAG, e, "subscribe error");
            return false;
        }
    }

    /** The searched id a message carries, or null for one not searched for. */
    private String searchedId(Message message) {
        // Content is decoded as UTF-8 and must equal a searched id exactly, case included.
        String id = new String(message.getContent(), StandardCharsets.UTF_8);
        synchronized (syncIds) {
            return beaconIds.contains(id) ? id : null;
        }
    }
}
