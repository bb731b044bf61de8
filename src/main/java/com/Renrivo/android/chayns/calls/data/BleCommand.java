package com.Renrivo.android.chayns.calls.data;

/**
 * A command the main screen's BLE server (BLEServer) sends to a BLE client, as JSON: its number
 * (Ble.BleCommands) and, to join a Wi-Fi, the network's configuration.
 */
public class BleCommand {

    private final int command;
    private WifiConfiguration wifiConfiguration;

    public BleCommand(int command) {
        this.command = command;
    }

    public void setWifiConfiguration(WifiConfiguration wifiConfiguration) {
        this.wifiConfiguration = wifiConfiguration;
    }

    /** The network to join: its SSID, security type, password and, for enterprise networks, the identities. */
    public static class WifiConfiguration {
        private final String ssid;
        private final int type;
        private final String password;
        private final String identity;
        private final String anonymousIdentity;

        public WifiConfiguration(String ssid, int type, String password, String identity, String anonymousIdentity) {
            this.ssid = ssid;
            this.type = type;
            this.password = password;
            this.identity = identity;
            this.anonymousIdentity = anonymousIdentity;
        }
    }
}
