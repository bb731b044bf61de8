package com.Renrivo.android.slitte.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The app's view of the device's Bluetooth: whether it is switched on.
 */
public class BluetoothManager {

    private static BluetoothManager INSTANCE;

    public static synchronized BluetoothManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothManager();
        }
        return INSTANCE;
    }

    /** False when there is no app context, no Bluetooth on the device, or Bluetooth is off. */
    public boolean isBluetoothEnabled() {
        Context context = SlitteApp.Companion.getAppContext();
        if (context == null) {
            return false;
        }
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }
}
