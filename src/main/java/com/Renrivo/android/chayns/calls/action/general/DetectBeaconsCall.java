package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/**
 * A page's timed beacon search, {"beaconIds": [...], "timeout": seconds, "notificationTitle",
 * "notificationText", "cancel"}: saved as the current search, then the foreground search service is
 * started (or stopped, for a cancel) by DetectBeaconServiceHandler.
 */
public class DetectBeaconsCall implements ChaynsCallBridge.ChaynsCall {

    private String[] beaconIds;
    private int timeout;
    private String notificationTitle;
    private String notificationText;
    private boolean cancel;

    public String[] getBeaconIds() {
        return beaconIds;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public boolean isCancel() {
        return cancel;
    }

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        DetectBeaconServiceHandler handler = DetectBeaconServiceHandler.Companion.getInstance();
        handler.saveBeaconSearch(this);
        handler.startOrStopServiceBasedOnSharedPreferences(activity, true);
    }
}
