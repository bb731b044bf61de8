// Stand-in for the maker's device-control library (DeviceProgress), not served: one step of a command as
// the library reports it: its type, the action just run, the device, the devices a search found so far,
// and on an error what went wrong.
package com.tobit.labs.deviceControlLibrary;

import java.util.ArrayList;
import java.util.List;

public class DeviceProgress {

    private final DeviceCmd.ProgressType progressType;
    private final DeviceCmd.DeviceAction currentAction;
    private final Device device;
    private final ModuleType moduleType;
    private final List<Device> scanResult;
    private final DeviceException deviceException;

    DeviceProgress(DeviceCmd.ProgressType progressType, DeviceCmd.DeviceAction currentAction, Device device,
                   ModuleType moduleType, List<Device> scanResult, DeviceException deviceException) {
        this.progressType = progressType;
        this.currentAction = currentAction;
        this.device = device;
        this.moduleType = moduleType;
        this.scanResult = new ArrayList<>(scanResult);
        this.deviceException = deviceException;
    }

    public DeviceCmd.ProgressType getProgressType() {
        return progressType;
    }

    public DeviceCmd.DeviceAction getCurrentAction() {
        return currentAction;
    }

    public Device getDevice() {
        return device;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public List<Device> getScanResult() {
        return scanResult;
    }

    public DeviceException getDeviceException() {
        return deviceException;
    }

    public static class DeviceException extends Exception {
        private final DeviceCmd.ProgressErrorType exceptionType;

        DeviceException(DeviceCmd.ProgressErrorType exceptionType, String message) {
            super(message);
            this.exceptionType = exceptionType;
        }

        public DeviceCmd.ProgressErrorType getExceptionType() {
            return exceptionType;
        }
    }
}
