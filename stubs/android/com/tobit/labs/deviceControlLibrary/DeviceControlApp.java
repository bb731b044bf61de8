// Stand-in for the maker's device-control library (its app instance), not served, at the device edge:
// the bikes in range are those the scanning edge reports (inRange), each with its type, key and state.
// A command is run as a bike answers it, its progress reported on the main thread: a search lists the
// bikes in range of the command's module type; for one bike it connects, checks the auth action's key,
// writes and reads the bike's state (lock, light, power, alarm; batteries, distance, firmware read only)
// and disconnects.
package com.tobit.labs.deviceControlLibrary;

import android.os.Handler;
import android.os.Looper;

import com.tobit.labs.deviceControlLibrary.Util.BaseUtil;
import com.tobit.labs.vanmoof.VanMoofResponse.VanMoofData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceControlApp {

    private static final Map<String, Bike> IN_RANGE = new LinkedHashMap<>();

    /** The scanning edge: a bike of this type, with this key and state, is in range. */
    public static synchronized void inRange(ModuleType type, String name, String mac, String key, VanMoofData state) {
        IN_RANGE.put(mac, new Bike(type, name, mac, key, state));
    }

    public Module getModule(ModuleType moduleType) {
        return new Module();
    }

    public void executeCommand(DeviceCmd.DeviceCommand command, DeviceBle.DeviceCommandCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        for (DeviceProgress progress : run(command)) {
            main.post(() -> callback.onProgressChanged(progress));
        }
    }

    private static synchronized List<DeviceProgress> run(DeviceCmd.DeviceCommand command) {
        List<DeviceProgress> steps = new ArrayList<>();
        List<Device> found = new ArrayList<>();
        ModuleType module = command.getModuleType();
        String bikeId = command.getBooking().getBikeId();
        Device device = new Device(null, bikeId, new VanMoofData());
        steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_SCAN_STARTED, null, device, module, found, null));
        if (bikeId == null || bikeId.isEmpty()) {
            for (Bike bike : IN_RANGE.values()) {
                if (bike.type != module) {
                    continue;
                }
                device = new Device(bike.name, bike.mac, new VanMoofData());
                found.add(device);
                steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_DEVICE_FOUND, null, device, module, found, null));
            }
            steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_COMMAND_FINISHED, null, device, module, found, null));
            return steps;
        }
        Bike bike = IN_RANGE.get(bikeId);
        if (bike == null) {
            steps.add(error(device, module, DeviceCmd.ProgressErrorType.DEVICE_NOT_FOUND, "bike not in range"));
            return steps;
        }
        VanMoofData read = new VanMoofData();
        steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_DEVICE_FOUND, null, bike.report(read), module, found, null));
        bike.state = DeviceBle.DeviceConnectionState.CONNECTING;
        steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_CONNECTING, null, bike.report(read), module, found, null));
        bike.state = DeviceBle.DeviceConnectionState.CONNECTED;
        steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_CONNECTED, null, bike.report(read), module, found, null));
        bike.state = DeviceBle.DeviceConnectionState.CONNECTION_READY;
        steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_CONNECTION_READY, null, bike.report(read), module, found, null));
        for (DeviceCmd.DeviceAction action : command.getActions()) {
            String refused = bike.run(action, read);
            if (refused != null) {
                steps.add(error(bike.report(read), module, DeviceCmd.ProgressErrorType.AUTH_FAILED, refused));
                bike.state = DeviceBle.DeviceConnectionState.DISCONNECTED;
                return steps;
            }
            steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_ACTION_FINISHED, action, bike.report(read), module, found, null));
        }
        steps.add(new DeviceProgress(DeviceCmd.ProgressType.ON_COMMAND_FINISHED, null, bike.report(read), module, found, null));
        return steps;
    }

    private static DeviceProgress error(Device device, ModuleType module, DeviceCmd.ProgressErrorType type, String message) {
        return new DeviceProgress(DeviceCmd.ProgressType.ON_COMMAND_ERROR, null, device, module, new ArrayList<>(),
                new DeviceProgress.DeviceException(type, message));
    }

    /** A module's settings as a command uses them. */
    public static class Module {
        public final Settings settings = new Settings();
        public final Object defaultCommandSettings = new Object();
    }

    public static class Settings {
        public String validateBookingUrl;
    }

    private static final class Bike {
        final ModuleType type;
        final String name;
        final String mac;
        final String key;
        final VanMoofData values;
        DeviceBle.DeviceConnectionState state = DeviceBle.DeviceConnectionState.DISCONNECTED;

        Bike(ModuleType type, String name, String mac, String key, VanMoofData values) {
            this.type = type;
            this.name = name;
            this.mac = mac;
            this.key = key;
            this.values = values;
        }

        /** The device as reported now: what was read in this connection, and the connection's state. */
        Device report(VanMoofData read) {
            Device device = new Device(name, mac, BaseUtil.gson.fromJson(BaseUtil.gson.toJson(read), VanMoofData.class));
            device.setConnectionState(state);
            return device;
        }

        /** Runs one action (a value of -1 reads); answers why the bike refused it, or null. */
        String run(DeviceCmd.DeviceAction action, VanMoofData read) {
            if (action.getType() == 300) {
                read.bleAuthOk = key.equals(action.getKey());
                return read.bleAuthOk ? null : "the bike refused the key";
            }
            if (action.getType() == 2) {
                state = DeviceBle.DeviceConnectionState.DISCONNECTED;
                return null;
            }
            Integer value = action.getValue();
            boolean write = value != null && value != -1;
            if (write && !Boolean.TRUE.equals(read.bleAuthOk)) {
                return "not authenticated";
            }
            switch (action.getType()) {
                case 100:
                    if (write) values.unlocked = value == 0;
                    read.unlocked = values.unlocked;
                    break;
                case 101:
                    if (write) values.lightMode = value;
                    read.lightMode = values.lightMode;
                    break;
                case 102:
                    if (write) values.powerLevel = value;
                    read.powerLevel = values.powerLevel;
                    break;
                case 103:
                    read.alarmState = values.alarmState;
                    break;
                case 104:
                    if (write) values.alarmMode = value;
                    read.alarmMode = values.alarmMode;
                    break;
                case 200:
                    read.motorBatVal = values.motorBatVal;
                    break;
                case 201:
                    read.moduleBatVal = values.moduleBatVal;
                    break;
                case 202:
                    read.distance = values.distance;
                    break;
                case 203:
                    read.bikeFirmwareVersion = values.bikeFirmwareVersion;
                    break;
                case 204:
                    read.motorBatState = values.motorBatState;
                    break;
                case 205:
                    read.moduleBatState = values.moduleBatState;
                    break;
                default:
                    break;
            }
            return null;
        }
    }
}
