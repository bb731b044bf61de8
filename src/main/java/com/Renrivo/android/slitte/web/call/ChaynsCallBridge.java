package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.general.AirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall;
import com.Renrivo.android.chayns.calls.action.general.BleServerCall;
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall;
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall;
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall;
import com.Renrivo.android.chayns.calls.action.general.OpenInternalURLCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall;
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

import java.util.HashMap;
import java.util.Map;

/**
 * The page bridge: the one JavaScript interface a ChaynsWebView gives its page, as
 * window.chaynsNative. A page calls chaynsNative.call(json) with
 * {"call": name, "value": {...}, "callback": "functionOfThePage"}; the bridge reads the call's class
 * from the value (Gson), runs it on the UI thread and answers the page's function with the call's
 * answer (ChaynsWebViewCallback: callback(answer) runs function(answerAsJson) in the page).
 */
public class ChaynsCallBridge {

    private static final String TAG = ChaynsCallBridge.class.getSimpleName();
    public static final String INTERFACE_NAME = "chaynsNative";

    /** One kind of call: its class is read from the call's value, then run with the page's answer. */
    public interface ChaynsCall {
        void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer);
    }

    /** The calls a page can make, by name. */
    private static final Map<String, Class<? extends ChaynsCall>> CALLS = new HashMap<>();

    static {
        CALLS.put("SetBottomTapps", SetBottomTappsCall.class);
        CALLS.put("IsPermissionGranted", IsPermissionGrantedCall.class);
        CALLS.put("RequestPermission", RequestPermissionCall.class);
        CALLS.put("GetAccessState", GetAccessStateCall.class);
        CALLS.put("QRScan", QRScanCall.class);
        CALLS.put("OpenInternalURL", OpenInternalURLCall.class);
        CALLS.put("CloseInternalURL", CloseInternalURLCall.class);
        CALLS.put("DesignSettingsChanged", DesignSettingsChanged.class);
        CALLS.put("TobitLogin", TobitLoginCall.class);
        CALLS.put("AuthProvidersLogin", AuthProvidersLoginCall.class);
        CALLS.put("TransparencyBarcodeScan", TransparencyBarcodeScanCall.class);
        CALLS.put("DetectBeacons", DetectBeaconsCall.class);
        CALLS.put("BleServer", BleServerCall.class);
        CALLS.put("BikeControl", BikeControlCall.class);
        CALLS.put("Airdentify", AirdentifyCall.class);
    }

    private final ChaynsWebView webView;

    public ChaynsCallBridge(ChaynsWebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public void call(String json) {
        webView.post(() -> handle(json));
    }

    /** Runs one call of the page; an unknown or unreadable call is logged and not answered. */
    void handle(String json) {
        try {
            JsonObject request = JsonParser.parseString(json).getAsJsonObject();
            String name = request.get("call").getAsString();
            Class<? extends ChaynsCall> type = CALLS.get(name);
            if (type == null) {
                Log.w(TAG, "unknown call", new LogData().add("call", name));
                return;
            }
            JsonObject value = request.has("value") && request.get("value").isJsonObject() ? request.getAsJsonObject("value") : new JsonObject();
            ChaynsCall call = new Gson().fromJson(value, type);
            String function = request.has("callback") && !request.get("callback").isJsonNull() ? request.get("callback").getAsString() : null;
            Callback<Object> answer = function == null ? result -> { } : new ChaynsWebViewCallback(webView, function);
            call.execute(webView, findActivity(webView.getContext()), answer);
        } catch (Exception e) {
            Log.e(TAG, e, "call failed", new LogData().add("json", json));
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
