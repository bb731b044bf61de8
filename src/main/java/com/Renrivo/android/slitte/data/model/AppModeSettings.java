package com.Renrivo.android.slitte.data.model;

/**
 * How the app is run on a device that is set up for one purpose: whether users may log in and out.
 */
public class AppModeSettings {

    private boolean deactivateLogin;
    private boolean deactivateLogout;

    /** True when the app offers no login. */
    public boolean isDeactivateLogin() {
        return deactivateLogin;
    }

    /** True when a logged-in user may not log out. */
    public boolean isDeactivateLogout() {
        return deactivateLogout;
    }
}
