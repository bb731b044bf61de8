package com.Renrivo.android.slitte.web;

import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

/**
 * A callback a page left with the app under a key: the name of a JavaScript function of the page.
 * Answering it runs that function in the page with the value as JSON (null when there is none).
 * ChaynsCalls keeps them per key; the keys are the constants below.
 */
public class ChaynsWebViewCallback implements Callback<Object> {

    private static final String TAG = ChaynsWebViewCallback.class.getSimpleName();

    /** The result of a Google Pay payment the page asked for (PaymentData, or null when cancelled or failed). */
    public static final String GOOGLEPAY_PAYMENT_REQUEST = "GOOGLEPAY_PAYMENT_REQUEST";
    /** Told the page's new colour mode (DesignSettingsChanged.DesignSettingsResponse) when it changes. */
    public static final String DESIGN_SETTING_CHANGE = "DESIGN_SETTING_CHANGE";
    /** A page that set it takes the back key itself: the key press is answered to it instead. */
    public static final String DISABLE_BACK_NAVIGATION = "DISABLE_BACK_NAVIGATION";
    /** Told when the tapp is shown or left: {"tappEvent": "onShow"|"onLeave"}. */
    public static final String TAPP_VISIBILITY_CHANGE = "TAPP_VISIBILITY_CHANGE";
    /** The result of a view the page opened (a URL in its own screen) once it is closed. */
    public static final String CLOSE_INTERNAL_URL = "CLOSE_INTERNAL_URL";
    /** The result of a communication (thread) view the page opened once it is closed. */
    public static final String CLOSE_COMMUNICATION_VIEW = "CLOSE_COMMUNICATION_VIEW";
    /** The texts speech recognition heard (a list), or null when it was cancelled. */
    public static final String SPEECH_TO_TEXT = "SPEECH_TO_TEXT";
    /** The code the camera scan read, with the location when asked for, or null values when cancelled. */
    public static final String QR_CODE_SCAN = "QR_CODE_SCAN";

    private static final Gson GSON = new Gson();

    private final ChaynsWebView webView;
    private final String jsFunction;

    public ChaynsWebViewCallback(ChaynsWebView webView, String jsFunction) {
        this.webView = webView;
        this.jsFunction = jsFunction;
    }

    /**
     * Runs jsFunction(value) in the page on the UI thread (at once when called on it). A JsonElement goes in as it is; any other
     * value is turned into JSON with Gson.
     */
    @Override
    public void callback(Object value) {
        final String json = value instanceof JsonElement ? value.toString() : GSON.toJson(value);
        final String script = jsFunction + "(" + json + ");";
        Log.d(TAG, "callback", new LogData().add("function", jsFunction));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
        }
    }
}
