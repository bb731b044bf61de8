package com.Renrivo.android.slitte.manager;

/**
 * The site's settings as the server gave them.
 */
public class SettingsManager {

    /** The tapp the imprint link opens, with its parameter. */
    public static class Imprint {
        private int imprintTappId;
        private String imprintParam;

        public int getImprintTappId() {
            return imprintTappId;
        }

        public String getImprintParam() {
            return imprintParam;
        }
    }

    public static class Settings {
        private String color;
        private int colorMode;
        private Imprint imprint = new Imprint();
    }

    private static SettingsManager INSTANCE;

    private Settings settings = new Settings();

    public static synchronized SettingsManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SettingsManager();
        }
        return INSTANCE;
    }

    public void setSettings(Settings settings) {
        if (settings != null) {
            this.settings = settings;
        }
    }

    public Imprint getImprint() {
        return settings.imprint;
    }

    /** The site's colour, such as "#1E88E5", or null. */
    public String getColor() {
        return settings.color;
    }

    /** 0 light, 1 dark. */
    public int getColorMode() {
        return settings.colorMode;
    }
}
