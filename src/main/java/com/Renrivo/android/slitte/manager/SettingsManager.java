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
        private boolean forceLogin;
        private String loginDialogUrl;
        private String facebookID;
        private int fontId;
        private int locationId;
        private String titleImage;
        private LocationSettings locationSettings;
    }

    /** The location's (site's) own design: the background behind its pages. */
    public static class LocationSettings {
        private Design design;

        public Design getDesign() {
            return design;
        }
    }

    /** A background colour ("#RRGGBB", or null for the background image) and the opacity of the canvas over it (0 to 1). */
    public static class Design {
        private String backgroundColor;
        private float canvasOpacity;

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public float getCanvasOpacity() {
            return canvasOpacity;
        }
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

    /** True when the app may only be used logged in: it opens on the start login screen. */
    public boolean isForceLogin() {
        return settings.forceLogin;
    }

    /** The login page's URL, with a query string (the login screen appends parameters), or null. */
    public String getLoginDialogUrl() {
        return settings.loginDialogUrl;
    }

    /** The site's font (##fontid## of page URLs). */
    public int getFontId() {
        return settings.fontId;
    }

    /** The site's location id (##locationid## of page URLs). */
    public int getLocationId() {
        return settings.locationId;
    }

    /** The URL of the site's title image shown over its tapps, or null when it has none. */
    public String getTitleImage() {
        return settings.titleImage;
    }

    /** The location's design settings, or null when the site has none. */
    public LocationSettings getLocationSettings() {
        return settings.locationSettings;
    }

    /** The site's colour mode as light or dark. */
    public com.Renrivo.android.colors.ColorManager.MODE getThemeMode() {
        return settings.colorMode == 1 ? com.Renrivo.android.colors.ColorManager.MODE.DARK : com.Renrivo.android.colors.ColorManager.MODE.LIGHT;
    }

    /** The id of the site's Facebook page (the place users check in at), or null. */
    public String getFacebookID() {
        return settings.facebookID;
    }
}
