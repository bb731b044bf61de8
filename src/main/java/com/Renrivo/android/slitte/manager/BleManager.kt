/*
 * Drives a bound BLE server service for an Activity. bleServer binds or unbinds it, and the Wi-Fi
 * scan and connect calls are forwarded only while the binding is live. bleServiceBounded and
 * mBluetoothLeService are set by the ServiceConnection callbacks and cleared on unbind. The
 * callback given to bleServer is stored first, so the service can be initialized with it once the
 * connection arrives.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.data.BleServerResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.Ble.AutostartBleServerService
import com.Renrivo.android.slitte.Ble.BleServerService
import com.Renrivo.android.slitte.SlitteApp
import com.tobit.utilities.logger.Log

class BleManager(private val activity: Activity) {
    private var mBluetoothLeService: BleServerService? = null
    private var bleServerService: AutostartBleServerService? = null
    private var mBounded = false
    private var bleServiceBounded = false
    private var scanBleCallback: Callback<Int>? = null
    private var bleServerCallback: Callback<Any>? = null

    private val mBleServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The flag is set as soon as the system connects, whether or not initialization
            // succeeds; with a null service the forwarded calls below do nothing.
            bleServiceBounded = true
            mBluetoothLeService = (service as? BleServerService.LocalBinder)?.getService()
            if (mBluetoothLeService == null || !mBluetoothLeService!!.initialize(activity, bleServerCallback)) {
                Log.w("BleScanService", "Unable to initialize Bluetooth")
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mBluetoothLeService = null
            bleServiceBounded = false
        }
    }

    /**
     * When enabling, an already running service sends its connected devices to the callback;
     * otherwise the service is bound with BIND_AUTO_CREATE, which creates it and triggers
     * initialization in onServiceConnected. When disabling, the service is unbound if bound, and a
     * STOPPED response is sent whenever a callback is given.
     */
    fun bleServer(enabled: Boolean, callback: Callback<Any>?) {
        val bleServerServiceIntent = Intent(activity, BleServerService::class.java)

        bleServerCallback = callback

        if (enabled) {
            if (isMyServiceRunning(BleServerService::class.java)) {
                // Uses this manager's own reference; if the service is running but this manager
                // never bound it, the reference is null and nothing is sent.
                mBluetoothLeService?.sendConnectedDevices(callback)
            } else if (!bleServiceBounded) {
                activity.bindService(bleServerServiceIntent, mBleServiceConnection, Context.BIND_AUTO_CREATE)
            }
        } else {
            if (bleServiceBounded) {
                // Cleared by hand because Android calls onServiceDisconnected only when a
                // connection is lost unexpectedly, not on a normal unbind.
                mBluetoothLeService = null
                bleServiceBounded = false
                activity.unbindService(mBleServiceConnection)
            }
            if (callback != null) {
                val response: BleServerResponse = BleServerResponse()
                response.setBleStatus(BleServerCall.BleServerStatus.STOPPED.value)
                callback.callback(response)
            }
        }
    }

    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        // When the service is not bound, nothing happens and the callback is never called.
        if (bleServiceBounded) {
            mBluetoothLeService?.startWifiScan(setupKey, callback)
        }
    }

    fun bleConnectWifi(
        setupKey: String?,
        ssid: String?,
        security: Int,
        key: String?,
        username: String?,
        password: String?,
        callback: Callback<Any>?
    ) {
        if (bleServiceBounded) {
            mBluetoothLeService?.bleConnectWifi(setupKey, ssid, security, key, username, password, callback)
        }
    }

    /**
     * Compares the fully qualified class name with each running service reported;
     * Integer.MAX_VALUE puts no cap on the list.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = SlitteApp.getAppContext()?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (manager != null) {
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
        }
        return false
    }
}
