/*
 * Works out whether the current GPS location is close enough to a place to check in, and reports
 * true or false through the given callback. A location carrying an error code gives false at once,
 * without any distance being measured.
 */
package com.Renrivo.android.slitte

import android.location.Location
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.tobit.utilities.logger.Log

internal class CheckInLocationCallback(private val callback: IValueCallback<Boolean>, private val placeLocation: Location) : IValueCallback<GPSManager.GPSLocation> {
    override fun callback(currentLocation: GPSManager.GPSLocation) {
        if (currentLocation.errorCode != null) {
            Log.v(SlitteActivity.TAG, "Keine Location verfügbar")
            callback.callback(false)
            return
        }

        val distance = currentLocation.distanceTo(placeLocation).toDouble()
        // The limit is inclusive: with a maximum of 100, a distance of exactly 100 gives true and
        // 100.5 gives false.
        if (distance <= SettingsManager.getINSTANCE().maxCheckInDistance) {
            callback.callback(true)
        } else {
            callback.callback(false)
        }
    }
}
