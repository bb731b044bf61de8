/*
 * Keeps a beacon-detection service running or stopped according to a saved DetectBeaconsCall
 * search, the login state, Bluetooth, Play services and the nearby permission.
 * startOrStopServiceBasedOnSharedPreferences is the entry point. It reads the wrapper written by
 * saveBeaconSearch and judges it with mustStartService, then either stops the service or goes
 * through start to innerStartService. The first time, start may instead do a Nearby subscription
 * just to get the permission. A Bluetooth state receiver, registered at most once per handler,
 * stops the service when Bluetooth goes off and re-runs the entry point when it comes on.
 */
package com.Renrivo.android.slitte.service

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.IWeechBookingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.tobit.utilities.logger.Log

/**
 * Instances come only from getInstance in the companion object, so the receiver flag and locks
 * below are shared app-wide.
 */
class DetectBeaconServiceHandler private constructor() {
    /**
     * Guarded by syncBtReceiverRegistered and only ever set to true, so btStateReceiver is
     * registered at most once per handler instance.
     */
    private var btReceiverRegistered = false
    private val syncBtReceiverRegistered = Any()
    /**
     * Serializes creating the messages client and subscribing in start; the success and failure
     * callbacks run later, outside this lock.
     */
    private val syncNearbyPermissionSubscribed = Any()

    /**
     * gson and the preference name and key are assigned in the init block at the end of the class.
     */
    private val gson: Gson
    private val shPrefName: String
    private val shPrefKey: String

    /**
     * Outside the chayns app nothing happens, and a logged-out user gets the service stopped. With
     * allowRestart true, an already running service is passed on to start, which refreshes its
     * notification and sends the start intent again.
     */
    fun startOrStopServiceBasedOnSharedPreferences(activity: Activity?, allowRestart: Boolean) {
        if (!SlitteApp.isChaynsApp()) {
            return
        }
        if (!LoginManager.getInstance()!!.isLoggedIn) {
            destroy()
            return
        }

        // Registered before the search check, so a Bluetooth change later re-evaluates even if no
        // service is needed now.
        registerBluetoothStateReceiver(SlitteApp.getAppContext()!!)

        if (!mustStartService(loadSavedBeaconSearch())) {
            stop(SlitteApp.getAppContext()!!)
            return
        }

        if (!allowRestart && serviceIsRunning(SlitteApp.getAppContext()!!)) {
            Log.v(TAG, "service already started")
            return
        }

        val bluetoothManager = BluetoothManager.getInstance()
        // These two checks repeat those in start, so the permission dialog is never shown when
        // start would refuse anyway.
        if (!bluetoothManager.isBluetoothEnabled()) {
            Log.i(TAG, "not starting, bt is off")
            return
        }
        if (!SlitteApp.isGooglePlayServicesAvailable()) {
            Log.w(TAG, "not starting, play services not available")
            return
        }

        // Without the permission and without an activity to ask from, the call returns and leaves
        // the service state unchanged.
        if (NearbyForegroundScanManager.getNecessaryPermissions().hasPermission()) {
            start(SlitteApp.getAppContext()!!, activity)
        } else if (activity != null) {
            PermissionManager.checkPermission(activity, NearbyForegroundScanManager.getNecessaryPermissions(), object : IValueCallback<Boolean> {
                override fun callback(value: Boolean) {
                    try {
                        // Read again at callback time, so a search that was cancelled or timed out
                        // while the dialog was open leads to stop instead of start.
                        val beaconSearchWrapper = loadSavedBeaconSearch()
                        if (value && mustStartService(beaconSearchWrapper)) {
                            start(SlitteApp.getAppContext()!!, activity)
                        } else {
                            stop(SlitteApp.getAppContext()!!)
                        }
                    } catch (t: Exception) {
                        Log.w(TAG, t, "exception in start service")
                    }
                }
            })
        }
    }

    /**
     * Overwrites any earlier search; the current time stored in the wrapper marks the start of the
     * timeout window checked by mustStartService.
     */
    fun saveBeaconSearch(beaconSearch: DetectBeaconsCall) {
        val sh = SlitteApp.getAppContext()!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE)
        val editor = sh.edit()

        val wrapper: DetectBeaconsCallWrapper = DetectBeaconsCallWrapper(beaconSearch, System.currentTimeMillis())
        val json = gson.toJson(wrapper)
        editor.putString(shPrefKey, json)
        // commit writes synchronously and reports failure, which is turned into a plain Exception
        // for the caller to handle.
        if (!editor.commit()) {
            throw Exception("save beacon search failed")
        }
    }

    fun loadSavedBeaconSearch(): DetectBeaconsCallWrapper? {
        val sh = SlitteApp.getAppContext()!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE)
        val json = sh.getString(shPrefKey, null)
        // A missing or empty value means no saved search; malformed JSON makes Gson throw to the
        // caller.
        if (json == null || json.length == 0) return null
        return gson.fromJson(json, DetectBeaconsCallWrapper::class.java)
    }

    /**
     * False for a missing wrapper, a missing call or a cancel request. Otherwise the timeout in
     * seconds becomes milliseconds, e.g. 600 gives 600000, and StaticMethods.isTimeout decides
     * whether that span has passed since saveTimestamp.
     */
    private fun mustStartService(beaconSearchWrapper: DetectBeaconsCallWrapper?): Boolean {
        val beaconSearch = beaconSearchWrapper?.getDetectBeaconCall()
        if (beaconSearch == null || beaconSearch.isCancel()) return false
        val timeoutMillis = beaconSearch.getTimeout() * 1000L
        // The wrapper cannot be null here, because beaconSearch was taken from it and found
        // non-null.
        return !StaticMethods.isTimeout(beaconSearchWrapper!!.saveTimestamp, timeoutMillis)
    }

    /**
     * With no activity, it starts only if the permission was granted before. With an activity and
     * an earlier grant, it starts directly. Otherwise it subscribes to Nearby messages through the
     * activity so the user is asked for the permission.
     */
    private fun start(context: Context, activity: Activity?) {
        val bluetoothManager = BluetoothManager.getInstance()
        if (!bluetoothManager.isBluetoothEnabled()) {
            Log.i(TAG, "not starting, bt is off")
            return
        }
        if (!SlitteApp.isGooglePlayServicesAvailable()) {
            Log.w(TAG, "not starting, play services not available")
            return
        }

        val wasNearbyPermissionGrantedOnce = IWeechBookingManager.getInstance(SlitteApp.getAppContext()!!).wasNearbyPermissionGrantedOnce()
        if (activity == null) {
            if (!wasNearbyPermissionGrantedOnce) {
                Log.w(TAG, "nearby permission were not granted yet")
                return
            }

            innerStartService(context)
        } else if (wasNearbyPermissionGrantedOnce) {
            innerStartService(context)
        } else {
            synchronized(syncNearbyPermissionSubscribed) {
                val messagesClient = Nearby.getMessagesClient(activity, NearbyForegroundScanManager.getBleOptions())
                messagesClient.subscribe(defaultMessageListener, NearbyForegroundScanManager.getBleSubscribeOptions())
                    .addOnSuccessListener(object : OnSuccessListener<Void?> {
                        override fun onSuccess(aVoid: Void?) {
                            try {
                                IWeechBookingManager.getInstance(SlitteApp.getAppContext()!!).saveNearbyPermissionGrantedOnceSecure(true)

                                // the subscription only served to obtain the permission, start the service afterwards
                                messagesClient.unsubscribe(defaultMessageListener).addOnCompleteListener(object : OnCompleteListener<Void?> {
                                    // onComplete fires whether the unsubscribe succeeded or
                                    // failed, so the service is started in both cases.
                                    override fun onComplete(task: Task<Void?>) {
                                        innerStartService(context)
                                    }
                                })
                            } catch (e: Exception) {
                                Log.w(TAG, e, "error in onSuccess()")
                            }
                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            try {
                                // A failed subscription is recorded as not granted, so later calls
                                // without an activity will not start the service.
                                IWeechBookingManager.getInstance(SlitteApp.getAppContext()!!).saveNearbyPermissionGrantedOnceSecure(false)
                                stop(SlitteApp.getAppContext()!!)
                            } catch (t: Exception) {
                                t.printStackTrace()
                                Log.w(TAG, t, "error in onFailure()")
                            }
                        }
                    })
            }
        }
    }

    /**
     * If the service already runs, its notification is posted again under the same id before the
     * start intent is resent. On Android O and later startForegroundService is used, and any
     * exception while starting is only logged.
     */
    private fun innerStartService(context: Context) {
        try {
            val intent = Intent(context, DetectBeaconService::class.java)
            if (serviceIsRunning(context)) {
                // refresh the notification of the already running service
                val notificationToShow = DetectBeaconService.getNotificationToShow()
                val notificationManager = SlitteApp.getAppContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(DetectBeaconService.notificationId, notificationToShow)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (t: Exception) {
            Log.w(TAG, t, "error in innerStartService()")
        }
    }

    /**
     * Only stops the service; the saved search and the Bluetooth receiver stay in place.
     */
    fun destroy() {
        try {
            stop(SlitteApp.getAppContext()!!)
        } catch (t: Exception) {
            Log.w(TAG, t, "error in onDestroy() (stop service)")
        }
    }

    /**
     * stopService is sent only when serviceIsRunning finds the service.
     */
    private fun stop(context: Context) {
        if (serviceIsRunning(context)) {
            context.stopService(Intent(context, DetectBeaconService::class.java))
        }
    }

    /**
     * The entry point passes the application context, so the registration is not tied to any
     * activity.
     */
    private fun registerBluetoothStateReceiver(context: Context) {
        synchronized(syncBtReceiverRegistered) {
            try {
                if (!btReceiverRegistered) {
                    context.registerReceiver(btStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                    btReceiverRegistered = true
                }
            } catch (t: Exception) {
                Log.w(TAG, t, "registerReceiver() btStateReceiver error")
            }
        }
    }

    private val btStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action
                if (action == null) return

                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    // A missing extra yields -1, which matches neither branch and is ignored.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                    if (state == BluetoothAdapter.STATE_OFF) {
                        Log.d(TAG, "btStateReceiver, bt is ON, stop service...")
                        stop(SlitteApp.getAppContext()!!)
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        Log.d(TAG, "btStateReceiver, bt is ON, start service...")
                        // A null activity means start can succeed only if the nearby permission
                        // was granted once before; true lets a running service be refreshed.
                        startOrStopServiceBasedOnSharedPreferences(null, true)
                    }
                }
            } catch (t: Exception) {
                Log.w(TAG, t, "btStateReceiver - error in onReceive")
            }
        }
    }

    companion object {
        internal val TAG = DetectBeaconServiceHandler::class.java.simpleName

        private var instance: DetectBeaconServiceHandler? = null
        private val syncInstance = Any()

        /**
         * Creates the instance inside the lock if it is null, so it returns the shared handler and
         * builds a new one only after setInstance(null).
         */
        fun getInstance(): DetectBeaconServiceHandler? {
            synchronized(syncInstance) {
                if (instance == null) instance = DetectBeaconServiceHandler()
                return instance
            }
        }

        /**
         * Matches running services by the fully qualified class name of DetectBeaconService;
         * Int.MAX_VALUE puts no cap on how many are listed.
         */
        fun serviceIsRunning(context: Context): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in activityManager.getRunningServices(Int.MAX_VALUE)) {
                if (DetectBeaconService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * Replacing the instance gives the next getInstance caller a handler whose receiver flag
         * starts out false.
         */
        fun setInstance(handler: DetectBeaconServiceHandler?) {
            instance = handler
        }
    }

    /**
     * Has no callbacks; the same object must be passed to subscribe and unsubscribe in start so
     * that the unsubscribe matches the subscription.
     */
    internal val defaultMessageListener = object : MessageListener() {}

    /**
     * Kotlin runs property initializers and init blocks in source order, so btStateReceiver and
     * defaultMessageListener already exist when this runs.
     */
    init {
        gson = Gson()
        shPrefName = "beacon_search_name"
        shPrefKey = "beacon_search_key"
    }
}
