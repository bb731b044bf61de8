// Stand-in for the maker's device-control library (DeviceBle), not served: a command's progress callback
// and a device's connection states.
package com.tobit.labs.deviceControlLibrary;

public final class DeviceBle {

    private DeviceBle() {
    }

    public interface DeviceCommandCallback {
        void onProgressChanged(DeviceProgress progress);
    }

    public enum DeviceConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, CONNECTION_READY
    }
}
