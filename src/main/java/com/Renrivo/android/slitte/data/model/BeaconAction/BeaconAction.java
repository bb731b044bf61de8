/*
 * Reads the numeric kind of a beacon action from its JSON and turns that JSON into a concrete
 * action subclass through the shared Gson instance of BaseUtil. Callers first ask getActionType
 * which kind an element holds, then call parseAction with the matching subclass. The Type enum
 * maps each kind to the number stored in the JSON "type" field.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction;

import com.google.gson.JsonElement;
import com.tobit.labs.deviceControlLibrary.Util.BaseUtil;
import com.tobit.utilities.logger.Log;

public class BeaconAction {

    private static final String TAG = BeaconAction.class.getSimpleName();

    /**
     * Filled by Gson from the JSON "type" member. It stays 0, the value of NO_ACTION, when that
     * member is absent.
     */
    private int type;

    public int getType() {
        return type;
    }

    /**
     * Parses only the base field, so any JSON object works whatever its other members are. Null,
     * JSON null, a parse failure or a null result all yield NO_ACTION (0); an element with type 2
     * returns 2, which matches Type.REQUEST_URL.getVal().
     */
    public static int getActionType(JsonElement element) {
        try {
            if (element != null && !element.isJsonNull()) {
                BeaconAction action = parseAction(element, BeaconAction.class);
                if (action != null) {
                    return action.getType();
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, ex, "getActionType failed");
        }
        return Type.NO_ACTION.getVal();
    }

    /**
     * Returns null for a null or JSON-null element instead of passing it to Gson.
     */
    public static <T extends BeaconAction> T parseAction(JsonElement element, Class<T> clazz) {
        if (element != null && !element.isJsonNull()) {
            return BaseUtil.gson.fromJson(element, clazz);
        }
        return null;
    }

    /**
     * getActionType returns raw ints, so a number with no constant here still passes through
     * unchanged.
     */
    public enum Type {
        NO_ACTION(0)
        ,OPEN_CHAYNS_LOCATION(1)
        ,REQUEST_URL(2)
        ,LOCAL_PUSH(3);

        int val;

        Type(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }
}
