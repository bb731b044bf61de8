package com.Renrivo.android.chayns.calls.action.general;

/**
 * A page's request to be told when the app's design (its colour mode) changes; the page gets a
 * DesignSettingsResponse through its DESIGN_SETTING_CHANGE callback.
 */
public class DesignSettingsChanged {

    /** The new colour mode as the page gets it: {"colorMode": 0} light, 1 dark. */
    public static class DesignSettingsResponse {
        private final int colorMode;

        public DesignSettingsResponse(int colorMode) {
            this.colorMode = colorMode;
        }

        public int getColorMode() {
            return colorMode;
        }
    }
}
