/*
 * Runs a foreground Android service that scans for nearby beacons for the search saved by
 * DetectBeaconServiceHandler and reports what it finds to the backend. onStartCommand checks the
 * scan permission and then runs the setup on a new thread. The setup reloads the saved search,
 * subscribes NearbyForegroundScanManager until the remaining search time ends, and schedules
 * itself to run again. Nearby callbacks feed the shared BeaconCollector, and an enter or an
 * accepted loss starts a 1 s countdown. When the countdown ends, onCollectFinished sends the
 * collected beacons through BeaconLocationRequestHandler and hands any responses to
 * BeaconLocationManager. A missing search, a zero remaining time, a failed subscribe, an expired
 * subscription or a denied permission stops the service.
 */
package com.Renrivo.android.slitte.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon.EventType
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationRequestHandler
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.tobit.android.utilities.ble.models.AirdentifyBase
import com.tobit.utilities.logger.Log

import java.util.ArrayList

class DetectBeaconService : Service(), NearbyForegroundScanManager.NearbyCallback,
    NearbyForegroundScanManager.NearbyPermissionDeniedCallback,
    BeaconCollector.CollectFinishedCallback {
    private val TAG = DetectBeaconService::class.java.simpleName
    /**
     * The search loaded by the last successful setup, written on the setup thread under
     * syncBeaconCallWrapper. While it is null, onCollectFinished drops collected results.
     */
    private var beaconCallWrapper: DetectBeaconsCallWrapper? = null

    //<editor-fold desc="notification">
    companion object {
        /**
         * Channel id and notification id used by startForeground; the setters are private, so only
         * the companion can change them.
         */
        var notificationChannelId = "beacon_channel_id"
            private set
        var notificationId = 51
            private set

        /**
         * Takes the title and text from the saved search's detectBeaconCall when one is loaded. On
         * API 26+ it creates the high-importance channel before setting its id on the builder,
         * because notifications there must name a channel.
         */
        fun getNotificationToShow(): Notification {
            var title: String? = null
            var message: String? = null
            if (DetectBeaconServiceHandler.getInstance() != null) {
                val beaconCallWrapper =
                    DetectBeaconServiceHandler.getInstance()!!.loadSavedBeaconSearch()
                if (beaconCallWrapper?.detectBeaconCall != null) {
                    title = beaconCallWrapper.detectBeaconCall.notificationTitle
                    message = beaconCallWrapper.detectBeaconCall.notificationText
                }
            }

            //fallback if detectBeaconsCall is not set-uped completely
            if (title == null || message == null) {
                // If either string is missing, both are replaced, so the title and text always
                // come from the same source, e.g. a saved title with a null text still shows the
                // resource title.
                title = SlitteApp.appContext!!.getString(R.string.beacon_service_notification_title)
                message =
                    SlitteApp.appContext!!.getString(R.string.beacon_service_notification_text)
            }
            val builder = Notification.Builder(SlitteApp.appContext!!)
                .setContentTitle(title)
                .setContentText(message)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.push_chayns)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(notificationChannelId, this.getChannelName(),
                    NotificationManager.IMPORTANCE_HIGH
                )
                (SlitteApp.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(notificationChannel)
                builder.setChannelId(notificationChannelId)
            }
            return builder.build()
        }

        fun getChannelName(): String{
            return SlitteApp.appContext!!.getString(R.string.beacon_service_channel_name)
        }

    }
    //</editor-fold>

    private val foregroundScanManager = NearbyForegroundScanManager(this, this, this)

    //beacon collector
    private val requestCountdownTimeMs = 1000 //load beacons for 1 sec for a stable signal
    /**
     * 240000 ms is 4 minutes, the delay before innerOnStartCommand runs again.
     */
    private val refreshSubscriptionInterval = 240000L
    private val backendRequestHandler = BeaconLocationRequestHandler()

    //synchronization and inner service-stuff
    private val syncBeaconCallWrapper = Any()
    /**
     * Built with the looper of the thread that constructs the service, so the delayed reruns are
     * posted to that thread rather than to the worker thread that runs the first setup.
     */
    private val refreshServiceHandler = Handler()//used to subscribe again to nearby-service each 4 minutes

    //<editor-fold desc="Service override and special inner-lifecycle methods">
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        try {
            Log.i(TAG, "onCreate()")

            // with brings the companion's notificationId and getNotificationToShow into scope. A
            // failure is only logged, and super.onCreate still runs.
            with(DetectBeaconService) {
                startForeground(notificationId, getNotificationToShow())
            }
        } catch (error: Exception) {
            Log.e(TAG, error, "error in onCreate()")
        }
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand()")

        // START_STICKY lets the system recreate the service after it is killed, and the rerun
        // reloads the saved search. Without permission the service stops and asks not to be
        // restarted.
        if(NearbyForegroundScanManager.getNecessaryPermissions().hasPermission()){
            //check if permission has been granted to scan in foreground
            //if yes --> start scan in foreground
            //if no --> end service

            Thread { innerOnStartCommand() }.start()
            return START_STICKY
        }

        endService()
        return START_NOT_STICKY
    }

    //work of onStartCommand, also re-run periodically by refreshSubscription
    private fun innerOnStartCommand(){
        try {
            Log.v(TAG, "innerOnStartCommand")
            // Clears any pending rerun so that at most one scheduled refresh exists, whichever
            // path started this run.
            refreshServiceHandler.removeCallbacksAndMessages(null)

            //prevent null-call restarts
            val beaconCallWrapper =
                DetectBeaconServiceHandler.getInstance()!!.loadSavedBeaconSearch()
            // Guards a sticky restart that finds no saved search: the service stops instead of
            // scanning for nothing.
            if (beaconCallWrapper?.detectBeaconCall == null) {
                endService()
                return
            }

            //generate beaconIdArray
            val beaconIds = ArrayList<String>()
            // Skips nulls and repeats, e.g. ["a", null, "a", "b"] becomes ["a", "b"].
            if(beaconCallWrapper.detectBeaconCall.beaconIds != null)
                for (id in beaconCallWrapper.detectBeaconCall.beaconIds) {
                    if (id != null && !beaconIds.contains(id)) // prevent null-strings and duplicates in List
                        beaconIds.add(id)
                }

            val remainingSearchTime = beaconCallWrapper.remainingSearchTime
            // A remaining time of 0 means the search window is over. Otherwise it sets the
            // subscription end, e.g. 60000 gives a window from now to now + 60000 ms.
            if (remainingSearchTime == 0) {
                Log.w(TAG, "end service (timeout beacon search)")
                endService()
                return
            }

            // Publishes the loaded search under the lock before subscribing, so callbacks that
            // arrive after the subscribe already see it.
            synchronized(syncBeaconCallWrapper) {
                this.beaconCallWrapper = beaconCallWrapper
            }
            val subscribeWasSuccessful = foregroundScanManager.subscribe(
                beaconIds, System.currentTimeMillis(),
                System.currentTimeMillis() + remainingSearchTime,
                false
            )

            if (!subscribeWasSuccessful) {
                Log.w(TAG, "end service (subscribe nearby-service failed)")
                endService()
                return
            }

            // The rerun is scheduled only after a successful subscribe, and each rerun repeats the
            // whole setup, including the saved-search reload.
            refreshSubscription(refreshSubscriptionInterval)
        } catch (error: Exception) {
            Log.w(TAG, error, "end service (error in onStartCommand())")
            endService()
        }
    }

    private fun refreshSubscription(afterTime: Long) {
        refreshServiceHandler.removeCallbacksAndMessages(null)
        // Replaces any pending rerun with one that runs after afterTime ms.
        refreshServiceHandler.postDelayed(Runnable { innerOnStartCommand() }, afterTime)
    }

    /**
     * Pending reruns are removed first, so a queued setup cannot subscribe again after stopSelf;
     * exceptions are only logged.
     */
    private fun endService() {
        try {
            refreshServiceHandler.removeCallbacksAndMessages(null)
            stopSelf()
        } catch (error: Exception) {
            Log.w(TAG, error, "stopSelf exception")
        }
    }
    //</editor-fold>

    private fun getBeaconCollector(): BeaconCollector {
        // The collector comes from the BeaconLocationManager singleton, so all callbacks below add
        // to the same collection.
        return BeaconLocationManager.getInstance().beaconCollector
    }

    override fun onDestroy() {
        try {
            refreshServiceHandler.removeCallbacksAndMessages(null)
        } catch (error: Exception) {
            Log.w(TAG, error, "onDestroy exception")
        }

        super.onDestroy()
    }

    //<editor-fold desc="Nearby-Callbacks">
    override fun onAirdentifyDiscovered(
        id: String,
        os: String,
        type: AirdentifyBase.Type
    ) {
        Log.v(TAG, "onAirdentifyDiscovered() " + id)
        // An enter is recorded with -1.0 in the distance slot, where onDistanceChanged passes
        // meters.
        val beacon = getBeaconCollector().onFoundBeacon(
            id,
            EventType.ENTER,
            type,
            -1.0,
            true
        )

        // The collector returns the beacon record; the countdown starts only while that record's
        // eventType is the ENTER value.
        if (beacon != null
            && beacon.eventType == EventType.ENTER.value
        ) { //don't trigger over and over again for a stable discovered signal...
            Log.v(
                TAG,
                "onAirdentifyDiscovered() " + id + ", collect beacons for 1s furthermore..."
            )
            // Collects for requestCountdownTimeMs (1000 ms) from the beacon's updatedTimestamp,
            // then calls onCollectFinished on this service.
            getBeaconCollector().startCallbackCountdown(
                requestCountdownTimeMs
                , beacon.updatedTimestamp, this
            )
        } else Log.v(
            TAG,
            "onAirdentifyDiscovered(), don't trigger countdown, cause no ENTER event"
        )
    }

    override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
        Log.v(TAG, "onAirdentifyLost() " + id + ", wait 2,5s before accepting...")
        // The loss is handed to the collector with a 2500 ms delay; the countdown starts only when
        // the collector calls onLostSet.
        getBeaconCollector().onLostBeaconDelayed(
            id,
            type,
            (2.5 * 1000).toInt(),
            object : BeaconCollector.OnLostFinishedCallback {
                override fun onLostSet(beacon: Beacon) {
                    val timestamp = beacon.updatedTimestamp
                    Log.v(
                        TAG,
                        "onAirdentifyLost() " + id
                                + " accepted!, collect beacons for 1s furthermore..."
                    )
                    // Inside the anonymous callback, this@DetectBeaconService is needed to pass
                    // the service rather than the callback object.
                    getBeaconCollector().startCallbackCountdown(
                        requestCountdownTimeMs, timestamp, this@DetectBeaconService
                    )
                }
            })
    }

    override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {
        Log.v(TAG, "onDistanceChanged() $id")
        // A null distance is ignored. Otherwise the beacon is stored as a RANGE event with its
        // meters, and no countdown is started.
        if (distance == null) return

        getBeaconCollector().onFoundBeacon(
            id, EventType.RANGE, type, distance.meters, true
        )

        //TODO why not start countdown, when RANGE is different?
        //doesn't it take a short time, until onLost is being triggered?
        //=> 0-1 meter radius
    }

    override fun onBleSignalChanged(
        id: String,
        type: AirdentifyBase.Type,
        bleSignal: BleSignal?
    ) {
        //ignored, the collect countdown is started on-lost/on-discover instead
    }

    /**
     * When the Nearby subscription expires, the service stops instead of renewing it.
     */
    override fun onSubscriptionExpired() {
        Log.w(TAG, "onSubscriptionExpired() --> endService()")
        endService()
    }

    /**
     * Losing the scan permission stops the service, as in onStartCommand.
     */
    override fun onPermissionDenied() {
        Log.w(TAG, "onPermissionDenied() --> endService()")
        endService()
    }
    //</editor-fold>

    //<editor-fold desc="BeaonCollector-Callback">
    override fun onCollectFinished(beacons: Array<Beacon>?) {
        // beacons!! throws if the collector passes null.
        Log.d(TAG, "onCollectFinished, size: " + beacons!!.size + ", beaconIds: " + getBeaconIds(beacons))

        // Results that arrive before any search has been loaded are logged and discarded.
        if (this.beaconCallWrapper == null) {
            Log.w(TAG, "onCollectFinished() --> no beaconCallWrapperCopy")
            return
        }

        // The request is tagged CHAYNS_CALL and carries every collected beacon.
        val request = BeaconLocationRequest(BeaconLocationRequest.Trigger.CHAYNS_CALL, beacons)
        backendRequestHandler.sendDetectedBeacons(
            request, true,
            object : BeaconLocationRequestHandler.Callback {
                override fun onSuccess(responses: Array<BeaconLocationResponse>?) {
                    // Non-null responses go to BeaconLocationManager; errors are ignored in
                    // onError.
                    if (responses != null) BeaconLocationManager.handleNetworkResponses(responses)
                }

                override fun onError() {}
            })
    }

    private fun getBeaconIds(beacons: Array<Beacon>?): String {
        if (beacons == null) return ""
        var beaconString = ""
        // Each beacon adds its id, a space, its eventTypeString and ", ", so two beacons give "a
        // X, b Y, " with a trailing separator.
        for (beacon in beacons) beaconString += beacon.beaconId + " " + beacon.eventTypeString + ", "
        return beaconString
    }
    //</editor-fold>
}
