/*
 * Requests Android runtime permissions by named group and reports the outcome to callbacks, plus
 * reports access states for a few fixed features. A request stores its callback in one of two
 * SparseArrays keyed by the group's ordinal. It then either answers at once, when the group
 * already counts as granted, or calls ActivityCompat.requestPermissions with a request code unique
 * to that group. The activity must forward its results to onRequestPermissionsResult, which maps
 * the request code back to the group, answers the stored callback and usually removes it. The
 * check methods must therefore run before the result arrives, or the result finds no callback.
 */
package com.Renrivo.android.slitte.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.util.SparseArray
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.PermissionManager.PERMISSIONS.*
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

import kotlin.jvm.JvmStatic

object PermissionManager {

    /**
     * Each group has its own request code. onRequestPermissionsResult inverts this mapping, so
     * every code must stay unique and must match both the request switches and the result switch.
     */
    private const val PERMISSION_REQUEST_CALENDAR = 0xFE
    private const val PERMISSION_REQUEST_CAMERA = 0xFD
    private const val PERMISSION_REQUEST_CONTACTS = 0xFC
    private const val PERMISSION_REQUEST_LOCATION = 0xFB
    private const val PERMISSION_REQUEST_MICROPHONE = 0xFA
    private const val PERMISSION_REQUEST_PHONE = 0xF9
    private const val PERMISSION_REQUEST_SENSORS = 0xF8
    private const val PERMISSION_REQUEST_SMS = 0xF7
    private const val PERMISSION_REQUEST_STORAGE = 0xF6
    private const val PERMISSION_REQUEST_PHOTO = 0xF5


    private const val PERMISSION_REQUEST_ZIMO_BLE = 0x328E

    /**
     * Only one callback can wait per group. Registering a second one for the same group replaces
     * the first without calling it.
     */
    private val callbacks = SparseArray<IValueCallback<Boolean>?>()
    private val customCallbacks = SparseArray<IValueCallback<PermissionStatus>?>()
    @JvmStatic
    var isGeoNeverShowAgain: Boolean = false

    /**
     * Ordinals act as SparseArray keys and as indices in checkPermissionRequest, so reordering
     * constants changes which group an external numeric value selects. MICROPHONE and PHOTO
     * overlap with CAMERA, and ZIMO_BLE lists LOCATION's permissions in reverse order.
     */
    enum class PERMISSIONS constructor(vararg value: String) {
        //Standard Permissions
        CALENDAR(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR),
        CAMERA(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO),
        CONTACTS(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS),
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION),
        PHONE(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.USE_SIP,
                Manifest.permission.PROCESS_OUTGOING_CALLS),
        SENSORS(Manifest.permission.BODY_SENSORS),
        SMS(Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_WAP_PUSH,
                Manifest.permission.RECEIVE_MMS),
        STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),


        //Special features
        MICROPHONE(Manifest.permission.RECORD_AUDIO),
        PHOTO(Manifest.permission.CAMERA),
        ZIMO_BLE(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);

        var value: Array<String> = arrayOf(*value)

        /**
         * Returns true as soon as any one permission in the group is granted, not all of them. For
         * example, LOCATION with coarse granted and fine denied gives true. Below API 23 the first
         * iteration returns true. This throws if the app context is null.
         */
        fun hasPermission(): Boolean {
            for (p in value) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return true
                } else if (ContextCompat.checkSelfPermission(SlitteApp.getAppContext()!!, p) == PackageManager.PERMISSION_GRANTED) {
                    return true
                }
            }
            return false
        }
    }


    @JvmStatic
    fun checkPermissionRequest(activity: Activity?, permission: RequestPermissionCall.PERMISSIONS, callback: IValueCallback<Boolean>?) {
        // The external value is used directly as an index into values(), so its numbering must
        // follow this enum's ordinals. A value outside 0..10 throws
        // ArrayIndexOutOfBoundsException.
        checkPermission(activity, PERMISSIONS.values()[permission.value], callback)
    }

    @JvmStatic
    fun checkPermission(activity: Activity?, permission: PERMISSIONS, callback: IValueCallback<Boolean>?) {
        // With a null activity or callback nothing is stored or requested, and no callback ever
        // fires.
        if (activity != null && callback != null) {
            // Stored before the request so the result handler can find it; also stored in the
            // granted branch, which then removes it right away.
            callbacks.put(permission.ordinal, callback)
            if (!permission.hasPermission()) {
                val requestCode = when (permission) {
                    CALENDAR -> PERMISSION_REQUEST_CALENDAR
                    CAMERA -> PERMISSION_REQUEST_CAMERA
                    CONTACTS -> PERMISSION_REQUEST_CONTACTS
                    LOCATION -> PERMISSION_REQUEST_LOCATION
                    MICROPHONE -> PERMISSION_REQUEST_MICROPHONE
                    PHONE -> PERMISSION_REQUEST_PHONE
                    SENSORS -> PERMISSION_REQUEST_SENSORS
                    SMS -> PERMISSION_REQUEST_SMS
                    STORAGE -> PERMISSION_REQUEST_STORAGE
                    PHOTO -> PERMISSION_REQUEST_PHOTO
                    ZIMO_BLE -> PERMISSION_REQUEST_ZIMO_BLE
                }
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // With nothing focused, a fresh unattached View supplies a null window token.
                imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, normally the main thread. The request is issued 300 ms later,
                // after the keyboard is hidden.
                Handler().postDelayed({
                    ActivityCompat.requestPermissions(activity, permission.value, requestCode)
                }, 300)

            } else {
                // Already granted: the callback answers synchronously with true and is cleared,
                // and no dialog is shown.
                callbacks.get(permission.ordinal)!!.callback(true)
                callbacks.remove(permission.ordinal)
            }
        }
    }


    @JvmStatic
    fun isPermissionAlreadyGranted(activity: Activity?, type: Int?, callback: IValueCallback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse>?) {
        // Type 0 is location and needs both fine and coarse granted, which is stricter than
        // hasPermission. Type 1 is Bluetooth. Any other type reports false for both flags. A null
        // argument means no callback is sent.
        if (callback != null && type != null && activity != null) {
            val isPermissionGranted: Boolean
            var hasDeviceFeatureEnabled = false
            when (type) {
                // location
                0 -> {
                    isPermissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    hasDeviceFeatureEnabled = StaticMethods.isLocationEnabled(SlitteApp.getAppContext()!!)
                }
                // bluetooth
                1 -> {
                    isPermissionGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    hasDeviceFeatureEnabled = BluetoothManager.getInstance().isBluetoothEnabled
                }
                else -> {
                    isPermissionGranted = false
                }
            }
            callback.callback(IsPermissionGrantedCall.IsPermissionGrantedCallResponse(isPermissionGranted, hasDeviceFeatureEnabled))
        }
    }


    @JvmStatic
    @JvmOverloads
    fun checkCustomPermission(activity: Activity?, permission: PERMISSIONS?, callback: IValueCallback<PermissionStatus>?, message: String? = null) {
        // This works like checkPermission but reports a PermissionStatus and calls
        // requestPermissions immediately, without hiding the keyboard or adding a delay.
        if (activity != null && permission != null && callback != null) {
            customCallbacks.put(permission.ordinal, callback)
            if (!permission.hasPermission()) {
                val requestCode = when (permission) {
                    CALENDAR -> PERMISSION_REQUEST_CALENDAR
                    CAMERA -> PERMISSION_REQUEST_CAMERA
                    CONTACTS -> PERMISSION_REQUEST_CONTACTS
                    LOCATION -> PERMISSION_REQUEST_LOCATION
                    MICROPHONE -> PERMISSION_REQUEST_MICROPHONE
                    PHONE -> PERMISSION_REQUEST_PHONE
                    SENSORS -> PERMISSION_REQUEST_SENSORS
                    SMS -> PERMISSION_REQUEST_SMS
                    STORAGE -> PERMISSION_REQUEST_STORAGE
                    PHOTO -> PERMISSION_REQUEST_PHOTO
                    ZIMO_BLE -> PERMISSION_REQUEST_ZIMO_BLE
                }
                ActivityCompat.requestPermissions(activity, permission.value, requestCode)
            } else {
                customCallbacks.get(permission.ordinal)!!.callback(PermissionStatus.GRANTED)
                customCallbacks.remove(permission.ordinal)
            }
        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Unknown request codes map to null and are ignored, so results for requests made
        // elsewhere pass through untouched.
        val permission = when (requestCode) {
            PERMISSION_REQUEST_CALENDAR -> PERMISSIONS.CALENDAR
            PERMISSION_REQUEST_CAMERA -> PERMISSIONS.CAMERA
            PERMISSION_REQUEST_CONTACTS -> PERMISSIONS.CONTACTS
            PERMISSION_REQUEST_LOCATION -> PERMISSIONS.LOCATION
            PERMISSION_REQUEST_MICROPHONE -> PERMISSIONS.MICROPHONE
            PERMISSION_REQUEST_PHONE -> PERMISSIONS.PHONE
            PERMISSION_REQUEST_SENSORS -> PERMISSIONS.SENSORS
            PERMISSION_REQUEST_SMS -> PERMISSIONS.SMS
            PERMISSION_REQUEST_STORAGE -> PERMISSIONS.STORAGE
            PERMISSION_REQUEST_PHOTO -> PERMISSIONS.PHOTO
            PERMISSION_REQUEST_ZIMO_BLE -> PERMISSIONS.ZIMO_BLE
            else -> null
        }
        permission?.let {
            // Boolean callbacks take precedence. If both maps hold a callback for the same group,
            // only the boolean one is answered here, and the custom one keeps waiting.
            if (callbacks[permission.ordinal] != null) {
                if (grantResults.isNotEmpty()) {
                    // Any single granted result counts as success. For example, CONTACTS with only
                    // READ_CONTACTS granted yields true. An empty grantResults array, which
                    // happens when the request was interrupted, falls through to false.
                    for (grantResult in grantResults) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            callbacks.get(permission.ordinal)!!.callback(true)
                            callbacks.remove(permission.ordinal)
                            return
                        }
                    }
                }
                callbacks.get(permission.ordinal)!!.callback(false)
                callbacks.remove(permission.ordinal)
            } else if (customCallbacks[permission.ordinal] != null) {
                // Only the first result is checked. It belongs to the first permission in the
                // group's value array: fine location for LOCATION, coarse location for ZIMO_BLE.
                if (grantResults.isNotEmpty()) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        customCallbacks.get(permission.ordinal)!!.callback(PermissionStatus.GRANTED)
                        customCallbacks.remove(permission.ordinal)
                    } else {
                        customCallbacks.get(permission.ordinal)!!.callback(PermissionStatus.DECLINED)
                        customCallbacks.remove(permission.ordinal)
                    }
                } else {
                    // An empty result reports ASKED and leaves the callback registered, so a later
                    // result for the same code can still answer it.
                    customCallbacks.get(permission.ordinal)!!.callback(PermissionStatus.ASKED)
                }
            }
        }
    }

    /**
     * Registers a callback without issuing a request. It fires only when
     * onRequestPermissionsResult later receives that group's code. A null callback counts as
     * absent in the result handler.
     */
    @JvmStatic
    fun putCallback(permission: PERMISSIONS, callback: IValueCallback<Boolean>?) {
        callbacks.put(permission.ordinal, callback)
    }

    @JvmStatic
    fun putCustomCallback(permission: PERMISSIONS, callback: IValueCallback<PermissionStatus>?) {
        customCallbacks.put(permission.ordinal, callback)
    }

    /**
     * Clears only the boolean map; a pending custom callback stays.
     */
    fun removeCallback(permission: PERMISSIONS) {
        callbacks.remove(permission.ordinal)
    }

    @JvmStatic
    fun getPermissionStates(activity: Activity, fields: Collection<String>): HashMap<String, Int> {

        val availableFields: ArrayList<String> = arrayListOf(
                "ble",
                "location"
        )

        val processedFields: Collection<String> = if (fields.isEmpty()) availableFields else fields
        val stateMap = HashMap<String, Int>()

        processedFields.forEach {
            if (availableFields.contains(it)) {
                stateMap[it] = getPermissionState(activity, it).value
            }
        }
        return stateMap
    }

    private fun getPermissionState(activity: Activity, field: String): GetAccessStateCall.PermissionStatus {
        // Runtime permissions arrive with API 23, so older versions always report GRANTED. This
        // also guards activity.checkSelfPermission below, which needs API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return GetAccessStateCall.PermissionStatus.GRANTED
        }

        // Both fields include BLUETOOTH. "location" adds fine location on top of the "ble" set.
        val permissions: ArrayList<String>? = when (field.lowercase()) {
            "ble" -> arrayListOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
            "location" -> arrayListOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
            else -> null
        }

        // Reached only through direct calls with an unknown name, because getPermissionStates
        // filters names first.
        if (permissions == null) {
            throw IllegalArgumentException("Can't process field '$field'")
        }

        if (permissions.isEmpty()) {
            return GetAccessStateCall.PermissionStatus.GRANTED
        }

        // The first denied permission decides the result. If the rationale flag is true,
        // NOT_GRANTED is returned; if false, SHOULD_NOT_REQUEST is returned. Android also reports
        // false for a permission that was never requested, so that case reads as
        // SHOULD_NOT_REQUEST too.
        permissions.forEach {
            if (activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED) {
                return if (ActivityCompat.shouldShowRequestPermissionRationale(activity, it)) {
                    GetAccessStateCall.PermissionStatus.NOT_GRANTED
                } else {
                    GetAccessStateCall.PermissionStatus.SHOULD_NOT_REQUEST
                }
            }
        }
        return GetAccessStateCall.PermissionStatus.GRANTED
    }

    /**
     * ASKED is sent only when a custom request returns an empty grantResults array; GRANTED and
     * DECLINED also clear the stored callback.
     */
    enum class PermissionStatus {
        ASKED,
        GRANTED,
        DECLINED
    }
}
