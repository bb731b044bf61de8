package com.Renrivo.android.chayns.calls.action.general;

/**
 * A page's call that asks whether a permission is granted (type 0 location, 1 Bluetooth); answered
 * by PermissionManager.isPermissionAlreadyGranted.
 */
public class IsPermissionGrantedCall {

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
