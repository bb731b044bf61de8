// Stand-in for Google Nearby Messages' BleSignal, not served: a received signal strength.
package com.google.android.gms.nearby.messages;

public class BleSignal {
    private final int rssi;

    public BleSignal(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
