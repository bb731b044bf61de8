// Stand-in for the maker's BLE scanning library (NearbySubscription), not served: what a background
// scan reports.
package com.tobit.android.utilities.ble;

import com.tobit.android.utilities.ble.models.AirdentifyBase;

public interface NearbySubscription {
    void onAirdentifyDiscovered(String name, String serviceId, AirdentifyBase.Type type);

    void onAirdentifyLost(String name, AirdentifyBase.Type type);

    void onSubscriptionExpired();
}
