/*
 * Runs one bike control request from start to end: it turns the optional request body into JSON,
 * asks BikeOnlineAuthFactory to authenticate, then builds a DeviceCommand from the requested write
 * and read actions and hands it to the device control app. Progress events from the BLE library
 * are mapped to BikeControlCallResult progress types and reported through the same Callback, so
 * one call can produce many callbacks. Failures at each stage, from authentication to exceptions
 * inside progress handling, end in returnErrorCallback with an ERROR result. A null or empty
 * bikeId switches the flow to a multi-device search, which sends a single empty action and reports
 * the scan result list.
 */
package com.Renrivo.android.slitte.web.call.Bike

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.google.gson.Gson
import com.tobit.labs.deviceControlLibrary.Device
import com.tobit.labs.deviceControlLibrary.DeviceBle.DeviceCommandCallback
import com.tobit.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.tobit.labs.deviceControlLibrary.DeviceProgress
import com.tobit.labs.deviceControlLibrary.ModuleType
import com.tobit.labs.vanmoof.VanMoofResponse.VanMoofData
import com.tobit.utilities.logger.Log
import org.json.JSONObject

/**
 * Per-request state lives in the closures of each bikeControl call; the instance itself only holds
 * the shared auth factory and Gson.
 */
class BikeControlFactory(val bleDevicesFactory: ChaynsBleDevicesFactory) {
    internal val TAG = BikeControlFactory::class.java.simpleName

    private val onlineAuthFactory = BikeOnlineAuthFactory()
    private val gson = Gson()

    /**
     * Each nullable write parameter adds a write action only when non-null, and each true get flag
     * adds read actions. multiSearchBikeType replaces the auth response's bike type only when
     * bikeId is null or empty.
     */
    fun bikeControl(callback: Callback<BikeControlCall.BikeControlCallResult>?,
                    authType: Int,
                    multiSearchBikeType: Int?,
                    bikeId: String?,
                    unlock: Boolean?,
                    lightMode: Int?,
                    powerMode: Int?,
                    alarmEnabled: Boolean?,
                    getUnlocked: Boolean,
                    getLightMode: Boolean,
                    getPowerMode: Boolean,
                    getMainBatteryInfo: Boolean,
                    getSubBatteryInfo: Boolean,
                    getDistance: Boolean,
                    getFirmwareInfo: Boolean,
                    getAlarmInfo: Boolean,
                    disconnect: Boolean,
                    qa: Boolean,
                    requestBody: Any?) {

        // Without a callback there is nobody to report to, so nothing is started at all.
        callback ?: return

        try {
            // isMultiSearch is fixed here and captured by both nested callbacks, so auth, action
            // building and result shaping all use the same mode.
            val isMultiSearch = isMultiDeviceSearch(bikeId)

            // convert request body to JSONObject
            var requestBodyJson: JSONObject? = null
            if (requestBody != null) {
                try {
                    // The body is serialized with Gson, then reparsed by JSONObject. A body that
                    // does not serialize to a JSON object, such as a plain string, throws and is
                    // only logged, and auth then goes ahead with a null body instead of failing
                    // the call.
                    requestBodyJson = JSONObject(gson.toJson(requestBody))
                }
                catch (ex: Exception) {
                    Log.w(TAG, "bikeControl, failed to parse requestBody to json")
                }
            }

            // execute authentication
            onlineAuthFactory.executeAuth(isMultiSearch, authType, bikeId, requestBodyJson, qa, object : BikeControlAuthResponse.Callback {
                // Auth failures are forwarded unchanged as an ERROR result with no bike info.
                override fun onError(e: BikeControlCall.BikeControlCallResult.BikeException) {
                    returnErrorCallback(callback, e)
                }

                override fun onResponseReceived(authResponse: BikeControlAuthResponse?) {
                    try {
                        // find correct bikeType and module
                        val bikeType = if (isMultiSearch) multiSearchBikeType else authResponse?.bikeType
                        // Example: a multi-search with multiSearchBikeType 1 selects
                        // ModuleType.VanMoof; any other value, or null, leaves moduleType null and
                        // the call ends with INVALID_PARAMETER.
                        val moduleType: ModuleType? = if (bikeType == 1) ModuleType.VanMoof else null

                        if (moduleType == null || !isSupportedBikeModule(moduleType)) {
                            returnErrorCallback(callback, BikeControlCall.BikeControlCallResult.BikeException(ProgressErrorType.INVALID_PARAMETER.numVal, "invalid device type."))
                            return
                        }

                        // execute ble control call
                        val deviceControlApp = bleDevicesFactory.deviceControlAppInstance ?: run {
                            // A missing device control app instance ends the call here, before any
                            // booking or actions are built.
                            returnErrorCallback(callback, BikeControlCall.BikeControlCallResult.BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "device control not available."))
                            return
                        }
                        val module = deviceControlApp.getModule(moduleType)

                        module.settings.validateBookingUrl = ""

                        // get booking
                        val booking = getBikeModuleBooking(bikeId, null)

                        // get actions
                        val actions = getDeviceActions(moduleType, isMultiSearch, authResponse, unlock, lightMode, powerMode, alarmEnabled, getUnlocked, getLightMode, getPowerMode, getMainBatteryInfo, getSubBatteryInfo, getDistance, getFirmwareInfo, getAlarmInfo, disconnect)

                        // Only reachable in single-bike mode with no auth response, no write
                        // values, all get flags false and disconnect false, since a multi-search
                        // always yields one action.
                        if (actions.isEmpty()) {
                            returnErrorCallback(callback, BikeControlCall.BikeControlCallResult.BikeException(ProgressErrorType.INVALID_PARAMETER.numVal, "no valid action."))
                            return
                        }

                        // get default command settings
                        val commandSettings =
                                deviceControlApp.getModule(moduleType).defaultCommandSettings

                        // create command
                        val command = DeviceCommand(moduleType, booking, commandSettings, actions)

                        // A one-slot array serves as a mutable holder captured by the anonymous
                        // callback. It carries bike info read before the disconnect action across
                        // progress events, so the final result can report the data seen before
                        // disconnecting.
                        val inCallBackSafeKeepDeviceInfo = arrayOfNulls<BikeControlCall.BikeControlCallResult.BikeInfo>(1)

                        deviceControlApp.executeCommand(command, object : DeviceCommandCallback {
                            override fun onProgressChanged(progress: DeviceProgress?) {
                                // A null progress produces no callback; a null progressType also
                                // returns, through the elvis in the when subject below.
                                progress ?: return

                                try {
                                    Log.d(TAG, "executeCommand (module: " + moduleType.toString() + "), progressType: " + progress.progressType)

                                    // parse progress type
                                    val progressType: BikeControlCall.BikeControlCallResult.ProgressType
                                    // Library progress types are collapsed into the call's coarser
                                    // set; for example, ON_CONNECTED and ON_CONNECTION_READY both
                                    // become CONNECTED. ON_ACTION_FINISHED and any type not listed
                                    // produce no callback.
                                    progressType = when (progress.progressType ?: return) {
                                        ProgressType.ON_SCAN_STARTED -> BikeControlCall.BikeControlCallResult.ProgressType.SEARCHING
                                        ProgressType.ON_CONNECTING -> BikeControlCall.BikeControlCallResult.ProgressType.CONNECTING
                                        ProgressType.ON_CONNECTED, ProgressType.ON_CONNECTION_READY -> BikeControlCall.BikeControlCallResult.ProgressType.CONNECTED
                                        ProgressType.ON_DEVICE_FOUND, ProgressType.ON_DEVICE_UPDATED -> BikeControlCall.BikeControlCallResult.ProgressType.FOUND
                                        ProgressType.ON_COMMAND_FINISHED -> BikeControlCall.BikeControlCallResult.ProgressType.COMMAND_EXECUTED
                                        ProgressType.ON_COMMAND_ERROR -> BikeControlCall.BikeControlCallResult.ProgressType.ERROR
                                        // Each finished action other than type 2, which is the
                                        // disconnect action added by getDeviceActions, overwrites
                                        // the snapshot. The slot therefore holds the device data
                                        // after the last action before disconnecting. This only
                                        // happens for single-bike calls with disconnect set.
                                        ProgressType.ON_ACTION_FINISHED -> {
                                            // Vor der Disconnectaktion empfangene Infos beibehalten
                                            if (disconnect && !isMultiSearch && progress.currentAction != null &&
                                                progress.currentAction.type != 2) {
                                                val device = progress.device
                                                if (device != null) {
                                                    inCallBackSafeKeepDeviceInfo[0] = parseDeviceData(progress.moduleType, device)
                                                }
                                            }

                                            return
                                        }
                                        else -> {
                                            return
                                        }
                                    }

                                    // In multi-search the whole scan result becomes the list;
                                    // otherwise the single progress device is wrapped, so the list
                                    // may hold one null, which the loop below skips.
                                    val deviceList: MutableList<Device?> = if (isMultiSearch) { progress.scanResult } else { ArrayList(listOf(progress.device)) }

                                    val bikeInfoList: MutableList<BikeControlCall.BikeControlCallResult.BikeInfo> = ArrayList()

                                    // Vor der Disconnectaktion empfangene Infos übernehmen
                                    val keepDeviceInfo = progress.progressType == ProgressType.ON_COMMAND_FINISHED && disconnect &&
                                            !isMultiSearch && deviceList.size == 1 && inCallBackSafeKeepDeviceInfo[0] != null

                                    // When keepDeviceInfo holds, the saved snapshot replaces fresh
                                    // parsing for the only device. For example, a call with unlock
                                    // and disconnect reports, on COMMAND_FINISHED, the data
                                    // snapshotted after action 100 rather than the data after
                                    // action 2. Devices whose data parse to null are dropped by
                                    // continue.
                                    for (device in deviceList) {
                                        if (device != null) {
                                            val bikeInfo = (if (keepDeviceInfo) inCallBackSafeKeepDeviceInfo[0]
                                                            else parseDeviceData(progress.moduleType, device)) ?: continue

                                            bikeInfoList.add(bikeInfo)
                                        }
                                    }

                                    // connected is true only for CONNECTED or CONNECTION_READY; a
                                    // null or any other state gives false, so this value is never
                                    // null despite its nullable type.
                                    val connected: Boolean? = when {
                                        progress.device.connectionState == null -> false
                                        progress.device.connectionState == DeviceConnectionState.CONNECTED -> true
                                        progress.device.connectionState == DeviceConnectionState.CONNECTION_READY -> true
                                        else -> false
                                    }

                                    var exception: BikeControlCall.BikeControlCallResult.BikeException? = null
                                    // Error details are attached only to ERROR events that carry a
                                    // deviceException; the message falls back to the exception
                                    // type name when it is null.
                                    if (progressType == BikeControlCall.BikeControlCallResult.ProgressType.ERROR && progress.deviceException != null) {
                                        exception = BikeControlCall.BikeControlCallResult.BikeException(progress.deviceException!!.exceptionType.numVal,
                                                progress.deviceException!!.message ?: progress.deviceException!!.exceptionType.toString())
                                    }

                                    // Every mapped event, including intermediate SEARCHING and
                                    // CONNECTING states, produces its own callback, so callers
                                    // receive a stream of results.
                                    callback.callback(BikeControlCall.BikeControlCallResult(bikeInfoList, connected, progressType, exception))
                                } catch (ex: Exception) {
                                    // An exception while shaping one event is reported as an ERROR
                                    // result instead of escaping into the library callback.
                                    returnErrorCallback(callback, BikeControlCall.BikeControlCallResult.BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: " + ex.message))
                                }
                            }
                        })

                    } catch (ex: Exception) {
                        // Catches failures during module, booking, action or command setup inside
                        // the auth callback, which may run after the outer try has already exited.
                        returnErrorCallback(callback, BikeControlCall.BikeControlCallResult.BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: " + ex.message))
                    }
                }
            })

        } catch (ex: Exception) {
            // Covers exceptions thrown while preparing the body or starting authentication.
            returnErrorCallback(callback, BikeControlCall.BikeControlCallResult.BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall: " + ex.message))
        }
    }

    /**
     * Builds the booking from the fixed literal values shown, the given bike id and name, and the
     * current login web token, which is null when LoginManager has no instance.
     */
    internal fun getBikeModuleBooking(bikeId: String?, bikeName: String?): DeviceBooking {
        return DeviceBooking(
                "1",
                bikeId,
                bikeName,
                LoginManager.getInstance()?.webToken,
                1L,
                2L)

    }

    /**
     * The list keeps a fixed order: the auth action 300 first when an auth response exists, then
     * writes 100, 101, 102 and 104, then reads, then the disconnect action 2 last. Example:
     * unlock=true, getLightMode=true and disconnect=true with an auth response yields 300, 100
     * with value 0, a 101 read, and 2.
     */
    internal fun getDeviceActions(
            deviceType: ModuleType?,
            isMultiSearch: Boolean,
            authResponse: BikeControlAuthResponse?,
            unlock: Boolean?,
            lightMode: Int?,
            powerMode: Int?,
            alarmEnabled: Boolean?,
            getUnlocked: Boolean,
            getLightMode: Boolean,
            getPowerMode: Boolean,
            getMainBatteryInfo: Boolean,
            getSubBatteryInfo: Boolean,
            getDistance: Boolean,
            getFirmwareInfo: Boolean,
            getAlarmInfo: Boolean,
            disconnect: Boolean
    ): Array<DeviceAction> {
        // Multi-search ignores every flag, disconnect included, and returns a single type 0
        // action; the cast picks the String overload of the constructor for the null argument.
        if (isMultiSearch) {
            // Empty DeviceAction for a multi-device search
            return arrayOf(DeviceAction(0, null as String?))
        }
        else {
            val actions: MutableList<DeviceAction> = ArrayList()

            // Only VanMoof gets write and read actions; for any other type only the disconnect
            // action can be added.
            if (deviceType == ModuleType.VanMoof) {
                if (authResponse != null) {
                    actions.add(DeviceAction(300, authResponse.bikeUserKeyId, authResponse.bikeKey))
                }

                if (unlock != null) {
                    // The value is inverted: unlock true sends 0 and unlock false sends 1.
                    actions.add(DeviceAction(100, if (!unlock) 1 else 0))
                }

                if (lightMode != null) {
                    actions.add(DeviceAction(101, lightMode))
                }

                if (powerMode != null) {
                    actions.add(DeviceAction(102, powerMode))
                }

                if (alarmEnabled != null) {
                    // alarmEnabled maps directly, true to 1 and false to 0, unlike unlock.
                    actions.add(DeviceAction(104, if (alarmEnabled) 1 else 0))
                }

                // read actions
                if (getUnlocked) {
                    actions.add(getReadAction(100))
                }

                if (getLightMode) {
                    actions.add(getReadAction(101))
                }

                if (getPowerMode) {
                    actions.add(getReadAction(102))
                }

                if (getMainBatteryInfo) {
                    // Main and sub battery reads each add two action codes: 200 with 204, and 201
                    // with 205.
                    actions.add(getReadAction(200))
                    actions.add(getReadAction(204))
                }

                if (getSubBatteryInfo) {
                    actions.add(getReadAction(201))
                    actions.add(getReadAction(205))
                }

                if (getDistance) {
                    actions.add(getReadAction(202))
                }

                if (getFirmwareInfo) {
                    actions.add(getReadAction(203))
                }

                if (getAlarmInfo) {
                   // The alarm read adds 103 and 104; 104 is also the alarm write code used above.
                   actions.add(getReadAction(103))
                   actions.add(getReadAction(104))
                }
            }

            if (disconnect) {
                // Added after all writes and reads; the progress handler checks for type 2 to stop
                // taking snapshots.
                actions.add(DeviceAction(2, 1))
            }

            return actions.toTypedArray()
        }
    }

    /**
     * Read actions reuse the write codes with -1 as the value, so getReadAction(101) differs from
     * a light mode write only by that value.
     */
    private fun getReadAction(actionType: Int): DeviceAction {
        return DeviceAction(actionType, -1)
    }

    /**
     * Returns null for a null device or for any module other than VanMoof, and callers skip such
     * results. For VanMoof the device data is cast with as, so data of another class throws
     * ClassCastException, which the progress handler's try catches.
     */
    internal fun parseDeviceData(moduleType: ModuleType?, device: Device?): BikeControlCall.BikeControlCallResult.BikeInfo? {
        device ?: return null

        val bikeInfo = BikeControlCall.BikeControlCallResult.BikeInfo()
        bikeInfo.bikeName = device.name
        // bikeId is filled from device.mac, not from the bikeId the caller requested.
        bikeInfo.bikeId = device.mac

        if (moduleType == ModuleType.VanMoof) {
            val data: VanMoofData = device.data as VanMoofData

            bikeInfo.bleAuthOk = data.bleAuthOk
            bikeInfo.unlocked = data.unlocked
            // Numeric fields are converted with ?.toInt(), keeping null whenever the source field
            // is null.
            bikeInfo.lightMode = data.lightMode?.toInt()
            bikeInfo.powerMode = data.powerLevel?.toInt()
            bikeInfo.batVal = data.motorBatVal?.toInt()
            bikeInfo.subBatVal = data.moduleBatVal?.toInt()
            bikeInfo.distance = data.distance
            bikeInfo.batState = data.motorBatState?.toInt()
            bikeInfo.subBatState = data.moduleBatState?.toInt()
            bikeInfo.alarmState = data.alarmState?.toInt()
            bikeInfo.alarmMode = data.alarmMode?.toInt()

            // Only the bike firmware version is copied, and firmware stays unset when that version
            // is null.
            if (data.bikeFirmwareVersion != null) {
                val firmware = BikeControlCall.BikeControlCallResult.BikeInfo.Firmware()
                firmware.bike = data.bikeFirmwareVersion

                bikeInfo.firmware = firmware
            }
        }
        else {
            return null
        }

        return bikeInfo
    }

    /**
     * Both null and empty bikeId mean multi-search.
     */
    private fun isMultiDeviceSearch(bikeId: String?) = bikeId.isNullOrEmpty()
    internal fun isSupportedBikeModule(moduleType: ModuleType?) = moduleType == ModuleType.VanMoof

    /**
     * Every error reaches the caller as an ERROR result with an empty bike list; bleConnected
     * stays null because no caller here passes a connection state.
     */
    private fun returnErrorCallback(callback: Callback<BikeControlCall.BikeControlCallResult>?, exception: BikeControlCall.BikeControlCallResult.BikeException?, bleConnected: Boolean? = null) {
        callback?.callback(BikeControlCall.BikeControlCallResult(ArrayList(), bleConnected, BikeControlCall.BikeControlCallResult.ProgressType.ERROR, exception))
    }

}
