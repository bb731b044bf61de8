/*
 * RequestUrl is a beacon action that fires one HTTP request to its configured URL when executed,
 * tagging it with the beacon that triggered it. The request runs on its own thread through one
 * shared OkHttp client, and the outcome is only logged, never returned to the caller.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Beacon action type 2: calls the action's URL (method GET unless "method" says POST, with "body"
 * as JSON), the beacon's id added as the query parameter beaconId.
 */
public class RequestUrl extends BeaconAction {

    private static final String TAG = RequestUrl.class.getSimpleName();
    /**
     * Static, so every RequestUrl action reuses one client and its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private String url;
    private String method;
    private String body;

    public void execute(String beaconId) {
        if (StaticMethods.isNullOrEmpty(url)) {
            return;
        }
        // Each call starts a new thread and returns at once; callers get no result or error back.
        new Thread(() -> {
            LogData ld = new LogData().add("url", url).add("beaconId", beaconId);
            try {
                // HttpUrl.get throws IllegalArgumentException for a malformed URL, which the catch
                // below logs as a failed request.
                HttpUrl.Builder target = HttpUrl.get(SlitteApp.Companion.serverUrl(url)).newBuilder();
                if (beaconId != null) {
                    target.addQueryParameter("beaconId", beaconId);
                }
                Request.Builder request = new Request.Builder().url(target.build());
                // Any other method value, including null, keeps the builder's default GET; "post"
                // in any case counts as POST, and a null body is sent as an empty JSON body.
                if ("POST".equalsIgnoreCase(method)) {
                    request.post(RequestBody.create(body == null ? "" : body, MediaType.get("application/json")));
                }
                // try-with-resources closes the response; only its status code is read and logged.
                try (Response response = client.newCall(request.build()).execute()) {
                    ld.add("status", response.code());
                    Log.v(TAG, "request url finished", ld);
                }
            } catch (Exception e) {
                Log.w(TAG, e, "request url failed", ld);
            }
        }).start();
    }
}
