package com.Renrivo.android.chayns.calls.action.general;

/**
 * A page's call that starts or stops the app's BLE server (WebActivity.bleServer).
 */
public class BleServerCall {

    /** The server's state as the page gets it in BleServerResponse.bleStatus. */
    public enum BleServerStatus {
        STOPPED(0), STARTED(1);

        private final int value;

        BleServerStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
