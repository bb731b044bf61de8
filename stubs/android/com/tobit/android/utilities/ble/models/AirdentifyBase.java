// Stand-in for the maker's BLE scanning library (AirdentifyBase), not served: the kinds of devices a
// scan tells apart.
package com.tobit.android.utilities.ble.models;

public class AirdentifyBase {
    public enum Type {
        Beacon,
        Airdentify
    }
}
