package com.Renrivo.android.chayns.calls.action.general;

/**
 * A page's call that asks for the access states of device features ("ble", "location"); answered
 * by PermissionManager.getPermissionStates with one PermissionStatus value per feature.
 */
public class GetAccessStateCall {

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
