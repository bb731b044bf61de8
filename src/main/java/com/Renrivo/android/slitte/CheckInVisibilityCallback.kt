/*
 * Carries on a check-in visibility check for its owner. When an earlier step reports true, it
 * fetches the last GPS location and reports to the owner's callback whether that location lies
 * within maxCheckInDistance of the owner's place.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.tobit.utilities.logger.Log

internal class CheckInVisibilityCallback(private val owner: CheckInVisibilityCheck) : IValueCallback<Boolean> {
    override fun callback(value: Boolean?) {
        // A null result counts as false and ends the check without asking for a location.
        if (value != true) {
            owner.callback.callback(false)
            return
        }

        try {
            // A SecurityException from getLastLocation is only printed, so in that case the
            // owner's callback is never called.
            GPSManager.getINSTANCE().getLastLocation(object : IValueCallback<GPSManager.GPSLocation> {
                override fun callback(currentLocation: GPSManager.GPSLocation) {
                    if (currentLocation.errorCode != null) {
                        Log.v(SlitteActivity.TAG, "Keine Location verfügbar")
                        owner.callback.callback(false)
                        return
                    }

                    val distance = currentLocation.distanceTo(owner.placeLocation).toDouble()
                    // Uses the same inclusive comparison: a distance equal to the maximum still
                    // counts as in range.
                    if (distance <= SettingsManager.getINSTANCE().maxCheckInDistance) {
                        owner.callback.callback(true)
                    } else {
                        owner.callback.callback(false)
                    }
                }
            })
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }
}
