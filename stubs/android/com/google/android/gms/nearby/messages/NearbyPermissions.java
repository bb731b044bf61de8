// Stand-in for Google Nearby Messages' NearbyPermissions, not served: the permission flags.
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
    public static final int BLE = 2;

    private NearbyPermissions() {
    }
}
