package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

import java.util.ArrayList;

/**
 * A page's call that asks for the access states of device features, {"fields": ["ble",
 * "location"]} (none: all of them); answered by PermissionManager.getPermissionStates with one
 * PermissionStatus value per feature: {"ble": 1, "location": 0}.
 */
public class GetAccessStateCall implements ChaynsCallBridge.ChaynsCall {

    private ArrayList<String> fields;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        answer.callback(PermissionManager.getPermissionStates(activity, fields != null ? fields : new ArrayList<>()));
    }

    public enum PermissionStatus {
        NOT_GRANTED(0), GRANTED(1), SHOULD_NOT_REQUEST(2);

        private final int value;

        PermissionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
