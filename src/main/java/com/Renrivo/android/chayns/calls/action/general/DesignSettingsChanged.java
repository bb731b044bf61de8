package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/**
 * A page's request to be told when the app's design (its colour mode) changes: its callback is
 * kept under DESIGN_SETTING_CHANGE, and the page gets a DesignSettingsResponse through it
 * (NewURLFragment.reloadColormode) instead of being loaded again in the new mode.
 */
public class DesignSettingsChanged implements ChaynsCallBridge.ChaynsCall {

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        webView.getChaynsCalls().addCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE, answer);
    }

    /** The new colour mode as the page gets it: {"colorMode": 0} light, 1 dark. */
    public static class DesignSettingsResponse {
        private final int colorMode;

        public DesignSettingsResponse(int colorMode) {
            this.colorMode = colorMode;
        }

        public int getColorMode() {
            return colorMode;
        }
    }
}
