package com.Renrivo.android.chayns.calls.data;

import java.util.List;

/**
 * The answer to the page's BLE server call: the server's state (BleServerCall.BleServerStatus) and
 * the BLE clients connected to it. Serialised by Gson.
 */
public class BleServerResponse {

    private int bleStatus;
    private List<BleDevice> devices;

    public void setBleStatus(int bleStatus) {
        this.bleStatus = bleStatus;
    }

    public void setDevices(List<BleDevice> devices) {
        this.devices = devices;
    }
}
