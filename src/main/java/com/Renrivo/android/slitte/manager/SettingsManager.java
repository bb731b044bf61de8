package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.api.models.PushType;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
        private String checkInNotice;
        private double maxCheckInDistance;
        private Double latitude;
        private Double longitude;
        private ArrayList<PushType> pushTypes;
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
    public ColorManager.MODE getThemeMode() {
        return settings.colorMode == 1 ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
    }

    /** The id of the site's Facebook page (the place users check in at), or null. */
    public String getFacebookID() {
        return settings.facebookID;
    }

    // The user's push settings, one per push type: kept in the settings (PREF_PUSH_SETTINGS), loaded
    // from the server by SlitteDataService, and sent back when changed.

    static final String PREF_PUSH_SETTINGS = "PREF_PUSH_SETTINGS";
    /** The user's push settings of the site (%s: the site id): GET lists them, POST stores the ones sent. */
    public static final String PUSH_SETTINGS_URL = "https://webapi.vendor.example/UserSettings/v1/%s/push";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String TAG = SettingsManager.class.getName();

    private Map<Integer, PushSetting> pushSettings;
    /** The types whose settings were changed here and not yet sent. */
    private final Set<Integer> changedPushSettings = new HashSet<>();
    private final OkHttpClient client = new OkHttpClient();

    /** The site's push types, or null when its settings name none. */
    public ArrayList<PushType> getPushTypes() {
        return settings.pushTypes;
    }

    /** A copy of the user's setting for the push type, or null when there is none. */
    public synchronized PushSetting getPushSetting(int id) {
        PushSetting setting = loadPushSettings().get(id);
        return setting == null ? null : copy(setting);
    }

    /** Keeps the setting; one that differs from the kept one is marked to be sent. */
    public synchronized void savePushSetting(PushSetting setting) {
        if (setting == null || setting.equals(loadPushSettings().get(setting.getId()))) {
            return;
        }
        pushSettings.put(setting.getId(), copy(setting));
        changedPushSettings.add(setting.getId());
        storePushSettings();
    }

    /** Takes the user's push settings the server gave; those changed here and not yet sent stay. */
    public synchronized void setPushSettings(List<PushSetting> settings) {
        Map<Integer, PushSetting> kept = loadPushSettings();
        Map<Integer, PushSetting> loaded = new LinkedHashMap<>();
        for (PushSetting setting : settings) {
            loaded.put(setting.getId(), setting);
        }
        for (Integer id : changedPushSettings) {
            loaded.put(id, kept.get(id));
        }
        pushSettings = loaded;
        storePushSettings();
    }

    /** Sends the changed settings to the server (for the logged-in user); once it has them, they count as sent. */
    public void sendPushSettings() {
        LoginManager loginManager = LoginManager.Companion.getInstance();
        String token = loginManager == null || !loginManager.isLoggedIn() ? null : loginManager.getWebToken();
        final List<PushSetting> changed = new ArrayList<>();
        synchronized (this) {
            if (token == null || changedPushSettings.isEmpty()) {
                return;
            }
            for (Integer id : changedPushSettings) {
                changed.add(copy(pushSettings.get(id)));
            }
        }
        Request request = new Request.Builder()
                .url(SlitteApp.Companion.serverUrl(String.format(PUSH_SETTINGS_URL, SlitteApp.Companion.getSiteID())))
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(new Gson().toJson(changed), JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e, "sending push settings failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        Log.w(TAG, "push settings refused", new LogData().add("code", r.code()));
                        return;
                    }
                    synchronized (SettingsManager.this) {
                        for (PushSetting setting : changed) {
                            // a setting changed again meanwhile is still to be sent
                            if (setting.equals(pushSettings.get(setting.getId()))) {
                                changedPushSettings.remove(setting.getId());
                            }
                        }
                    }
                }
            }
        });
    }

    private Map<Integer, PushSetting> loadPushSettings() {
        if (pushSettings == null) {
            pushSettings = new LinkedHashMap<>();
            String json = SlitteApp.Companion.getAppContext() == null ? null
                    : Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_PUSH_SETTINGS, (String) null);
            if (json != null) {
                List<PushSetting> stored = new Gson().fromJson(json, new TypeToken<ArrayList<PushSetting>>() {}.getType());
                for (PushSetting setting : stored) {
                    pushSettings.put(setting.getId(), setting);
                }
            }
        }
        return pushSettings;
    }

    private void storePushSettings() {
        if (SlitteApp.Companion.getAppContext() != null) {
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_PUSH_SETTINGS,
                    new Gson().toJson(new ArrayList<>(pushSettings.values())));
        }
    }

    private static PushSetting copy(PushSetting setting) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(setting), PushSetting.class);
    }

    /** The text of the prompt that offers the check-in at the site's place. */
    public String getCheckInNotice() {
        return settings.checkInNotice;
    }

    /** How near (in metres) the user must be to the site's place for the check-in prompt. */
    public double getMaxCheckInDistance() {
        return settings.maxCheckInDistance;
    }

    /** Where the site's place is, or null when the site has no coordinates. */
    public android.location.Location getCheckInLocation() {
        if (settings.latitude == null || settings.longitude == null) {
            return null;
        }
        android.location.Location location = new android.location.Location("site");
        location.setLatitude(settings.latitude);
        location.setLongitude(settings.longitude);
        return location;
    }
}
