package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The user's push settings per site, kept in the settings (PREF_MY_CHAYNS_PUSH_DATAS).
 */
public class MyChaynsPushManager {

    static final String PREF_MY_CHAYNS_PUSH_DATAS = "PREF_MY_CHAYNS_PUSH_DATAS";
    private static MyChaynsPushManager INSTANCE;

    public static synchronized MyChaynsPushManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new MyChaynsPushManager();
        }
        return INSTANCE;
    }

    /** Forgets the push settings, as at logout. */
    public void clearChaynsPushDatas() {
        if (SlitteApp.Companion.getAppContext() != null) {
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_MY_CHAYNS_PUSH_DATAS, (String) null);
        }
    }

    /** The user's sites' push settings: GET lists them; POST {"update": [{"locationId", "enabled"}], "remove": [locationId]} changes them. */
    public static final String MY_CHAYNS_PUSH_URL = "https://webapi.vendor.example/UserSettings/v1/pushsites";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String TAG = MyChaynsPushManager.class.getName();

    /** The changes not yet sent, by site: true/false switched on/off, null removed. */
    private final Map<Integer, Boolean> changes = new LinkedHashMap<>();
    private final OkHttpClient client = new OkHttpClient();

    /** The kept push settings of the sites, or null when there are none. */
    public synchronized MyChaynsPushDatas getMyChaynsPushDatas() {
        String json = SlitteApp.Companion.getAppContext() == null ? null
                : Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_MY_CHAYNS_PUSH_DATAS, (String) null);
        return json == null ? null : new Gson().fromJson(json, MyChaynsPushDatas.class);
    }

    /** Keeps the sites' push settings (as the server gave them, or as the user left them). */
    public synchronized void saveMyChaynsPush(MyChaynsPushDatas datas) {
        if (datas != null && SlitteApp.Companion.getAppContext() != null) {
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_MY_CHAYNS_PUSH_DATAS, new Gson().toJson(datas));
        }
    }

    /** Takes the sites' push settings the server gave; the changes made here and not yet sent stay applied. */
    public synchronized void setMyChaynsPushDatas(MyChaynsPushDatas datas) {
        for (int i = datas.getDatas().size() - 1; i >= 0; i--) {
            MyChaynsPushData data = datas.getDatas().get(i);
            if (changes.containsKey(data.getLocationId())) {
                Boolean enabled = changes.get(data.getLocationId());
                if (enabled == null) {
                    datas.getDatas().remove(i);
                } else {
                    data.setEnabled(enabled);
                }
            }
        }
        saveMyChaynsPush(datas);
    }

    /** The user switched the site's pushes on or off: kept, and sent with the next sendMyChaynsPush. */
    public synchronized void updateMyChaynsPushData(int locationId, boolean enabled) {
        MyChaynsPushDatas datas = getMyChaynsPushDatas();
        if (datas != null) {
            for (MyChaynsPushData data : datas.getDatas()) {
                if (data.getLocationId() == locationId) {
                    data.setEnabled(enabled);
                }
            }
            saveMyChaynsPush(datas);
        }
        changes.put(locationId, enabled);
    }

    /** The user removed the site from the list: kept, and sent with the next sendMyChaynsPush. */
    public synchronized void removeMyChaynsPushData(int locationId) {
        MyChaynsPushDatas datas = getMyChaynsPushDatas();
        if (datas != null) {
            for (int i = datas.getDatas().size() - 1; i >= 0; i--) {
                if (datas.getDatas().get(i).getLocationId() == locationId) {
                    datas.getDatas().remove(i);
                }
            }
            saveMyChaynsPush(datas);
        }
        changes.put(locationId, null);
    }

    /** Sends the changes to the server (for the logged-in user); once it has them, they count as sent. */
    public void sendMyChaynsPush() {
        LoginManager loginManager = LoginManager.Companion.getInstance();
        String token = loginManager == null || !loginManager.isLoggedIn() ? null : loginManager.getWebToken();
        final Map<Integer, Boolean> sent;
        JsonObject body = new JsonObject();
        synchronized (this) {
            if (token == null || changes.isEmpty()) {
                return;
            }
            sent = new LinkedHashMap<>(changes);
        }
        JsonArray update = new JsonArray();
        JsonArray remove = new JsonArray();
        for (Map.Entry<Integer, Boolean> change : sent.entrySet()) {
            if (change.getValue() == null) {
                remove.add(change.getKey());
            } else {
                JsonObject site = new JsonObject();
                site.addProperty("locationId", change.getKey());
                site.addProperty("enabled", change.getValue());
                update.add(site);
            }
        }
        body.add("update", update);
        body.add("remove", remove);
        Request request = new Request.Builder()
                .url(SlitteApp.Companion.serverUrl(MY_CHAYNS_PUSH_URL))
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e, "sending site push settings failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        Log.w(TAG, "site push settings refused", new LogData().add("code", r.code()));
                        return;
                    }
                    synchronized (MyChaynsPushManager.this) {
                        for (Map.Entry<Integer, Boolean> change : sent.entrySet()) {
                            // a site changed again meanwhile is still to be sent
                            if (changes.containsKey(change.getKey()) && java.util.Objects.equals(changes.get(change.getKey()), change.getValue())) {
                                changes.remove(change.getKey());
                            }
                        }
                    }
                }
            }
        });
    }
}
