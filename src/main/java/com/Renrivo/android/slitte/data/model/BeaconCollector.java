/*
 * Keeps one record per beacon id of its latest enter, range or exit event, with distance and
 * timestamps, and hands out snapshots of recently updated records. Found and lost events go
 * through addBeacon, which ignores non-beacon types, damps ENTER/RANGE flicker and prunes records
 * idle longer than collectTime. A delayed loss is a LostHandler per id that a later found event
 * can cancel. startCallbackCountdown runs at most one pending collection window, then passes the
 * beacons updated since a given time to a callback. Three lock objects separately guard the
 * countdown handler, the lost-handler list and the beacon list.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Handler;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager;
import com.tobit.android.utilities.ble.models.AirdentifyBase;
import com.tobit.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Beacon entities in continuous background update mode
 * Will use last beacon update < validTime
 * Will update located, changed and removed beacons changed < collectTime
 */
public class BeaconCollector {
    /**
     * Distance stored for EXIT events; being negative, it skips the rounding in addBeacon.
     */
    public static final double NO_DISTANCE = -1;
    private static final String TAG = BeaconCollector.class.getSimpleName();
    /**
     * Window in ms within which isTimeout treats a record as still valid; used by hasValidBeacons,
     * getRemainingWaitTime and the no-argument deepCopyValidBeacons.
     */
    private final int validTime;
    private final int collectTime;
    /**
     * Guards countdownHandler; a non-null handler means a countdown is pending.
     */
    private final Object syncCountdown = new Object();
    /**
     * Guards lostHandlers.
     */
    private final Object syncLostHandler = new Object();
    private final List<LostHandler> lostHandlers = new ArrayList<>();
    /**
     * Guards beacons; hasBeacon and removeOldBeacons take it again inside addBeacon, which works
     * because Java monitors are reentrant.
     */
    private final Object syncBeaconList = new Object();
    /**
     * Holds at most one entry per id when filled through addBeacon, since it looks the id up
     * before adding.
     */
    private final ArrayList<BeaconLocationRequest.Beacon> beacons = new ArrayList<>();
    private Handler countdownHandler;

    /**
     * @param validTime time in millis to be considered valid
     */
    public BeaconCollector(int validTime) {
        this.validTime = validTime;
        // Two hours, 7,200,000 ms: records not updated within this are dropped by
        // removeOldBeacons.
        this.collectTime = 2 * 60 * 60 * 1000;
        this.countdownHandler = null;
    }

    /**
     * Starts a collection window unless one is already pending or the callback is null; a call
     * made while a window is pending is ignored and its callback never runs. The Handler is bound
     * to the calling thread's Looper, so the callback runs on that thread after delayMilliSeconds.
     */
    public void startCallbackCountdown(final int delayMilliSeconds, final long minTimeLastUpdated, final CollectFinishedCallback collectFinishedCallback) {
        synchronized (syncCountdown) {
            if (collectFinishedCallback == null || countdownHandler != null) {
                return;
            }
            try {
                // On a thread without a Looper this constructor throws; the outer catch then
                // leaves countdownHandler null so a later call can try again.
                countdownHandler = new Handler();
                countdownHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With minTimeLastUpdated above 0 the snapshot holds records updated
                            // at or after it; otherwise it holds those still within validTime.
                            BeaconLocationRequest.Beacon[] newBeaconsCopy = deepCopyValidBeacons(minTimeLastUpdated);
                            synchronized (syncCountdown) {
                                // Cleared before the callback runs so the callback itself can
                                // start the next window.
                                countdownHandler = null;
                            }
                            collectFinishedCallback.onCollectFinished(newBeaconsCopy);
                        } catch (Exception e) {
                            Log.w(TAG, "failed handle countdown finish");
                            // Cleared here too, so one failing run doesn't block every later
                            // countdown.
                            synchronized (syncCountdown) {
                                countdownHandler = null;
                            }
                        }
                    }
                }, delayMilliSeconds);
            } catch (Exception e) {
                Log.w(TAG, "failed to start countdown");
                synchronized (syncCountdown) {
                    countdownHandler = null;
                }
            }
        }
    }

    /**
     * Records a found event. With removeCallbackHandler set it first cancels a pending delayed
     * loss for the id, so a beacon seen again within the delay is not marked EXIT. Returns the
     * stored record, or null for non-beacon types or on failure.
     */
    public BeaconLocationRequest.Beacon onFoundBeacon(String beaconId, BeaconLocationRequest.Beacon.EventType eventType, AirdentifyBase.Type airdentifyType, Double distance, boolean removeCallbackHandler) {
        if (removeCallbackHandler) {
            removeOnLostHandler(beaconId);
        }

        return addBeacon(beaconId, airdentifyType, eventType, distance);
    }

    /**
     * Marks the beacon EXIT at once, with NO_DISTANCE.
     */
    public BeaconLocationRequest.Beacon onLostBeacon(String beaconId, AirdentifyBase.Type airdentifyType, boolean removeCallbackHandler) {
        if (removeCallbackHandler) {
            removeOnLostHandler(beaconId);
        }

        return addBeacon(beaconId, airdentifyType, BeaconLocationRequest.Beacon.EventType.EXIT, NO_DISTANCE);
    }

    /**
     * Schedules an EXIT for the id after the delay and replaces any earlier pending one for the
     * same id. The callback gets the stored record only if addBeacon returned one. The handler
     * posts on the calling thread's Looper.
     */
    public void onLostBeaconDelayed(final String beaconId, final AirdentifyBase.Type airdentifyType, final int delayMilliSeconds, final OnLostFinishedCallback onLostFinishedCallback) {
        try {
            synchronized (syncLostHandler) {
                removeOnLostHandler(beaconId);

                LostHandler handler = new LostHandler(beaconId);
                // Kept in the list so removeOnLostHandler can find and cancel it by id. The run
                // does not take it out, so it stays until the next removal for that id.
                lostHandlers.add(handler);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BeaconLocationRequest.Beacon lostBeacon = addBeacon(beaconId, airdentifyType, BeaconLocationRequest.Beacon.EventType.EXIT, NO_DISTANCE);

                            if (lostBeacon != null) {
                                onLostFinishedCallback.onLostSet(lostBeacon);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e, "onLostBeaconDelayed() error");
                        }
                    }
                }, delayMilliSeconds);
            }
        } catch (Exception e) {
            Log.w(TAG, e, "onLostBeacon() error");
        }
    }

    /**
     * Returns records whose last event is not EXIT, including ones past validTime that collectTime
     * has not yet pruned. The list is new, but it holds the stored objects.
     */
    public List<BeaconLocationRequest.Beacon> getFoundBeacons() {
        List<BeaconLocationRequest.Beacon> foundBeacons = new ArrayList<>();

        synchronized (syncBeaconList) {
            for (BeaconLocationRequest.Beacon beacon : beacons) {
                if (beacon != null && beacon.getEventType() != BeaconLocationRequest.Beacon.EventType.EXIT.getValue()) {
                    foundBeacons.add(beacon);
                }
            }
        }

        return foundBeacons;
    }

    /**
     * Cancels and drops the first handler with this id; null or empty ids never match. Stopping
     * after one match relies on onLostBeaconDelayed keeping at most one handler per id.
     */
    private void removeOnLostHandler(String beaconId) {
        synchronized (syncLostHandler) {
            for (int i = 0; i < lostHandlers.size(); i++) {
                if (!StaticMethods.isNullOrEmpty(lostHandlers.get(i).getBeaconId()) && !StaticMethods.isNullOrEmpty(beaconId)) {
                    if (lostHandlers.get(i).getBeaconId().equals(beaconId)) {
                        lostHandlers.get(i).removeCallbacksAndMessages(null);
                        lostHandlers.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Core update. Returns null for any type other than Beacon. A null distance also gives null:
     * unboxing it in the comparison throws, and the catch returns null.
     */
    private BeaconLocationRequest.Beacon addBeacon(String beaconId, AirdentifyBase.Type airdentifyType, BeaconLocationRequest.Beacon.EventType eventType, Double distance) {
        try {
            if (airdentifyType != AirdentifyBase.Type.Beacon) {
                return null;
            }

            Double newDistance = distance;
            if (distance > 0) {
                // Rounds to two decimals: 1.23456 becomes Math.round(123.456) / 100 = 1.23.
                newDistance = Math.round(distance * 100) / 100.d;
            }

            if (eventType == BeaconLocationRequest.Beacon.EventType.EXIT) {
                // Tells LocalPushManager the beacon is no longer found; this happens before the
                // list lock is taken.
                LocalPushManager.getInstance().updateBeaconFound(beaconId, false);
            }
            long currentTimestamp = System.currentTimeMillis();

            BeaconLocationRequest.Beacon beacon;
            synchronized (syncBeaconList) {
                beacon = hasBeacon(beaconId);
                // A new record gets an enter time only if its first event is ENTER; otherwise it
                // is -1 until a later ENTER sets it below.
                long newEnterTimestamp = eventType == BeaconLocationRequest.Beacon.EventType.ENTER ? System.currentTimeMillis() : -1;

                // add a new beacon or update the one already found
                if (beacon == null) {
                    beacon = new BeaconLocationRequest.Beacon(beaconId, eventType, newDistance, currentTimestamp, newEnterTimestamp);
                    beacons.add(beacon);
                    Log.v(TAG, "added beacon, new beacon-size: " + beacons.size());
                } else {

                    // Both incoming ENTER and RANGE go through this filter whenever the stored
                    // event is ENTER or RANGE. Example: stored ENTER, entered 1 s ago, a RANGE
                    // arrives; the 2 s check fails, so it is stored as ENTER again.
                    if ((eventType == BeaconLocationRequest.Beacon.EventType.ENTER || eventType == BeaconLocationRequest.Beacon.EventType.RANGE)
                            && (beacon.getEventType() == BeaconLocationRequest.Beacon.EventType.ENTER.getValue() || beacon.getEventType() == BeaconLocationRequest.Beacon.EventType.RANGE.getValue())) {
                        // switch to RANGE if the beacon was updated within 30s and entered more than 2s ago
                        if (beacon.getEnterTimestamp() > 0 && !StaticMethods.isTimeout(beacon.getUpdatedTimestamp(), 30000L)
                                && StaticMethods.isTimeout(beacon.getEnterTimestamp(), 2000L)) {
                            eventType = BeaconLocationRequest.Beacon.EventType.RANGE;
                        } else {
                            eventType = BeaconLocationRequest.Beacon.EventType.ENTER;

                            Log.v(TAG, "filter out flickering onFound() event!");
                        }
                    }

                    // The enter time is set by the first ENTER reported for a beacon without one
                    // (also a RANGE reported as ENTER above), and renewed only on re-entry after an
                    // EXIT. Repeated ENTER events keep the first enter time, so the 2 s check counts
                    // from the original entry.
                    if ((beacon.getEventType() == BeaconLocationRequest.Beacon.EventType.EXIT.getValue() || beacon.getEnterTimestamp() <= 0)
                            && eventType == BeaconLocationRequest.Beacon.EventType.ENTER) {
                        Log.v(TAG, "update enter timestamp");
                        beacon.setEnterTimestamp(currentTimestamp);
                    }

                    beacon.setEventType(eventType);
                    beacon.setDistance(newDistance);
                    beacon.setUpdatedTimestamp(currentTimestamp);

                    Log.v(TAG, "updated beacon " + beacon.getBeaconId() + ", eventType: " + eventType + ", new beacon-size: " + beacons.size());
                }

                // Pruning on every update keeps ids not heard from within collectTime out of the
                // list.
                removeOldBeacons();
            }

            return beacon;
        } catch (Exception e) {
            Log.w(TAG, e, "add beacon failed");
        }

        return null;
    }

    /**
     * Walks by index and steps i back after each removal, so the element shifted into slot i is
     * checked too.
     */
    public void removeOldBeacons() {
        synchronized (syncBeaconList) {
            for (int i = 0; i < beacons.size(); i++) {
                if (beacons.get(i) != null) {
                    if (StaticMethods.isTimeout(beacons.get(i).getUpdatedTimestamp(), collectTime)) {
                        beacons.remove(i);
                        i--;

                        Log.v(TAG, "remove beacon " + i + ", new beacon-size: " + beacons.size());
                    }
                }
            }
        }
    }

    /**
     * Returns the stored record itself for the id, or null when the id is null or not present.
     */
    public BeaconLocationRequest.Beacon hasBeacon(String beaconId) {
        synchronized (syncBeaconList) {
            if (beaconId == null) {
                return null;
            }

            for (BeaconLocationRequest.Beacon beacon : beacons) {
                if (beacon != null && beacon.getBeaconId() != null) {
                    if (beacon.getBeaconId().equals(beaconId)) {
                        // already found
                        return beacon;
                    }
                }
            }

            return null; // not found
        }
    }

    /**
     * Returns the collector's own list, so changes made through it alter the stored records.
     */
    public List<BeaconLocationRequest.Beacon> getBeacons() {
        synchronized (syncBeaconList) {
            return beacons;
        }
    }

    /**
     * True when any record, EXIT ones included, is within validTime.
     */
    public boolean hasValidBeacons() {
        synchronized (syncBeaconList) {
            for (int i = 0; i < beacons.size(); i++) {
                if (!StaticMethods.isTimeout(beacons.get(i).getUpdatedTimestamp(), validTime)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Finds the first record in list order that is not EXIT and is within validTime, and returns
     * maxWaitTime minus its age, floored at 0. Example: maxWaitTime 5000 and an update 2000 ms ago
     * gives 3000; an update 7000 ms ago gives 0. If no record qualifies, maxWaitTime is returned.
     */
    public long getRemainingWaitTime(long maxWaitTime) {
        synchronized (syncBeaconList) {
            removeOldBeacons();

            for (int i = 0; i < beacons.size(); i++) {
                if (beacons.get(i).getEventType() == BeaconLocationRequest.Beacon.EventType.EXIT.getValue()) {
                    continue;
                }

                if (StaticMethods.isTimeout(beacons.get(i).getUpdatedTimestamp(), validTime)) {
                    continue;
                }

                long remainingWaitTime = maxWaitTime - (System.currentTimeMillis() - beacons.get(i).getUpdatedTimestamp());
                Log.v(TAG, "beacon " + i + ", remainingWaitTime: " + remainingWaitTime);
                if (remainingWaitTime < 0) {
                    remainingWaitTime = 0;
                }

                // A result not below maxWaitTime, as for an update stamped at or after now, ends
                // the scan and falls through to maxWaitTime; later records are not tried.
                if (remainingWaitTime < maxWaitTime) {
                    Log.v(TAG, "RESULT remainingWaitTime: " + remainingWaitTime);
                    return remainingWaitTime;
                }

                break;
            }

            Log.v(TAG, "MAX remainingWaitTime: " + maxWaitTime);
            return maxWaitTime;
        }
    }

    /**
     * Passes -1 so only the validTime check applies.
     */
    public BeaconLocationRequest.Beacon[] deepCopyValidBeacons() {
        return deepCopyValidBeacons(-1);
    }

    /**
     * The returned array is new, but its elements are the stored Beacon objects.
     */
    public BeaconLocationRequest.Beacon[] deepCopyValidBeacons(long minTimeLastUpdated) {
        synchronized (syncBeaconList) {
            ArrayList<BeaconLocationRequest.Beacon> validBeacons = new ArrayList<>();

            for (int i = 0; i < beacons.size(); i++) {
                long beaconLastUpdated = beacons.get(i).getUpdatedTimestamp();
                // A positive minTimeLastUpdated replaces the validTime check entirely, so a record
                // older than validTime but newer than minTimeLastUpdated is included.
                if (minTimeLastUpdated > 0) {
                    if (beaconLastUpdated >= minTimeLastUpdated) {
                        validBeacons.add(beacons.get(i));
                    }
                } else if (!StaticMethods.isTimeout(beacons.get(i).getUpdatedTimestamp(), validTime)) {
                    validBeacons.add(beacons.get(i));
                }
            }

            Log.v(TAG, "deepCopyValidBeacons, valid-count: " + validBeacons.size() + ", totalCount: " + beacons.size());
            return validBeacons.toArray(new BeaconLocationRequest.Beacon[0]);
        }
    }

    /**
     * Clears the records only; pending lost handlers and any countdown keep running and may add
     * records afterwards.
     */
    public void reset() {
        synchronized (syncBeaconList) {
            beacons.clear();
        }
    }

    /**
     * Receives the snapshot when a countdown from startCallbackCountdown ends.
     */
    public interface CollectFinishedCallback {
        void onCollectFinished(BeaconLocationRequest.Beacon[] newBeacons);
    }

    /**
     * Receives the EXIT record set by onLostBeaconDelayed.
     */
    public interface OnLostFinishedCallback {
        void onLostSet(BeaconLocationRequest.Beacon beacon);
    }

    /**
     * A Handler tagged with a beacon id so its pending post can be found and cancelled; super()
     * binds it to the constructing thread's Looper.
     */
    public static class LostHandler extends Handler {
        private final String beaconId;

        public LostHandler(String beaconId) {
            super();

            this.beaconId = beaconId;
        }

        public String getBeaconId() {
            return beaconId;
        }
    }
}
