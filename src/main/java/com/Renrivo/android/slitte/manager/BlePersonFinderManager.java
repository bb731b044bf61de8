package com.Renrivo.android.slitte.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.nio.charset.StandardCharsets;

/**
 * The BLE person finder: while a user is logged in, the device advertises the person finder
 * service with the user's person id as its data, so that devices nearby can tell who is there.
 * LoginManager starts it after a login and stops it at the logout; WebActivity starts it again
 * when it stops.
 */
public class BlePersonFinderManager {

    private static final String TAG = BlePersonFinderManager.class.getSimpleName();

    private static BlePersonFinderManager INSTANCE;

    private final Context context;
    private boolean advertising;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            advertising = true;
            Log.i(TAG, "advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            advertising = false;
            Log.w(TAG, "advertising failed", new LogData().add("errorCode", errorCode));
        }
    };

    private BlePersonFinderManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The one manager; the context (or the app's, when null) only serves to reach Bluetooth. */
    public static synchronized BlePersonFinderManager get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new BlePersonFinderManager(context != null ? context : SlitteApp.Companion.getAppContext());
        }
        return INSTANCE;
    }

    public boolean isAdvertising() {
        return advertising;
    }

    /**
     * Starts advertising the logged-in user's person id. Nothing happens without a logged-in user,
     * with Bluetooth off or without a BLE advertiser.
     */
    public synchronized void startBle() {
        if (advertising) {
            return;
        }
        LoginManager loginManager = LoginManager.Companion.getInstance();
        String personId = loginManager != null ? loginManager.getPersonID() : null;
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (personId == null || advertiser == null) {
            Log.d(TAG, "startBle: no person or no advertiser", new LogData().add("loggedIn", personId != null));
            return;
        }
        ParcelUuid serviceUuid = ParcelUuid.fromString(context.getString(R.string.ble_person_finder_uuid));
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(false)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceData(serviceUuid, personId.getBytes(StandardCharsets.UTF_8))
                .build();
        try {
            advertiser.startAdvertising(settings, data, advertiseCallback);
        } catch (SecurityException e) {
            Log.e(TAG, e, "startBle: no permission to advertise");
        }
    }

    /** Stops advertising. */
    public synchronized void stopBle() {
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser != null) {
            try {
                advertiser.stopAdvertising(advertiseCallback);
            } catch (SecurityException e) {
                Log.e(TAG, e, "stopBle: no permission to advertise");
            }
        }
        advertising = false;
    }

    private BluetoothLeAdvertiser getAdvertiser() {
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getBluetoothLeAdvertiser();
    }
}
