// Stand-in for Google Nearby Messages' MessageListener, not served: the callbacks a subscription gets;
// each does nothing unless overridden.
package com.google.android.gms.nearby.messages;

public class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }

    public void onDistanceChanged(Message message, Distance distance) {
    }

    public void onBleSignalChanged(Message message, BleSignal bleSignal) {
    }
}
