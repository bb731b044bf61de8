// Stand-in for the maker's device-control library (DeviceCmd), not served: a command for a device (its
// booking and actions) and the kinds of progress and error the library reports.
package com.tobit.labs.deviceControlLibrary;

public final class DeviceCmd {

    private DeviceCmd() {
    }

    /** One action of a command: its type and value (-1 reads), or an auth action's key. */
    public static class DeviceAction {
        private final int type;
        private final Integer value;
        private final String keyId;
        private final String key;

        public DeviceAction(int type, String value) {
            this(type, value == null ? null : Integer.valueOf(value), null, null);
        }

        public DeviceAction(int type, int value) {
            this(type, Integer.valueOf(value), null, null);
        }

        public DeviceAction(int type, String keyId, String key) {
            this(type, null, keyId, key);
        }

        private DeviceAction(int type, Integer value, String keyId, String key) {
            this.type = type;
            this.value = value;
            this.keyId = keyId;
            this.key = key;
        }

        public int getType() {
            return type;
        }

        Integer getValue() {
            return value;
        }

        String getKey() {
            return key;
        }
    }

    /** Who books which device (bikeId: the device's MAC; none for a search) and for when. */
    public static class DeviceBooking {
        private final String bikeId;

        public DeviceBooking(String bookingId, String bikeId, String bikeName, String token, long from, long to) {
            this.bikeId = bikeId;
        }

        String getBikeId() {
            return bikeId;
        }
    }

    public static class DeviceCommand {
        private final ModuleType moduleType;
        private final DeviceBooking booking;
        private final DeviceAction[] actions;

        public DeviceCommand(ModuleType moduleType, DeviceBooking booking, Object settings, DeviceAction[] actions) {
            this.moduleType = moduleType;
            this.booking = booking;
            this.actions = actions;
        }

        ModuleType getModuleType() {
            return moduleType;
        }

        DeviceBooking getBooking() {
            return booking;
        }

        DeviceAction[] getActions() {
            return actions;
        }
    }

    public enum ProgressErrorType {
        INVALID_PARAMETER(1), UNHANDLED_EXCEPTION(2), DEVICE_NOT_FOUND(3), AUTH_FAILED(4);

        private final int numVal;

        ProgressErrorType(int numVal) {
            this.numVal = numVal;
        }

        public int getNumVal() {
            return numVal;
        }
    }

    public enum ProgressType {
        ON_SCAN_STARTED, ON_DEVICE_FOUND, ON_DEVICE_UPDATED, ON_CONNECTING, ON_CONNECTED, ON_CONNECTION_READY,
        ON_ACTION_FINISHED, ON_COMMAND_FINISHED, ON_COMMAND_ERROR
    }
}
