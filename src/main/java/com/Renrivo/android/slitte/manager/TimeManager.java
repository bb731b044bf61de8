package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The time as the server has it, so that codes made on a device with a wrong clock still hold. */
public class TimeManager {

    private static final String TAG = "TimeManager";
    private static final String TIME_URL = "https://webapi.vendor.example/TimeService/v1/utc";
    private static TimeManager INSTANCE;

    private final OkHttpClient client = new OkHttpClient();

    public static synchronized TimeManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TimeManager();
        }
        return INSTANCE;
    }

    /**
     * The server's UTC time in milliseconds since 1970 ({"utcTime": ms}); the device's clock when
     * the server cannot be asked. Waits for the server: call it off the main thread.
     */
    public long getUTCTime() {
        Request request = new Request.Builder().url(SlitteApp.Companion.serverUrl(TIME_URL)).build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                return new JSONObject(response.body().string()).getLong("utcTime");
            }
            Log.w(TAG, "time refused", new LogData().add("code", response.code()));
        } catch (Exception e) {
            Log.w(TAG, e, "time request failed");
        }
        return System.currentTimeMillis();
    }
}
