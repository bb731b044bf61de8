package com.Renrivo.android.slitte.data.model;

import android.content.Context;

import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;

/**
 * How the app is run on a device that is set up for one purpose: whether users may log in and out.
 */
public class AppModeSettings {

    private boolean deactivateLogin;
    private boolean deactivateLogout;

    // Kiosk mode: the device shows one tapp (tappId) full screen (KioskTappActivity).
    private boolean enabled;
    private Integer tappId;
    /** The touches in a row (each within 2 s of the last) that open the app-mode settings. */
    private int tapCount;
    /** Asked before the app-mode settings open; empty asks nothing. */
    private String password = "";
    /** Whether the password dialog closes by itself. */
    private boolean automaticClose;
    private boolean nfcAlwaysEnabled;
    private boolean forceRestartAfterLeaving;

    /** True when the app offers no login. */
    public boolean isDeactivateLogin() {
        return deactivateLogin;
    }

    public void setDeactivateLogin(boolean deactivateLogin) {
        this.deactivateLogin = deactivateLogin;
    }

    /** True when a logged-in user may not log out. */
    public boolean isDeactivateLogout() {
        return deactivateLogout;
    }

    public void setDeactivateLogout(boolean deactivateLogout) {
        this.deactivateLogout = deactivateLogout;
    }

    /** The settings the app-mode settings screen stored last (PREF_APP_MODE_SETTINGS), or the defaults. */
    public static AppModeSettings load(Context context) {
        String json = Preferences.getPreference(context, PREF_APP_MODE_SETTINGS, (String) null);
        return json == null ? new AppModeSettings() : new Gson().fromJson(json, AppModeSettings.class);
    }

    /** Keeps the settings for the next start. */
    public void store(Context context) {
        Preferences.setPreference(context, PREF_APP_MODE_SETTINGS, new Gson().toJson(this));
    }

    static final String PREF_APP_MODE_SETTINGS = "PREF_APP_MODE_SETTINGS";

    /** True when the device runs in kiosk mode. */
    public boolean isEnabled() {
        return enabled;
    }

    /** The tapp the kiosk shows; null for none set. */
    public Integer getTappId() {
        return tappId;
    }

    public int getTapCount() {
        return tapCount;
    }

    public String getPassword() {
        return password;
    }

    public boolean getAutomaticClose() {
        return automaticClose;
    }

    /** True when NFC stays on while the kiosk shows its tapp. */
    public boolean isNFCAlwaysEnabled() {
        return nfcAlwaysEnabled;
    }

    /** True when leaving the kiosk restarts the app. */
    public boolean isForceRestartAfterLeaving() {
        return forceRestartAfterLeaving;
    }
}
