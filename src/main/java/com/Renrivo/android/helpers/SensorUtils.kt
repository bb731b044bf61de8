/*
 * Keeps one sensor manager and the gravity and accelerometer sensors in file-level state.
 * initGravitySensor fills that state the first time it is called. registerGravitySensor and
 * unregisterGravitySensor then attach a listener to, or detach it from, that manager. Until
 * initGravitySensor has run, the manager is null, so register and unregister do nothing.
 * registerRotationSensor stands apart and restarts an activity whenever the system auto-rotate
 * setting changes.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.content.Context
import android.database.ContentObserver
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.provider.Settings

var gravitySensor: Sensor? = null
private var accelerometer: Sensor? = null
private var sensorManager: SensorManager? = null

/**
 * Each field is looked up only while it is null, so repeated calls keep the first manager.
 * getDefaultSensor returns null on a device without that sensor, and registration then skips it.
 */
fun initGravitySensor(activity: Activity) {
    if (sensorManager == null) {
        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    if (gravitySensor == null) {
        gravitySensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)
    }

    if (accelerometer == null) {
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }
}

/**
 * The same listener is registered for both sensors, so gravity and accelerometer events arrive in
 * one callback.
 */
fun registerGravitySensor(sensorEventListener: SensorEventListener) {
    try {
        if (gravitySensor != null) {
            sensorManager?.registerListener(
                sensorEventListener,
                gravitySensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

        if (accelerometer != null) {
            sensorManager?.registerListener(
                sensorEventListener,
                accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun unregisterGravitySensor(sensorEventListener: SensorEventListener) {
    try {
        // Passing only the listener removes it from every sensor it was registered for.
        sensorManager?.unregisterListener(sensorEventListener)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun registerRotationSensor(activity: Activity) {
    // watches the system auto-rotate setting
    val rotationObserver: ContentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            activity.recreate()
        }

    }
    // Setting notifyForDescendants to true also reports changes under the setting's URI.
    activity.contentResolver.registerContentObserver(
        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
        true, rotationObserver
    )
}
