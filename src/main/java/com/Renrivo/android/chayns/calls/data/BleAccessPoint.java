package com.Renrivo.android.chayns.calls.data;

/**
 * A Wi-Fi access point that a BLE client found in its scan. Serialised by Gson as part of BleResult.
 */
public class BleAccessPoint {

    private String ssid;
    private byte trust;
    private byte signal;
    private boolean btOn;

    public BleAccessPoint(String ssid, byte trust, byte signal, boolean btOn) {
        this.ssid = ssid;
        this.trust = trust;
        this.signal = signal;
        this.btOn = btOn;
    }
}
