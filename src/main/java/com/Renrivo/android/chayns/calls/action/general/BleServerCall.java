package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.Ble.BLEServer;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

/**
 * A page's call to the app's BLE server (WebActivity.bleServer, bleWifiScan, bleConnectWifi):
 * {"action": 1} starts the server and answers its state and connected clients (BleServerResponse),
 * again whenever a client connects or reports about itself; {"action": 0} stops it;
 * {"action": 2, "setupKey": "..."} asks that client to scan for Wi-Fi networks (BleResults);
 * {"action": 3, "setupKey": "...", "ssid": "...", "security": 2, "key": "...", "user": "...", "password": "..."}
 * has it join a network (BleResult with the client's status). The server belongs to the page's
 * WebActivity, which stops it in onStop and starts it again in onResume. On the main screen the
 * server is its BLEServer, for the one client that connects (no setup key).
 */
public class BleServerCall implements ChaynsCallBridge.ChaynsCall {

    private static final String TAG = BleServerCall.class.getSimpleName();

    private int action;
    private String setupKey;
    private String ssid;
    private int security;
    private String key;
    private String user;
    private String password;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        if (activity instanceof SlitteActivity) {
            executeOnMainScreen((SlitteActivity) activity, answer);
            return;
        }
        if (!(activity instanceof WebActivity)) {
            Log.w(TAG, "the BLE server runs only for a page of a WebActivity or the main screen", new LogData().add("action", action));
            return;
        }
        WebActivity webActivity = (WebActivity) activity;
        if (action == Action.START.getValue()) {
            webActivity.bleServer(true, answer);
        } else if (action == Action.STOP.getValue()) {
            webActivity.bleServer(false, answer);
        } else if (action == Action.SCAN_WIFI.getValue()) {
            webActivity.bleWifiScan(setupKey, answer);
        } else if (action == Action.CONNECT_WIFI.getValue()) {
            webActivity.bleConnectWifi(setupKey, ssid, security, key, user, password, answer);
        } else {
            Log.w(TAG, "unknown action", new LogData().add("action", action));
        }
    }

    /**
     * The main screen's BLE server (BLEServer, JSON commands): the page is answered its states
     * (Ble.BleStatus), the client's scan results (BleResult) and its connect result.
     */
    private void executeOnMainScreen(SlitteActivity main, Callback<Object> answer) {
        if (action == Action.START.getValue()) {
            main.setScanBleCallback(answer);
            main.setBleServer(new BLEServer());
            main.getBleServer().initialize();
        } else if (main.getBleServer() == null) {
            Log.w(TAG, "the main screen's BLE server is not started", new LogData().add("action", action));
        } else if (action == Action.STOP.getValue()) {
            main.getBleServer().stopGattServer();
        } else if (action == Action.SCAN_WIFI.getValue()) {
            main.setScanWifiCallback(answer);
            main.getBleServer().bleWifiScan(answer);
        } else if (action == Action.CONNECT_WIFI.getValue()) {
            main.setConnectWifiBleCallback(answer);
            main.getBleServer().bleConnectWifi(ssid, security, user == null ? key : password, user, null, answer::callback);
        }
    }

    /** What the page asks of the BLE server. */
    public enum Action {
        STOP(0), START(1), SCAN_WIFI(2), CONNECT_WIFI(3);

        private final int value;

        Action(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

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
