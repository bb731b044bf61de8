package com.Renrivo.android.slitte.manager.Beacon;

import android.app.NotificationManager;
import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.BeaconAction.LocalPush;

import java.util.ArrayList;
import java.util.List;

/**
 * The beacon pushes shown, per beacon: a beacon's push is shown again only after the beacon was
 * lost for MIN_LOST_DURATION seconds.
 */
public class LocalPushManager {

    /** [s] */
    public static final int MIN_LOST_DURATION = 5 * 60;

    private static final Object syncInstance = new Object();
    private static LocalPushManager instance = null;

    private final List<LocalPush> localPushes = new ArrayList<>();

    private LocalPushManager() {
    }

    public static LocalPushManager getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new LocalPushManager();
            }
            return instance;
        }
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) SlitteApp.Companion.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Forgets the pushes that are no longer displayed and whose beacon was lost long enough. */
    public synchronized void removeOldEntries() {
        for (int i = localPushes.size() - 1; i >= 0; i--) {
            LocalPush push = localPushes.get(i);
            if (!push.isDisplayed() && push.beaconWasLostForMinDuration(MIN_LOST_DURATION)) {
                localPushes.remove(i);
            }
        }
    }

    /** Records a beacon found or lost; a loss starts the time its pushes wait to be shown again. */
    public synchronized void updateBeaconFound(String beaconId, boolean found) {
        for (LocalPush push : localPushes) {
            if (beaconId != null && beaconId.equals(push.getBeaconId())) {
                if (!found && push.isBeaconFound()) {
                    push.setLostBeaconTs(System.currentTimeMillis());
                }
                push.setBeaconFound(found);
            }
        }
    }

    /** True when no push of this beacon was shown, or the beacon was lost for the minimum time. */
    public synchronized boolean beaconWasLostForMinDuration(String beaconId) {
        for (LocalPush push : localPushes) {
            if (beaconId != null && beaconId.equals(push.getBeaconId()) && !push.beaconWasLostForMinDuration(MIN_LOST_DURATION)) {
                return false;
            }
        }
        return true;
    }

    /** The push of the same beacon and appearance still displayed, or null. */
    public synchronized LocalPush isAlreadyDisplayed(LocalPush localPush) {
        for (LocalPush push : localPushes) {
            if (push.isFromSameBeacon(localPush) && push.hasSameAppearance(localPush) && push.isDisplayed()) {
                return push;
            }
        }
        return null;
    }

    /** Keeps the push as its beacon's latest (earlier ones of the beacon are replaced). */
    public synchronized void addLocalPush(LocalPush localPush) {
        for (int i = localPushes.size() - 1; i >= 0; i--) {
            if (localPushes.get(i).isFromSameBeacon(localPush)) {
                localPushes.remove(i);
            }
        }
        localPushes.add(localPush);
    }
}
