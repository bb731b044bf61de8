/*
 * Hosts a Bluetooth LE GATT server with one primary service and one readable, writable
 * characteristic, through which JSON commands for Wi-Fi scanning and Wi-Fi connection go out to a
 * peer and JSON results come back. initialize() gets the manager and adapter and then opens the
 * server. A peer's write to the characteristic's descriptor counts as the connection: the device
 * and characteristic are stored on the SlitteActivity instance, and sendCommand later reads them
 * from there to push commands as notifications, split into prefixed chunks. Writes from the peer
 * are parsed as BleResult and handed to the callbacks the activity holds, while connection changes
 * are reported through its scan-BLE callback and connection status. sendCommand does nothing
 * useful until both initialize() and that descriptor write have happened.
 */
package com.Renrivo.android.slitte.Ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.Renrivo.android.chayns.calls.data.Ble;
import com.Renrivo.android.chayns.calls.data.BleCommand;
import com.Renrivo.android.chayns.calls.data.BleResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

public class BLEServer {

    private static final String TAG = BLEServer.class.getName();

    /**
     * The first byte of every notification marks its place in a message: "1" for a whole message
     * in one packet, "0" for the first of several, "2" for a middle one and "3" for the last.
     */
    private static final String PREFIX_START_END_PCK = "1";
    private static final String PREFIX_START_PCK = "0";
    private static final String PREFIX_FOLLOWING_PCK = "2";
    private static final String PREFIX_END_PCK = "3";

    private int size = 0;

    /**
     * Texts shorter than this many bytes go in a single packet. Longer texts are cut so the first
     * chunk holds 19 bytes counting its "0", and each later chunk holds up to 19 text bytes plus
     * its own prefix byte, which makes 20.
     */
    private static final int PACKET_SIZE = 19;

    private BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Null until addDefinedGattServerServices opens it, and null again after stopGattServer. While
     * it is null, sendCommand only reports STOPPED.
     */
    private BluetoothGattServer mBluetoothGattServer;

    BluetoothGattService service;

    private WifiManager wifiManager;

    private List<ScanResult> results;
    private int wifiState;
    private String connectedSsid;

    /**
     * Set by a descriptor write and cleared by the first disconnect after it, so DISCONNECTED is
     * reported at most once per connection, and not at all for a peer that never wrote the
     * descriptor.
     */
    private boolean bleConnected;

    /**
     * The manager is fetched once and kept, but the adapter is read again on every call. Returns
     * false when either is unavailable. Otherwise it returns true, even when
     * addDefinedGattServerServices opens nothing because of the API level or a null service UUID.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) SlitteApp.Companion.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.w(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        addDefinedGattServerServices();

        return true;
    }

    /**
     * Does nothing if initialize never obtained a manager. Otherwise it tells the peer to
     * disconnect, closes the server, forgets the stored device and characteristic, and reports
     * STOPPED.
     */
    public void stopGattServer() {
        if (mBluetoothManager != null) {
            // The disconnect command has to go before the close below: once the server is null,
            // sendCommand only reports STOPPED.
            BleCommand bleCommand = new BleCommand(Ble.BleCommands.DISCONNECT_BLE.getValue());
            sendCommand(new Gson().toJson(bleCommand));
            // Clean up resource
            if (mBluetoothGattServer != null) {
                mBluetoothGattServer.close();
                mBluetoothGattServer = null;
            }
            if (SlitteActivity.Companion.getInstance() != null) {
                SlitteActivity.Companion.getInstance().setBleCharacteristic(null);
                SlitteActivity.Companion.getInstance().setBleDevice(null);

                if (SlitteActivity.Companion.getInstance().getScanBleCallback() != null) {
                    SlitteActivity.Companion.getInstance().getScanBleCallback().callback(Ble.BleStatus.STOPPED.getValue());
                }

                SlitteActivity.Companion.getInstance().setBleConnectionStatus(Ble.BleStatus.STOPPED.getValue());
            }
        }
    }

    /**
     * Shared by every server this class opens. Each handler does its work first and then calls the
     * superclass method.
     */
    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.v(TAG, "Our gatt server connection state changed, new state ", new LogData().add("new state", Integer.toString(newState)));
            if (SlitteActivity.Companion.getInstance() != null) {
                // Only a real change is acted on. The stored value is the raw BluetoothProfile
                // state, and stopGattServer writes STOPPED into the same field.
                if (SlitteActivity.Companion.getInstance().getBleConnectionStatus() != newState) {
                    SlitteActivity.Companion.getInstance().setBleConnectionStatus(newState);
                    if (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getBleConnectionStatus() == BluetoothProfile.STATE_DISCONNECTED) {
                        if (bleConnected) {
                            bleConnected = false;

                            if (SlitteActivity.Companion.getInstance().getScanBleCallback() != null) {
                                SlitteActivity.Companion.getInstance().getScanBleCallback().callback(Ble.BleStatus.DISCONNECTED.getValue());
                            }
                        }
                    }
                }
            }
            super.onConnectionStateChange(device, status, newState);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.v(TAG, "Our gatt server service was added.");
            // Registration of the service means the server is ready and waiting for a peer, so
            // SCANNING is reported here.
            if (SlitteActivity.Companion.getInstance().getScanBleCallback() != null) {
                SlitteActivity.Companion.getInstance().getScanBleCallback().callback(Ble.BleStatus.SCANNING.getValue());
            }
            super.onServiceAdded(status, service);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                                                int offset, BluetoothGattCharacteristic characteristic) {
            Log.v(TAG, "Our gatt characteristic was read.");
            // Every read is answered with the characteristic's stored value: the last packet sent,
            // or null before any command.
            byte[] charArray = characteristic.getValue();
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, charArray);
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            Log.v(TAG, "We have received a write request for one of our hosted characteristics");
            // Success is answered before the payload is parsed, so the peer gets success even for
            // data that is dropped below. The bytes are decoded with the platform default charset,
            // and surrounding whitespace is trimmed.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);

            String request = new String(value).trim();

            // The payload is one JSON BleResult. Wi-Fi scan status and scan results go to the
            // scan-Wi-Fi callback, and the connect status goes to the connect callback. A payload
            // that is not valid JSON is dropped.
            BleResult bleResult = null;
            try {
                bleResult = new Gson().fromJson(request, BleResult.class);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
            }

            if (bleResult != null) {
                if (bleResult.getCommand() == Ble.BleResults.SCAN_WIFI_STATUS.getValue() || bleResult.getCommand() == Ble.BleResults.SCAN_WIFI_RESULT.getValue()) {
                    try {
                        if (SlitteActivity.Companion.getInstance() != null &&
                                SlitteActivity.Companion.getInstance().getScanWifiCallback() != null) {
                            SlitteActivity.Companion.getInstance().getScanWifiCallback().callback(bleResult);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // A result with any other command value is ignored.
                    if (bleResult.getCommand() == Ble.BleResults.CONNECT_WIFI_STATUS.getValue()) {
                        if (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getConnectWifiBleCallback() != null) {
                            SlitteActivity.Companion.getInstance().getConnectWifiBleCallback().callback(bleResult.getResult());
                        }
                    }
                }
            }

            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            Log.v(TAG, "Our gatt server descriptor was read.");
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                                             int offset,
                                             byte[] value) {
            Log.v(TAG, "Our gatt server descriptor was written.");
            // This write acts as the connect handshake. The characteristic that owns the
            // descriptor and the writing device become the target of every later notification.
            mBluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            if (SlitteActivity.Companion.getInstance() != null) {
                SlitteActivity.Companion.getInstance().setBleCharacteristic(descriptor.getCharacteristic());
                SlitteActivity.Companion.getInstance().setBleDevice(device);
            }

            bleConnected = true;

            if (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getScanBleCallback() != null) {
                SlitteActivity.Companion.getInstance().getScanBleCallback().callback(Ble.BleStatus.CONNECTED.getValue());
            }
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            Log.v(TAG, "Our gatt server on execute write.");
            super.onExecuteWrite(device, requestId, execute);
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void addDefinedGattServerServices() {
        // Below API 18, or with no service UUID, nothing is opened and mBluetoothGattServer keeps
        // its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (SlitteApp.Companion.bleServiceUuid() != null) {
                // A server opened by an earlier call is closed first, so only one serves.
                if (mBluetoothGattServer != null) {
                    mBluetoothGattServer.close();
                }
                mBluetoothGattServer = mBluetoothManager.openGattServer(SlitteApp.Companion.getAppContext(), mGattServerCallback);
                // The service and characteristic UUIDs are fixed here; the value of bleServiceUuid
                // only decides whether setup runs.
                service = new BluetoothGattService(UUID.fromString("E20A39F4-73F5-4BC4-A12F-17D1AD07A961"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // The peer may read and write this characteristic, and both need an encrypted
                // link. Reads return its value, which sendCommand sets to the last packet sent.
                BluetoothGattCharacteristic tx_characteristic = new BluetoothGattCharacteristic
                        (UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB13D4"), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
                BluetoothGattCharacteristic rx_characteristic = new BluetoothGattCharacteristic
                        (UUID.fromString("86c86302-fc10-1399-df43-fceb24618252"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
                // A peer writing this descriptor triggers onDescriptorWriteRequest, which marks
                // the peer as connected.
                tx_characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED));
                service.addCharacteristic(tx_characteristic);
                // Registration finishes asynchronously and is reported in onServiceAdded.
                mBluetoothGattServer.addService(service);
                Log.v(TAG, "Created our own GATT server.\r\n");
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void sendCommand(String text) {
        if (mBluetoothGattServer == null) {
            if (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getScanBleCallback() != null) {
                SlitteActivity.Companion.getInstance().getScanBleCallback().callback(Ble.BleStatus.STOPPED.getValue());
            }
            return;
        }

        if (SlitteActivity.Companion.getInstance() == null || SlitteActivity.Companion.getInstance().getBleCharacteristic() == null) {
            return;
        }

        // For example, a 10-byte text goes out as one 11-byte packet, "1" followed by the text.
        if (text.getBytes().length < PACKET_SIZE) {
            String response = PREFIX_START_END_PCK + text;
            SlitteActivity.Companion.getInstance().getBleCharacteristic().setValue(response.getBytes());
            mBluetoothGattServer.notifyCharacteristicChanged(SlitteActivity.Companion.getInstance().getBleDevice(),
                    SlitteActivity.Companion.getInstance().getBleCharacteristic(), false);
        } else {
            // The text is cut into chunks by its bytes. The "0" prefix counts inside the first
            // chunk, while later chunks add their prefix outside it. For a 30-byte text, the
            // prefixed text is 31 bytes and packetCount = 31/19+1 = 2. The first chunk is 19
            // bytes, and the second is "3" plus 12 bytes.
            byte[] bytes = (PREFIX_START_PCK + text).getBytes();
            int offset = 0;
            // When the prefixed length is an exact multiple of 19, the last chunk is empty and is
            // sent as just "3". For example, 38 bytes gives 3 packets.
            int packetCount = bytes.length / PACKET_SIZE + 1;
            for (int i = 0; i < packetCount; i++) {
                // packetSize is the end index of this chunk in bytes, capped at the array length.
                // For a 50-byte text, bytes is 51 long and packetCount is 3: the first chunk
                // covers 0 to 19, the second is "2" plus bytes 19 to 38, and the third is "3" plus
                // bytes 38 to 51.
                int packetSize = (i * PACKET_SIZE) + PACKET_SIZE;
                if (packetSize > bytes.length) {
                    packetSize = bytes.length;
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // The first chunk needs no added prefix, because "0" is already the first byte of
                // the array.
                if (i > 0) {
                    if (i == packetCount - 1)
                        data.write(PREFIX_END_PCK.charAt(0));
                    else
                        data.write(PREFIX_FOLLOWING_PCK.charAt(0));
                }
                data.write(bytes, offset, packetSize - offset);
                offset = packetSize;
                // Each chunk overwrites the characteristic value before its notification, so reads
                // only ever see the latest chunk.
                SlitteActivity.Companion.getInstance().getBleCharacteristic().setValue(data.toByteArray());
                mBluetoothGattServer.notifyCharacteristicChanged(SlitteActivity.Companion.getInstance().getBleDevice(),
                        SlitteActivity.Companion.getInstance().getBleCharacteristic(), false);

                try {
                    // Spaces the notifications 200 ms apart. The calling thread blocks for that
                    // long after every chunk, the last one included, so a 3-chunk message takes
                    // about 600 ms.
                    Thread.sleep(200);
                } catch (Exception ex) {
                    Log.v(TAG, "sendCommand", new LogData().add("ex_message", ex.getMessage()));
                }
            }

        }
    }

    /**
     * The scan results come back later as peer writes, handled in onCharacteristicWriteRequest and
     * passed to the activity's scan-Wi-Fi callback.
     */
    public void bleWifiScan(Callback<Object> callback) {
        scanWifi();
    }

    /**
     * Sends SCAN_WIFI only when a peer characteristic is stored. Otherwise it reports DISCONNECTED
     * through the scan-BLE callback, if one is set.
     */
    public void scanWifi() {
        if (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getBleCharacteristic() != null) {
            BleCommand bleCommand = new BleCommand(Ble.BleCommands.SCAN_WIFI.getValue());
            sendCommand(new Gson().toJson(bleCommand));
        } else if (SlitteActivity.Companion.getInstance() != null && SlitteActivity.Companion.getInstance().getScanBleCallback() != null) {
            SlitteActivity.Companion.getInstance().getScanBleCallback().callback(Ble.BleStatus.DISCONNECTED.getValue());
        }
    }

    public void bleConnectWifi(String ssid, int type, String password, String identity, String anonymousIdentity, Callback<Integer> callback) {
        connectToWifi(ssid, type, password, identity, anonymousIdentity);
    }

    /**
     * The SSID, type and credentials travel inside the JSON command. The outcome returns as a
     * CONNECT_WIFI_STATUS write and goes to the activity's connect-Wi-Fi callback.
     */
    private void connectToWifi(String ssid, int type, String password, String identity, String anonymousIdentity) {
        BleCommand bleCommand = new BleCommand(Ble.BleCommands.CONNECT_WIFI.getValue());

        bleCommand.setWifiConfiguration(new BleCommand.WifiConfiguration(ssid, type, password, identity, anonymousIdentity));
        sendCommand(new Gson().toJson(bleCommand));
    }


}
