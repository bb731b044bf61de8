package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.google.gson.annotations.SerializedName;

/**
 * A page's call that requests a permission, {"permission": 1} (a PERMISSIONS value);
 * PermissionManager.checkPermissionRequest handles it and the page is answered true when it is
 * granted (at once when it already was), false when it was refused.
 */
public class RequestPermissionCall implements ChaynsCallBridge.ChaynsCall {

    private PERMISSIONS permission;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        PermissionManager.checkPermissionRequest(activity, permission, answer::callback);
    }

    /**
     * The permissions a page can request, by their value. getValue() indexes
     * PermissionManager.PERMISSIONS.values(), so both enums keep the same order.
     */
    public enum PERMISSIONS {
        @SerializedName("0") CALENDAR(0),
        @SerializedName("1") CAMERA(1),
        @SerializedName("2") CONTACTS(2),
        @SerializedName("3") LOCATION(3),
        @SerializedName("4") PHONE(4),
        @SerializedName("5") SENSORS(5),
        @SerializedName("6") SMS(6),
        @SerializedName("7") STORAGE(7),
        @SerializedName("8") MICROPHONE(8),
        @SerializedName("9") PHOTO(9),
        @SerializedName("10") ZIMO_BLE(10);

        private final int value;

        PERMISSIONS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
