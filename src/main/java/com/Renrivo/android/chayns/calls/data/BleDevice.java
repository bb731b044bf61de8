/*
 * Holds the name, MAC address, model, setup key and the connected and keep-alive flags of one
 * device as a mutable, serializable value object. Every field is read and written through plain
 * accessors with no checks, so any string may be null.
 */
package com.Renrivo.android.chayns.calls.data;

import java.io.Serializable;

public class BleDevice implements Serializable {

    private String name;
    private String macAddress;
    private String model;

    /**
     * Set by the constructors or later through setSetupKey; nothing here derives or checks it.
     */
    private String setupKey;

    private boolean connected;
    private boolean keepAlive;

    /**
     * The five-argument form always starts keepAlive as false; use the six-argument constructor or
     * setKeepAlive to set it.
     */
    public BleDevice(String name, String macAddress, String model, String setupKey, boolean connected) {
        this.name = name;
        this.macAddress = macAddress;
        this.model = model;
        this.connected = connected;
        this.setupKey = setupKey;
        this.keepAlive = false;
    }

    public BleDevice(String name, String macAddress, String model, String setupKey, boolean connected, boolean keepAlive) {
        this.name = name;
        this.macAddress = macAddress;
        this.model = model;
        this.connected = connected;
        this.setupKey = setupKey;
        this.keepAlive = keepAlive;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Returns the same model field as getModel, so setModel changes what both getters report.
     */
    public String getType() {
        return model;
    }

    public void setSetupKey(String setupKey) {
        this.setupKey = setupKey;
    }

    public String getSetupKey() {
        return setupKey;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }
}
