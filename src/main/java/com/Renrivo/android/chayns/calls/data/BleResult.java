package com.Renrivo.android.chayns.calls.data;

/**
 * One result a BLE client sent back: its kind (Ble.BleResults), the result code, and optionally the
 * client's own data, its WLAN MAC address and one access point of a Wi-Fi scan. Serialised by Gson.
 */
public class BleResult {

    private int command;
    private byte result;
    private BleDevice bleDevice;
    private String wlanMacAddress;
    private BleAccessPoint accessPoint;

    public BleResult(byte messageId) {
        this.command = messageId;
    }

    public int getCommand() {
        return command;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setWlanMacAddress(String wlanMacAddress) {
        this.wlanMacAddress = wlanMacAddress;
    }

    public void setAccessPoint(BleAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }
}
