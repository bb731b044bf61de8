package com.Renrivo.android.helpers;

import android.content.Context;

import com.Renrivo.android.ReturnObjects.RO;
import com.Renrivo.android.slitte.SlitteApp;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Plain requests to the app's servers; each call blocks until the answer is read. */
public class InternetConnector {

    private static final String TAG = InternetConnector.class.getSimpleName();
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** True while the device has a network connection. */
    public static boolean isOnline(Context context) {
        return StaticMethods.hasNetworkConnection(context);
    }

    /**
     * Posts the values as a form to the URL (on the server SlitteApp.serverUrl points it at). Ok
     * with the answer's text when the server answered with success, else not ok.
     */
    public RO postData(String url, List<NameValuePair> postVars) {
        FormBody.Builder form = new FormBody.Builder();
        for (NameValuePair pair : postVars) {
            form.add(pair.getName(), pair.getValue());
        }
        Request request = new Request.Builder().url(SlitteApp.Companion.serverUrl(url)).post(form.build()).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "postData failed", new LogData().add("url", url).add("code", response.code()));
                return new RO(false, null);
            }
            return new RO(true, response.body().string());
        } catch (IOException e) {
            Log.w(TAG, e, "postData failed");
            return new RO(false, null);
        }
    }
}
