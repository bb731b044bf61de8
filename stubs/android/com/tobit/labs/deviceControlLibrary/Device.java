// Stand-in for the maker's device-control library (Device), not served: a device as the library reports
// it, with the data read from it (for a bike, VanMoofResponse.VanMoofData) and its connection state.
package com.tobit.labs.deviceControlLibrary;

public class Device {

    private final String name;
    private final String mac;
    private final Object data;
    private DeviceBle.DeviceConnectionState connectionState = DeviceBle.DeviceConnectionState.DISCONNECTED;

    public Device(String name, String mac, Object data) {
        this.name = name;
        this.mac = mac;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public Object getData() {
        return data;
    }

    public DeviceBle.DeviceConnectionState getConnectionState() {
        return connectionState;
    }

    void setConnectionState(DeviceBle.DeviceConnectionState connectionState) {
        this.connectionState = connectionState;
    }
}
