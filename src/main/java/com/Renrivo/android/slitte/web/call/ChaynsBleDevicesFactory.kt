package com.Renrivo.android.slitte.web.call

import android.bluetooth.BluetoothManager
import android.content.Context
import com.tobit.labs.deviceControlLibrary.DeviceControlApp

/** The maker's device-control library for the pages' device calls; none on a device without Bluetooth. */
class ChaynsBleDevicesFactory(context: Context) {
    val deviceControlAppInstance: DeviceControlApp? =
        if ((context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter != null) DeviceControlApp() else null
}
