package com.Renrivo.android.chayns.calls.data;

/**
 * Numbers of the BLE Wi-Fi set-up protocol: the commands the app sends to a BLE client, the states
 * reported to the page, and the kinds of result the client sends back (BleResult.command).
 */
public class Ble {

    public enum BleCommands {
        DISCONNECT_BLE(0), SCAN_WIFI(1), CONNECT_WIFI(2);

        private final int value;

        BleCommands(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BleStatus {
        STOPPED(0), DISCONNECTED(1), SCANNING(2), CONNECTED(3);

        private final int value;

        BleStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BleResults {
        SCAN_WIFI_STATUS(1), SCAN_WIFI_RESULT(2), CONNECT_WIFI_STATUS(3);

        private final int value;

        BleResults(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
