/*
 * Singleton that reads a JSON array of beacon actions and a beacon id from an Intent's extras. It
 * hands every action to the BeaconActionManager singleton except those whose type matches
 * LOCAL_PUSH or OPEN_CHAYNS_LOCATION. Any failure while reading or parsing is logged, and the
 * remaining actions are dropped.
 */
package com.Renrivo.android.slitte.manager.Beacon;

import android.content.Intent;
import android.os.Bundle;

import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tobit.utilities.logger.Log;

public class BeaconPushActionReceiver {

    private static final String TAG = BeaconPushActionReceiver.class.getSimpleName();

    /**
     * Extra keys under which the sender stores the action JSON array and the beacon id.
     */
    public static final String actionContentName = "beacon_actionContent";
    public static final String actionBeaconId = "beacon_actionBeaconId";

    private static final Gson gson = new Gson();

    private static final Object syncInstance = new Object();
    private static BeaconPushActionReceiver instance = null;

    private BeaconPushActionReceiver () {
    }

    /**
     * Lazily creates the instance under a lock taken on every call, so concurrent first calls
     * still share one object.
     */
    public static BeaconPushActionReceiver getInstance()
    {
        synchronized (syncInstance)
        {
            if(instance == null)
            {
                instance = new BeaconPushActionReceiver();
            }

            return instance;
        }
    }

    public void onReceive(Intent intent)
    {
        String actionContent;
        String beaconId;
        try {
            Bundle extras = intent.getExtras();

            if (extras == null) {
                return;
            }

            // Values that are not Strings throw ClassCastException, and a missing action extra
            // makes fromJson return null so the loop throws; both are caught and logged.
            actionContent = (String) extras.get(actionContentName);
            beaconId = (String) extras.get(actionBeaconId);

            JsonElement[] beaconActions = gson.fromJson(actionContent, JsonElement[].class);

            for (JsonElement beaconAction : beaconActions) {
                int actionType = BeaconAction.getActionType(beaconAction);

                // These two action types are skipped here, and every other type is forwarded with
                // the beacon id.
                if(actionType != BeaconAction.Type.LOCAL_PUSH.getVal() && actionType != BeaconAction.Type.OPEN_CHAYNS_LOCATION.getVal()) {
                    BeaconActionManager.getInstance().handleAction(beaconAction, beaconId);
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex, "onReceive() error");
        }
    }
}
