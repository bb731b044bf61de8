package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.Bike.BikeControlFactory;
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

import java.util.List;

/**
 * A page's bike control (BikeControlFactory): with a bikeId, the online auth runs, then the writes
 * (unlock, lightMode, powerMode, alarmEnabled), the reads (get...) and a disconnect go to that bike;
 * without one, the bikes of type multiSearchBikeType nearby are searched. Each step is answered to
 * the page as a BikeControlCallResult.
 */
public class BikeControlCall implements ChaynsCallBridge.ChaynsCall {

    /** The app's one bike control, made at the first call. */
    private static BikeControlFactory bikeControlFactory;

    private int authType;
    private Integer multiSearchBikeType;
    private String bikeId;
    private Boolean unlock;
    private Integer lightMode;
    private Integer powerMode;
    private Boolean alarmEnabled;
    private boolean getUnlocked;
    private boolean getLightMode;
    private boolean getPowerMode;
    private boolean getMainBatteryInfo;
    private boolean getSubBatteryInfo;
    private boolean getDistance;
    private boolean getFirmwareInfo;
    private boolean getAlarmInfo;
    private boolean disconnect;
    private boolean qa;
    private Object requestBody;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        if (bikeControlFactory == null) {
            bikeControlFactory = new BikeControlFactory(new ChaynsBleDevicesFactory(webView.getContext().getApplicationContext()));
        }
        bikeControlFactory.bikeControl(answer::callback, authType, multiSearchBikeType, bikeId, unlock, lightMode, powerMode,
                alarmEnabled, getUnlocked, getLightMode, getPowerMode, getMainBatteryInfo, getSubBatteryInfo, getDistance,
                getFirmwareInfo, getAlarmInfo, disconnect, qa, requestBody);
    }

    /** One step of a bike control: the bikes with what was read of them, the connection, and an error. */
    public static class BikeControlCallResult {
        private final List<BikeInfo> bikes;
        private final Boolean connected;
        private final ProgressType progressType;
        private final BikeException exception;

        public BikeControlCallResult(List<BikeInfo> bikes, Boolean connected, ProgressType progressType, BikeException exception) {
            this.bikes = bikes;
            this.connected = connected;
            this.progressType = progressType;
            this.exception = exception;
        }

        public enum ProgressType {
            SEARCHING, CONNECTING, CONNECTED, FOUND, COMMAND_EXECUTED, ERROR
        }

        public static class BikeException {
            private final int code;
            private final String message;

            public BikeException(int code, String message) {
                this.code = code;
                this.message = message;
            }
        }

        public static class BikeInfo {
            public String bikeName;
            public String bikeId;
            public Boolean bleAuthOk;
            public Boolean unlocked;
            public Integer lightMode;
            public Integer powerMode;
            public Integer batVal;
            public Integer subBatVal;
            public Double distance;
            public Integer batState;
            public Integer subBatState;
            public Integer alarmState;
            public Integer alarmMode;
            public Firmware firmware;

            public static class Firmware {
                public String bike;
            }
        }
    }
}
