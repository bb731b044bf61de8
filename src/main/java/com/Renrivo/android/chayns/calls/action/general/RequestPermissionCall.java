package com.Renrivo.android.chayns.calls.action.general;

/**
 * A page's call that requests a permission; PermissionManager.checkPermissionRequest handles it.
 */
public class RequestPermissionCall {

    /**
     * The permissions a page can request. getValue() indexes PermissionManager.PERMISSIONS.values(),
     * so both enums keep the same order.
     */
    public enum PERMISSIONS {
        CALENDAR(0), CAMERA(1), CONTACTS(2), LOCATION(3), PHONE(4), SENSORS(5), SMS(6), STORAGE(7),
        MICROPHONE(8), PHOTO(9), ZIMO_BLE(10);

        private final int value;

        PERMISSIONS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
