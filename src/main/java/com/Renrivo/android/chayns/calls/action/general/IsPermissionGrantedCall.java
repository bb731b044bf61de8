package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/**
 * A page's call that asks whether a permission is granted, {"type": 0} location or 1 Bluetooth;
 * answered by PermissionManager.isPermissionAlreadyGranted with an IsPermissionGrantedCallResponse.
 */
public class IsPermissionGrantedCall implements ChaynsCallBridge.ChaynsCall {

    private Integer type;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        PermissionManager.isPermissionAlreadyGranted(activity, type, answer::callback);
    }

    /** Whether the permission is granted and whether the device feature (location, Bluetooth) is on. */
    public static class IsPermissionGrantedCallResponse {
        private boolean granted;
        private boolean featureEnabled;

        public IsPermissionGrantedCallResponse(boolean granted, boolean featureEnabled) {
            this.granted = granted;
            this.featureEnabled = featureEnabled;
        }
    }
}
