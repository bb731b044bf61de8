/*
 * Caches deep copies of server responses and lets callers check whether every found beacon,
 * matched by id and event type, already has one, so the cached answers can be reused. Each entry
 * expires by its own cacheDuration; expired entries are swept at the start of
 * removeExistingBeaconsFromCache and checkAllBeaconsAreCached. removeExistingBeaconsFromCache
 * drops cached entries whose id and event type match the given responses. All list access goes
 * through syncResponseList.
 */
package com.Renrivo.android.slitte.data.model;

import com.tobit.utilities.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class BeaconResponseCache {
    private static final String TAG = BeaconResponseCache.class.getSimpleName();
    private final boolean cacheEnabled;
    private final Object syncResponseList;
    /**
     * May hold several entries for one id and event type, since addResponse does not check for
     * duplicates.
     */
    private final ArrayList<BeaconLocationResponse> cachedBeacons;

    public BeaconResponseCache() {
        this.cacheEnabled = true;

        this.syncResponseList = new Object();
        this.cachedBeacons = new ArrayList<>();
    }

    /**
     * For each given response that has an id, removes every cached entry with the same id and
     * event type; entries for that id under another event type stay.
     */
    public void removeExistingBeaconsFromCache(BeaconLocationResponse[] newBeacons) {
        try {
            Log.v(TAG, "start removeExistingBeaconsFromCache");

            synchronized (syncResponseList) {
                removeOldResponses();

                for (BeaconLocationResponse newBeacon : newBeacons) {
                    if (newBeacon == null) {
                        continue;
                    }

                    String newBeaconId = newBeacon.getBeaconId();
                    if (newBeaconId == null) {
                        continue;
                    }

                    for (int i = 0; i < cachedBeacons.size(); i++) {
                        BeaconLocationResponse cachedResponse = cachedBeacons.get(i);
                        if (cachedResponse == null) {
                            continue;
                        }

                        String cachedBeaconId = cachedResponse.getBeaconId();
                        if (cachedBeaconId == null) {
                            continue;
                        }

                        if (newBeaconId.equals(cachedBeaconId)) {
                            // remove cached beacon if eventType is same
                            if (newBeacon.getEventType() == cachedResponse.getEventType()) {
                                cachedBeacons.remove(i);
                                // Steps back so the entry moved into slot i is not skipped.
                                i--;

                                Log.v(TAG, "removed last cached beacon " + cachedBeaconId + ", eventType: " + newBeacon.getEventType() + ", cached-eventType: " + cachedResponse.getEventType() + ", new cachedBeacons-size: " + cachedBeacons.size());
                            } else {
                                Log.v(TAG, "DON'T remove last cached beacon " + cachedBeaconId + ", eventType is different. eventType: " + newBeacon.getEventType() + ", cached: " + cachedResponse.getEventType() + ", new cachedBeacons-size: " + cachedBeacons.size());
                            }
                        }
                    }
                }
            }

            Log.v(TAG, "finish removeExistingBeaconsFromCache");
        } catch (Exception e) {
            Log.w(TAG, e, "failed to removeExistingBeaconsFromCache");
        }
    }

    /**
     * Stores a copy, so later changes to the caller's object don't reach the cache. A null
     * argument throws inside the try and is only logged.
     */
    public void addResponse(BeaconLocationResponse serverResponseNew) {
        try {
            BeaconLocationResponse cacheResponse = serverResponseNew.deepCopy();

            synchronized (syncResponseList) {
                cachedBeacons.add(cacheResponse);
                Log.d(TAG, "added cached beacon " + cacheResponse.getBeaconId() + ", eventType: " + serverResponseNew.getEventType() + " , new cached beacon-size: " + cachedBeacons.size());
            }
        } catch (Exception e) {
            Log.w(TAG, e, "failed to cache beacon");
        }
    }

    /**
     * Returns all cached copies for the found beacons only when each beacon has at least one;
     * otherwise returns null. Example: with A ENTER cached twice and B RANGE cached once, the
     * result is three responses; if B is cached only as ENTER, the result is null. An empty input
     * gives an empty array.
     */
    public BeaconLocationResponse[] checkAllBeaconsAreCached(BeaconLocationRequest.Beacon[] beaconsFound) {
        synchronized (syncResponseList) {
            // Expired entries are dropped first so they cannot count as cached.
            removeOldResponses();

            List<BeaconLocationResponse> cachedCopies = new ArrayList<>();

            for (BeaconLocationRequest.Beacon beacon : beaconsFound) {
                List<BeaconLocationResponse> cachedForBeacon = hasCachedBeacon(beacon.getBeaconId(), beacon.getEventType());
                if (cachedForBeacon == null || cachedForBeacon.size() <= 0) {
                    Log.d(TAG, "NOT all beacons found were cached already.");
                    return null;
                }

                cachedCopies.addAll(cachedForBeacon);
            }

            Log.d(TAG, "all beacons found were cached already, newBeacons.size(): " + beaconsFound.length);

            return cachedCopies.toArray(new BeaconLocationResponse[0]);
        }
    }

    private void removeOldResponses() {
        synchronized (syncResponseList) {
            // The index steps back after each removal so no entry is skipped.
            for (int i = 0; i < cachedBeacons.size(); i++) {
                if (cachedBeacons.get(i) != null && cachedBeacons.get(i).isCacheTimeout()) {
                    cachedBeacons.remove(i);
                    i--;

                    Log.d(TAG, "remove cached response, new response-size: " + cachedBeacons.size());
                }
            }
        }
    }

    /**
     * Never returns null. A null id gives an empty list. The entries are copies, so changes to
     * them don't alter the cache.
     */
    public List<BeaconLocationResponse> hasCachedBeacon(String beaconId, int eventType) {
        synchronized (syncResponseList) {
            List<BeaconLocationResponse> responses = new ArrayList<>();

            if (beaconId == null) {
                return responses;
            }

            for (BeaconLocationResponse cachedBeacon : cachedBeacons) {
                // Both the id and the event type must match.
                if (cachedBeacon != null && cachedBeacon.getBeaconId() != null && cachedBeacon.getBeaconId().equals(beaconId) && cachedBeacon.getEventType() == eventType) {
                    responses.add(cachedBeacon.deepCopy());
                }
            }

            return responses;
        }
    }

    /**
     * Returns the cache's own list, so changes made through it alter the cache.
     */
    public List<BeaconLocationResponse> getCachedBeacons() {
        synchronized (syncResponseList) {
            return cachedBeacons;
        }
    }

    public boolean hasCachedBeacons() {
        synchronized (syncResponseList) {
            return cachedBeacons.size() > 0;
        }
    }

    /**
     * Empties the cache at once, regardless of expiry.
     */
    public void reset() {
        synchronized (syncResponseList) {
            cachedBeacons.clear();
        }
    }
}
