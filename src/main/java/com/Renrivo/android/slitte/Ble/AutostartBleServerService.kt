package com.Renrivo.android.slitte.Ble

import android.content.Intent

/**
 * The BLE server started on its own (startService) instead of being bound by a page: it opens the GATT
 * server with no page to report to and keeps it open until the service is stopped.
 */
class AutostartBleServerService : BleServerService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!initialize(null, null)) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        return START_STICKY
    }
}
