/*
 * Drives beacon-based location for the chayns flavour. Work proceeds only when three checks pass:
 * nearby access was granted once, location permission is held, and the preference is on. A
 * background BLE scan feeds discovered and lost beacons into a shared BeaconCollector, and a
 * screen-on receiver triggers collectBeacons. collectBeacons schedules sendDetectedBeacons after
 * the collector's remaining wait time. sendDetectedBeacons answers from the response cache when
 * every beacon is cached and otherwise asks the server and caches the replies. Both paths end in
 * handleNetworkResponses, which runs each response's action under a static lock and records found
 * beacons.
 */
package com.Renrivo.android.slitte.manager.Beacon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction;
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation;
import com.Renrivo.android.slitte.data.model.BeaconCollector;
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest;
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse;
import com.Renrivo.android.slitte.data.model.BeaconResponseCache;
import com.Renrivo.android.slitte.data.model.ICallback;
import com.Renrivo.android.slitte.manager.IWeechBookingManager;
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.tobit.android.utilities.ble.BleManager;
import com.tobit.android.utilities.ble.NearbySubscription;
import com.tobit.android.utilities.ble.models.AirdentifyBase;
import com.tobit.utilities.logger.Log;

public class BeaconLocationManager {

    public final static boolean devMode = false;
    final static private String TAG = BeaconLocationManager.class.getSimpleName();

    /**
     * syncInstance guards lazy creation of the singleton. syncNetworkResponses serializes
     * handleNetworkResponses, which runs on both the network callback and a separate worker
     * thread.
     */
    final private static Object syncInstance = new Object();
    final private static Object syncNetworkResponses = new Object();

    private static BeaconLocationManager instance = null;

    /**
     * Set only while screenOnReceiver is registered, so registering or unregistering twice is a
     * no-op. Both flags are read and written under syncRegisterScreenOnReceiver.
     */
    private boolean receiverRegistered = false;
    /**
     * Set to true by the screen-on receiver and cleared again by collectBeacons. wasScreenTurnedOn
     * therefore reports whether a screen-on came after the last collection started.
     */
    private boolean screenTurnedOn = false;
    /**
     * Each screen-on starts a collection with trigger DISPLAY_ON and a 1000 ms timeout. The flag
     * is set first, but collectBeacons clears it again once its checks pass.
     */
    private final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setScreenTurnedOn(true);
            Log.d(TAG, "DISPLAY_ON, collect beacons...");
            BeaconLocationManager.getInstance().collectBeacons(BeaconLocationRequest.Trigger.DISPLAY_ON, 1000);
        }
    };
    final private Object syncRegisterScreenOnReceiver = new Object();

    /* instance variables */
    final private BeaconCollector beaconCollector;
    final private BeaconLocationRequestHandler requestHandler;
    final private BeaconResponseCache responseCache;
    /**
     * Rebuilt on every collectBeacons call after its pending messages are cleared, so at most one
     * delayed send is waiting at a time.
     */
    private Handler beaconCollectorHandler;
    /**
     * The same listener instance is passed to subscribe and unsubscribe, so the unsubscribe
     * matches the subscription made in requestNearbyPermission.
     */
    private final MessageListener emptyMessageListener;

    private BeaconLocationManager() {
        beaconCollector = new BeaconCollector(15000);
        requestHandler = new BeaconLocationRequestHandler();
        responseCache = new BeaconResponseCache();
        beaconCollectorHandler = null;
        emptyMessageListener = new MessageListener();
    }

    /**
     * Every call takes the lock, and the first call creates the instance. All code in this class
     * reaches the receiver and collection logic through this single object.
     */
    static public BeaconLocationManager getInstance() {
        synchronized (syncInstance) {
            if (instance == null) {
                instance = new BeaconLocationManager();
            }
            return instance;
        }
    }

    public BeaconCollector getBeaconCollector() {
        return beaconCollector;
    }

    /**
     * Activation: register screen-on event and start bg scans
     * Check flavour, permission etc.
     */
    public boolean init() {
        // Returns true only for the chayns flavour when isAllowed passes. Any exception is logged
        // and reported as false rather than thrown.
        try {
            // only for Chayns app
            if (!SlitteApp.Companion.isChaynsApp()) {
                return false;
            }
            if (isAllowed()) {
                registerScreenOnEvent();
                startBackgroundScan();
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, e, "init failed");
        }
        return false;
    }

    public void stop() {
        // Scanning is stopped before the receiver is removed. If stopping throws, the catch skips
        // the unregister step and the receiver stays registered.
        try {
            BleManager.stopNearbyBackgroundScanning(SlitteApp.Companion.getAppContext());
            unregisterScreenOnEvent();
        } catch (Exception e) {
            Log.w(TAG, e, "stop failed");
        }
    }

    public void registerScreenOnEvent() {
        try {
            // Check and register happen under one lock, so concurrent calls cannot register the
            // receiver twice. The flag is set only after registerReceiver returns, so a failed
            // registration leaves it false.
            synchronized (syncRegisterScreenOnReceiver) {
                if (receiverRegistered) {
                    return;
                }
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                SlitteApp.Companion.getAppContext().registerReceiver(screenOnReceiver, intentFilter);
                receiverRegistered = true;
            }
        } catch (Exception e) {
            Log.w(TAG, e, "registerScreenOnEvent failed");
        }
    }

    public void unregisterScreenOnEvent() {
        try {
            // The guard matters because Android's unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            synchronized (syncRegisterScreenOnReceiver) {
                if (!receiverRegistered) {
                    return;
                }
                SlitteApp.Companion.getAppContext().unregisterReceiver(screenOnReceiver);
                receiverRegistered = false;
            }
        } catch (Exception e) {
            Log.w(TAG, e, "unregisterScreenOnEvent failed");
        }
    }

    private void setScreenTurnedOn(boolean screenTurnedOn) {
        synchronized (syncRegisterScreenOnReceiver) {
            this.screenTurnedOn = screenTurnedOn;
        }
    }

    public boolean wasScreenTurnedOn() {
        synchronized (syncRegisterScreenOnReceiver) {
            return screenTurnedOn;
        }
    }

    public PermissionManager.PERMISSIONS getPermissions() {
        return PermissionManager.PERMISSIONS.LOCATION;
    }

    public boolean hasPermission() {
        return getPermissions().hasPermission();
    }

    public boolean isPreferenceSet() {
        // Defaults to true when the preference was never stored, so beacon locations start out
        // enabled.
        return Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BEACON_LOCATIONS", true);
    }
    public boolean isNearbyMessagesPermissionGranted() {
        return IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext()).wasNearbyPermissionGrantedOnce();
    }

    public void setPreference(boolean value) {
        Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_ENABLE_BEACON_LOCATIONS", value);
    }

    public boolean isAllowed() {
        // Evaluated left to right with short-circuiting, so the stored nearby grant is checked
        // before the location permission and the preference.
        return isNearbyMessagesPermissionGranted() && hasPermission() && isPreferenceSet();
    }

    /**
     * start permanent scan
     */
    public void startBackgroundScan() {
        // Unlike init, this does not register the screen-on receiver; it only starts the scan when
        // allowed.
        if (!SlitteApp.Companion.isChaynsApp()) {
            return;
        }
        if (isAllowed()) {
            BleManager.startNearbyBackgroundScanning(SlitteApp.Companion.getAppContext(),new NearbySubscription() {
                @Override
                public void onAirdentifyDiscovered(String name, String serviceId, AirdentifyBase.Type type) {
                    // Exceptions are caught inside each scan callback, so a collector failure is
                    // logged instead of propagating into the scanning code.
                    try {
                        beaconCollector.onFoundBeacon(name, BeaconLocationRequest.Beacon.EventType.ENTER, type, -1.0, false);
                    } catch (Exception e) {
                        Log.w(TAG, e,"onAirdentifyDiscovered() error");
                    }
                }

                @Override
                public void onAirdentifyLost(String name, AirdentifyBase.Type type) {
                    try {
                        beaconCollector.onLostBeacon(name, type, false);
                    } catch (Exception e) {
                        Log.w(TAG, e,"onAirdentifyLost() error");
                    }
                }

                @Override
                public void onSubscriptionExpired() {
                    Log.i(TAG, "onSubscriptionExpired()");
                }
            });
        }
    }

    /**
     * Subscribing with an empty listener is used only to obtain nearby access. On success the
     * grant is stored, the subscription is dropped, and true is reported once the unsubscribe
     * completes, whether or not it succeeded. On failure false is stored and reported. If storing
     * the grant throws on the success path, the callback is never called.
     */
    public void requestNearbyPermission(Activity activity, final ICallback callback) {
        // get access to nearby devices
        MessagesClient nearby = Nearby.getMessagesClient(activity, NearbyForegroundScanManager.getBleOptions());
        nearby.subscribe(emptyMessageListener, NearbyForegroundScanManager.getBleSubscribeOptions())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        try {
                            IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext()).saveNearbyPermissionGrantedOnceSecure(true);
                            nearby.unsubscribe(emptyMessageListener).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    callback.callback(true);
                                }
                            });
                        } catch (Exception e) {
                            Log.w(TAG, e,"error in onSuccess()");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try {
                            nearby.unsubscribe(emptyMessageListener);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Log.w(TAG, e2,"error in unsubscribe nearby");
                        }
                        try {
                            IWeechBookingManager.getInstance(SlitteApp.Companion.getAppContext()).saveNearbyPermissionGrantedOnceSecure(false);
                            callback.callback(false);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Log.w(TAG, e2,"error in onFailure()");
                        }
                    }
                });
    }

    public void requestLocationPermission(Activity activity, final ICallback callback) {
        // Always asks for the LOCATION permission from getPermissions and forwards the granted
        // flag to the caller's callback.
        PermissionManager.checkPermission(activity, BeaconLocationManager.getInstance().getPermissions(), callback::callback);
    }

    public void requestAllPermissions(Activity activity, final ICallback callback) {
        // Requests run in order: location first, and nearby only after location is granted. The
        // caller's callback therefore receives one final result, and a location denial skips the
        // nearby prompt.
        BeaconLocationManager.getInstance().requestLocationPermission(activity, granted -> {
            if (!granted) {
                callback.callback(false);
                return;
            }

            // also get access to nearby devices
            BeaconLocationManager.getInstance().requestNearbyPermission(activity, callback);
        });
    }

    /**
     * collect beacons (detected by BackgroundScan) and send details to server
     */
    public void collectBeacons(final BeaconLocationRequest.Trigger trigger, int timeoutInMs) {
        try {
            if (!SlitteApp.Companion.isChaynsApp()) {
                return;
            }
            if (isAllowed()) {
                // The wait is read before init and the send is delayed by that amount, clamped at
                // zero. For example, a remaining wait of 600 ms posts the send 600 ms later, while
                // -200 posts it immediately.
                long remainingWaitTimeMs = beaconCollector.getRemainingWaitTime(timeoutInMs);
                // Re-runs init on every collection, which starts the background scan again and
                // registers the receiver if it is missing.
                init();
                setScreenTurnedOn(false);
                if (beaconCollectorHandler != null) {
                    // Pending sends are cancelled, so rapid triggers collapse into one send that
                    // carries the latest trigger.
                    beaconCollectorHandler.removeCallbacksAndMessages(null);
                }
                // A Handler built with no arguments binds to the calling thread's Looper. On a
                // thread without one it throws, and the catch below logs the error and skips the
                // collection.
                beaconCollectorHandler = new Handler();
                beaconCollectorHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendDetectedBeacons(trigger);
                    }
                }, remainingWaitTimeMs <= 0 ? 0 : remainingWaitTimeMs);
            } else {
                Log.w(TAG, "collectBeacons, location permission not granted");
            }
        } catch (Exception e) {
            Log.w(TAG, e, "failed to startScan");
        }
    }

    public void sendDetectedBeacons(BeaconLocationRequest.Trigger trigger) {
        try {
            // Old beacons are pruned before the validity check, so stale entries neither trigger
            // nor join a request.
            beaconCollector.removeOldBeacons();

            if (!beaconCollector.hasValidBeacons()) {
                Log.d(TAG, "no beacon detected");
                return;
            }

            // The copy isolates the request from changes the scan callbacks make to the collector
            // while the request is in flight.
            BeaconLocationRequest.Beacon[] beaconsToSend = beaconCollector.deepCopyValidBeacons();
            Log.v(TAG, "sendDetectedBeacons: " + beaconsToSend.length);

            // first check if already in cache
            final BeaconLocationResponse[] cachedBeacons = responseCache.checkAllBeaconsAreCached(beaconsToSend);
            if (cachedBeacons == null) {
                // request to server
                BeaconLocationRequest request = new BeaconLocationRequest(trigger, beaconsToSend);
                requestHandler.sendDetectedBeacons(request, true, new BeaconLocationRequestHandler.Callback() {
                    @Override
                    public void onSuccess(BeaconLocationResponse[] beaconLocationResponse) {
                        try {
                            // Entries for the returned beacons are cleared before the new
                            // responses are added. Null entries are skipped when caching but are
                            // still passed on, and the handler ignores them there.
                            responseCache.removeExistingBeaconsFromCache(beaconLocationResponse);
                            for (BeaconLocationResponse beacon : beaconLocationResponse) {
                                if (beacon != null) {
                                    responseCache.addResponse(beacon);
                                }
                            }
                            handleNetworkResponses(beaconLocationResponse);
                        } catch (Exception e) {
                            Log.w(TAG, e, "error in handling beaconLocationResponse");
                        }
                    }

                    @Override
                    public void onError() {
                        Log.w(TAG, "sendDetectedBeacons failed");
                    }
                });
            } else {
                // all found beacons already in cache --> just fake response
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleNetworkResponses(cachedBeacons);
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w(TAG, e, "error in sendDetectedBeacons");
        }
    }

    public static void handleNetworkResponses(BeaconLocationResponse[] beaconLocationResponses) {
        try {
            // The lock is held for the whole batch, so batches from different threads do not
            // interleave their local-push updates or actions.
            synchronized (syncNetworkResponses) {
                // remove old entries from localPushManager
                LocalPushManager.getInstance().removeOldEntries();
                boolean handledChaynsLocation = false;
                for (BeaconLocationResponse beaconLocationResponse : beaconLocationResponses) {
                    if (beaconLocationResponse != null) {
                        // only execute 1 beacon for ChaynsLocation: otherwise, too many Chayns Locations can be opened
                        if (beaconLocationResponse.getActionType() == BeaconAction.Type.OPEN_CHAYNS_LOCATION.getVal()) {
                            if (!handledChaynsLocation) {
                                handledChaynsLocation = true;
                                handleNetworkResponse(beaconLocationResponse);
                            }
                        } else {
                            handleNetworkResponse(beaconLocationResponse);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e, "error in handleNetworkResponses");
        }
    }

    /**
     * Two paths. If the deprecated action type is open-location and parseAction returns null, the
     * location from getChaynsLocation is opened directly and the method returns, skipping the
     * trigger check and the found-beacon update. Otherwise the action type is read from getAction.
     * An open-location action with trigger CHAYNS_CALL is only logged, and any other action is
     * passed to BeaconActionManager.
     */
    private static void handleNetworkResponse(BeaconLocationResponse beaconLocationResponse) {
        if (beaconLocationResponse.getDeprecatedActionType() == BeaconAction.Type.OPEN_CHAYNS_LOCATION.getVal()) {
            // parse data from beacon-location-response
            ChaynsLocation chaynsLocation = beaconLocationResponse.parseAction(ChaynsLocation.class);
            if (chaynsLocation == null) {
                chaynsLocation = beaconLocationResponse.getChaynsLocation();
                // handle action
                BeaconActionManager.getInstance().openChaynsLocation(chaynsLocation);
                return;
            }
        }
        int actionType = BeaconAction.getActionType(beaconLocationResponse.getAction());
        if (beaconLocationResponse.getTrigger() == BeaconLocationRequest.Trigger.CHAYNS_CALL && actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.getVal()) {
            // deny opening ChaynsLocation for CHAYNS_CALL trigger
            Log.v(TAG, "deny open location; cause beacon was found by service!");
        } else {
            // handle action
            BeaconActionManager.getInstance().handleAction(beaconLocationResponse.getAction(), beaconLocationResponse.getBeaconId());
        }
        // Runs for denied actions as well. Every response whose event is not EXIT marks its beacon
        // as found in LocalPushManager.
        if (beaconLocationResponse.getEventType() != BeaconLocationRequest.Beacon.EventType.EXIT.getValue()) {
            // remember found beacon
            LocalPushManager.getInstance().updateBeaconFound(beaconLocationResponse.getBeaconId(), true);
        }
    }

}
