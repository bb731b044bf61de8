package com.Renrivo.android.slitte.Ble

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.ParcelUuid
import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.data.Ble
import com.Renrivo.android.chayns.calls.data.BleDevice
import com.Renrivo.android.chayns.calls.data.BleResult
import com.Renrivo.android.chayns.calls.data.BleServerResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.UUID

/**
 * The app's BLE server as a bound service: a GATT server offering the service SlitteApp.bleServiceUuid(),
 * advertised so that BLE clients can connect for their Wi-Fi set-up. The app sends each client binary
 * commands (scan Wi-Fi, connect Wi-Fi) as notifications on one characteristic; the client writes its
 * binary results to the same characteristic, and BleBinaryDecrypter turns them into BleResults for the
 * page. A client is picked by the setup key it reported about itself.
 *
 * Messages in both directions are cut into packets of at most 20 bytes, each starting with a prefix byte
 * as BLEServer's: 1 a message in one packet, 0 the first of several, 2 a middle one, 3 the last.
 */
open class BleServerService : Service() {

    companion object {
        val TAG: String = BleServerService::class.java.simpleName

        private val CHARACTERISTIC_UUID: UUID = UUID.fromString("08590F7E-DB05-467E-8757-72F6FAEB13D4")
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val PREFIX_START_PCK: Byte = 0
        private const val PREFIX_START_END_PCK: Byte = 1
        private const val PREFIX_FOLLOWING_PCK: Byte = 2
        private const val PREFIX_END_PCK: Byte = 3

        /** Bytes of a message per packet; with the prefix byte a packet fills the 20 bytes of a default MTU. */
        private const val PACKET_SIZE = 19

        /** The result code of a scan or connect answer when no client with the setup key is connected. */
        const val RESULT_NO_DEVICE: Byte = -1
    }

    inner class LocalBinder : Binder() {
        fun getService(): BleServerService = this@BleServerService
    }

    /** One connected BLE client: what it reported about itself, its packets and the page's callbacks. */
    private class Client(val device: BluetoothDevice) {
        var bleDevice = BleDevice(device.name, device.address, null, null, true)
        val received = ByteArrayOutputStream()
        val outgoing = ArrayDeque<ByteArray>()
        var scanWifiCallback: Callback<Any>? = null
        var connectWifiCallback: Callback<Any>? = null
    }

    private val binder = LocalBinder()
    private val clients = LinkedHashMap<String, Client>()
    private var activity: Activity? = null
    private var serverCallback: Callback<Any>? = null
    private var gattServer: BluetoothGattServer? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private var advertiser: BluetoothLeAdvertiser? = null

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        advertiser?.stopAdvertising(advertiseCallback)
        advertiser = null
        gattServer?.close()
        gattServer = null
        synchronized(clients) { clients.clear() }
        activity = null
        serverCallback = null
        super.onDestroy()
    }

    /**
     * Opens the GATT server and starts advertising it; the callback gets the server's state and
     * connected clients now and whenever a client connects, disconnects or reports about itself. When
     * the server is already open only the callback is replaced and answered. Returns false when the app
     * offers no BLE service or the device has no Bluetooth.
     */
    fun initialize(activity: Activity?, callback: Callback<Any>?): Boolean {
        this.activity = activity
        serverCallback = callback
        if (gattServer != null) {
            sendConnectedDevices(callback)
            return true
        }
        val serviceUuid = SlitteApp.bleServiceUuid()
        if (serviceUuid == null) {
            Log.w(TAG, "the app offers no BLE service")
            return false
        }
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter
        if (adapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.")
            return false
        }
        val server = bluetoothManager.openGattServer(this, gattServerCallback)
        if (server == null) {
            Log.w(TAG, "Unable to open the GATT server.")
            return false
        }
        val txCharacteristic = BluetoothGattCharacteristic(
            CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
        )
        txCharacteristic.addDescriptor(
            BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED or BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED)
        )
        val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(txCharacteristic)
        server.addService(service)
        characteristic = txCharacteristic
        gattServer = server

        advertiser = adapter.bluetoothLeAdvertiser
        advertiser?.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .build(),
            AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(ParcelUuid.fromString(serviceUuid))
                .build(),
            advertiseCallback
        )
        Log.v(TAG, "BLE server opened", LogData().add("serviceUuid", serviceUuid))
        sendConnectedDevices(callback)
        return true
    }

    /** Answers with the server's state (STARTED while the GATT server is open) and the connected clients. */
    fun sendConnectedDevices(callback: Callback<Any>?) {
        if (callback == null) return
        val response = BleServerResponse()
        response.setBleStatus(
            (if (gattServer != null) BleServerCall.BleServerStatus.STARTED else BleServerCall.BleServerStatus.STOPPED).value
        )
        response.setDevices(synchronized(clients) { clients.values.map { it.bleDevice } })
        post(callback, response)
    }

    /**
     * Asks the client with the setup key to scan for Wi-Fi networks; its status and each access point
     * it finds go to the callback as BleResults (SCAN_WIFI_STATUS, SCAN_WIFI_RESULT).
     */
    fun startWifiScan(setupKey: String?, callback: Callback<Any>?) {
        val client = findClient(setupKey)
        if (client == null) {
            answerNoDevice(callback, Ble.BleResults.SCAN_WIFI_STATUS)
            return
        }
        client.scanWifiCallback = callback
        send(client, byteArrayOf(Ble.BleCommands.SCAN_WIFI.value.toByte()))
    }

    /**
     * Asks the client with the setup key to join a Wi-Fi network; the command carries the security type
     * and the length-prefixed ssid, key, user name and password. The client's CONNECT_WIFI_STATUS goes
     * to the callback as a BleResult.
     */
    fun bleConnectWifi(
        setupKey: String?,
        ssid: String?,
        security: Int,
        key: String?,
        username: String?,
        password: String?,
        callback: Callback<Any>?
    ) {
        val client = findClient(setupKey)
        if (client == null) {
            answerNoDevice(callback, Ble.BleResults.CONNECT_WIFI_STATUS)
            return
        }
        client.connectWifiCallback = callback
        val command = arrayListOf(Ble.BleCommands.CONNECT_WIFI.value.toByte(), security.toByte())
        BleBinaryDecrypter.addStringWithLength(command, ssid)
        BleBinaryDecrypter.addStringWithLength(command, key)
        BleBinaryDecrypter.addStringWithLength(command, username)
        BleBinaryDecrypter.addStringWithLength(command, password)
        send(client, command.toByteArray())
    }

    /** The connected client whose reported setup key equals the given one (a client that reported none has null). */
    private fun findClient(setupKey: String?): Client? =
        synchronized(clients) { clients.values.firstOrNull { it.bleDevice.setupKey == setupKey } }

    private fun answerNoDevice(callback: Callback<Any>?, kind: Ble.BleResults) {
        Log.w(TAG, "no BLE client with this setup key is connected", LogData().add("kind", kind.name))
        if (callback != null) {
            val result = BleResult(kind.value.toByte())
            result.result = RESULT_NO_DEVICE
            post(callback, result)
        }
    }

    /** Cuts the message into prefixed packets and sends the first; onNotificationSent sends the next. */
    private fun send(client: Client, message: ByteArray) {
        val packets = ArrayList<ByteArray>()
        if (message.size <= PACKET_SIZE) {
            packets.add(byteArrayOf(PREFIX_START_END_PCK) + message)
        } else {
            var offset = 0
            while (offset < message.size) {
                val end = minOf(offset + PACKET_SIZE, message.size)
                val prefix = when {
                    offset == 0 -> PREFIX_START_PCK
                    end == message.size -> PREFIX_END_PCK
                    else -> PREFIX_FOLLOWING_PCK
                }
                packets.add(byteArrayOf(prefix) + message.copyOfRange(offset, end))
                offset = end
            }
        }
        synchronized(client) {
            val idle = client.outgoing.isEmpty()
            client.outgoing.addAll(packets)
            if (idle) notifyNextPacket(client)
        }
    }

    /** Notifies the client of the first waiting packet; a failed notification drops the rest of the message. */
    private fun notifyNextPacket(client: Client) {
        synchronized(client) {
            val packet = client.outgoing.peekFirst() ?: return
            val server = gattServer
            val txCharacteristic = characteristic
            @Suppress("DEPRECATION")
            val sent = server != null && txCharacteristic != null && run {
                txCharacteristic.setValue(packet)
                server.notifyCharacteristicChanged(client.device, txCharacteristic, false)
            }
            if (!sent) {
                Log.w(TAG, "notification failed", LogData().add("device", client.device.address))
                client.outgoing.clear()
            }
        }
    }

    /** Collects the client's packets; a complete message is decoded (BleBinaryDecrypter skips its prefix byte). */
    private fun onPacket(client: Client, packet: ByteArray) {
        if (packet.isEmpty()) return
        val message = synchronized(client) {
            when (packet[0]) {
                PREFIX_START_PCK, PREFIX_START_END_PCK -> {
                    client.received.reset()
                    client.received.write(packet, 0, packet.size)
                }
                else -> client.received.write(packet, 1, packet.size - 1)
            }
            if (packet[0] == PREFIX_START_END_PCK || packet[0] == PREFIX_END_PCK) {
                client.received.toByteArray().also { client.received.reset() }
            } else {
                null
            }
        } ?: return
        val result = BleBinaryDecrypter(1).decryptBinaryToBleResult(message) ?: return
        onResult(client, result)
    }

    private fun onResult(client: Client, result: BleResult) {
        result.bleDevice?.let {
            client.bleDevice = it
            sendConnectedDevices(serverCallback)
        }
        val callback = when (result.command) {
            Ble.BleResults.SCAN_WIFI_STATUS.value, Ble.BleResults.SCAN_WIFI_RESULT.value -> client.scanWifiCallback
            Ble.BleResults.CONNECT_WIFI_STATUS.value -> client.connectWifiCallback
            else -> null
        }
        callback?.let { post(it, result) }
    }

    /** Page callbacks run on the activity's UI thread; without an activity they run at once. */
    private fun post(callback: Callback<Any>, value: Any) {
        val currentActivity = activity
        if (currentActivity != null) {
            currentActivity.runOnUiThread { callback.callback(value) }
        } else {
            callback.callback(value)
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "advertising failed", LogData().add("errorCode", errorCode))
        }
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            Log.v(TAG, "connection state changed", LogData().add("device", device.address).add("newState", newState))
            synchronized(clients) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> clients.getOrPut(device.address) { Client(device) }
                    BluetoothProfile.STATE_DISCONNECTED -> clients.remove(device.address)
                    else -> return
                }
            }
            sendConnectedDevices(serverCallback)
        }

        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "adding the GATT service failed", LogData().add("status", status))
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
        ) {
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            }
            val client = synchronized(clients) { clients.getOrPut(device.address) { Client(device) } }
            onPacket(client, value ?: return)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
        ) {
            // The client switches notifications of the characteristic on or off.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            val client = synchronized(clients) { clients[device.address] } ?: return
            synchronized(client) {
                client.outgoing.pollFirst()
                if (status != BluetoothGatt.GATT_SUCCESS) client.outgoing.clear()
            }
            notifyNextPacket(client)
        }
    }
}
