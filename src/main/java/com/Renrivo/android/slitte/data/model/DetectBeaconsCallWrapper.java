package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;

/**
 * A page's beacon search as saved, with the time it was saved (ms), from which its timeout runs.
 */
public class DetectBeaconsCallWrapper {

    private final DetectBeaconsCall detectBeaconCall;
    private final long saveTimestamp;

    public DetectBeaconsCallWrapper(DetectBeaconsCall detectBeaconCall, long saveTimestamp) {
        this.detectBeaconCall = detectBeaconCall;
        this.saveTimestamp = saveTimestamp;
    }

    public DetectBeaconsCall getDetectBeaconCall() {
        return detectBeaconCall;
    }

    public long getSaveTimestamp() {
        return saveTimestamp;
    }

    /** The search time left (ms): the timeout (s) from the save time on, 0 once it has run out. */
    public int getRemainingSearchTime() {
        long remaining = detectBeaconCall.getTimeout() * 1000L - (System.currentTimeMillis() - saveTimestamp);
        return (int) Math.max(0, remaining);
    }
}
