package com.Renrivo.android.slitte.web;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The calls object of one ChaynsWebView: the callbacks its page left with the app, one per key
 * (ChaynsWebViewCallback's constants), which the app answers into the page, and what the app tells
 * the page on its own (the tapp being shown or left, the Facebook permissions asked for).
 */
public class ChaynsCalls {

    private final ChaynsWebView webView;
    private final Map<String, ChaynsWebViewCallback> callbacks = new HashMap<>();
    private ArrayList<String> fbPermissions;

    public ChaynsCalls(ChaynsWebView webView) {
        this.webView = webView;
    }

    /** Keeps the page's function jsFunction as the callback under key, in place of an earlier one. */
    public synchronized void addCallback(String key, String jsFunction) {
        callbacks.put(key, new ChaynsWebViewCallback(webView, jsFunction));
    }

    /**
     * Keeps the answer of a page's call (ChaynsCallBridge) as the callback under key, in place of an
     * earlier one; a call made without a callback leaves nothing to keep.
     */
    public synchronized void addCallback(String key, Callback<Object> answer) {
        if (answer instanceof ChaynsWebViewCallback) {
            callbacks.put(key, (ChaynsWebViewCallback) answer);
        }
    }

    public synchronized boolean hasCallback(String key) {
        return callbacks.containsKey(key);
    }

    /** The callback under key, or null when the page left none. */
    public synchronized ChaynsWebViewCallback getCallback(String key) {
        return callbacks.get(key);
    }

    public synchronized void removeCallback(String key) {
        callbacks.remove(key);
    }

    /** Forgets every callback, so nothing more is answered into the page (its fragment is gone). */
    public synchronized void removeCallbacks() {
        callbacks.clear();
    }

    /**
     * Tells the page that its tapp is shown ("onShow") or left ("onLeave"), when it asked to know:
     * {"tappEvent": event}.
     */
    public void tappVisibilityChanged(String event) {
        ChaynsWebViewCallback callback = getCallback(ChaynsWebViewCallback.TAPP_VISIBILITY_CHANGE);
        if (callback == null) {
            return;
        }
        JsonObject value = new JsonObject();
        value.addProperty("tappEvent", event);
        callback.callback(value);
    }

    /** The Facebook permissions a login of this page asked for (LoginManager's silent Facebook connect). */
    public void setFBPermissions(ArrayList<String> permissions) {
        fbPermissions = permissions;
    }

    public ArrayList<String> getFBPermissions() {
        return fbPermissions;
    }
}
