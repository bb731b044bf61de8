/*
 * Holds one server-suggested action for a beacon and event type, read and copied through Gson,
 * together with its creation time and a cache lifetime in seconds. BeaconResponseCache keeps deep
 * copies of it and drops them once isCacheTimeout reports that the lifetime has passed.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction;
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * Beaconsuggestions response action, according to defined eventType
 */
public class BeaconLocationResponse {
    /**
     * Set at construction. Gson uses the no-arg constructor, so a timestamp value in the JSON
     * overrides it; because of this, copies made by deepCopy keep the original time.
     */
    private long timestamp = System.currentTimeMillis();
    private JsonElement action;
    private String beaconId;
    private int actionType;
    private int eventType;
    private BeaconLocationRequest.Trigger trigger;
    private ChaynsLocation chaynsLocation;
    private int cacheDuration;

    public BeaconLocationResponse() {
        // Default for when the JSON carries no trigger.
        this.trigger = BeaconLocationRequest.Trigger.COLD_START;
    }

    public BeaconLocationResponse deepCopy() {
        Gson gson = new Gson();
        // Round-trips through JSON, so nested objects become new instances with the same field
        // values.
        return gson.fromJson(gson.fromJson(gson.toJson(this), JsonElement.class), BeaconLocationResponse.class);
    }

    public int getActionType() {
        // Falls back to the plain actionType field when the action JSON is absent or JSON null.
        if (action == null || action.isJsonNull()) {
            return getDeprecatedActionType();
        }

        return BeaconAction.getActionType(action);
    }

    public int getDeprecatedActionType() {
        return actionType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JsonElement getAction() {
        return action;
    }

    public void setTrigger(BeaconLocationRequest.Trigger trigger) {
        this.trigger = trigger;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public boolean isCacheTimeout() {
        // cacheDuration is in seconds: 300 gives a 300,000 ms lifetime, measured from timestamp.
        return StaticMethods.isTimeout(timestamp, cacheDuration * 1000);
    }

    public <T extends BeaconAction> T parseAction(Class<T> actionClass) {
        return BeaconAction.parseAction(action, actionClass);
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * Copies the event type of the matching found beacon. If several match, the last one wins; a
     * null beaconId leaves eventType unchanged.
     */
    public void setEventTypeByBeaconsFound(BeaconLocationRequest.Beacon[] beaconsFound) {
        if (beaconId == null) {
            return;
        }

        for (int i = 0; i < beaconsFound.length; i++) {
            if (beaconsFound[i] == null || beaconsFound[i].getBeaconId() == null) {
                continue;
            }

            if (beaconsFound[i].getBeaconId().equals(beaconId)) {
                eventType = beaconsFound[i].getEventType();
            }
        }
    }

    public ChaynsLocation getChaynsLocation() {
        return chaynsLocation;
    }

    public BeaconLocationRequest.Trigger getTrigger() {
        return trigger;
    }
}
