package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;

/**
 * A page's call that opens a URL, or a tapp of the site, in its own screen (WebActivity):
 * {"url": "https://..."} or {"tappId": 3}. The page's callback is kept under CLOSE_INTERNAL_URL and
 * answered with the data that screen's page closes it with (CloseInternalURLCall).
 */
public class OpenInternalURLCall implements ChaynsCallBridge.ChaynsCall {

    private String url;
    private int tappId;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        webView.getChaynsCalls().addCallback(ChaynsWebViewCallback.CLOSE_INTERNAL_URL, answer);
        ChaynsUIActionFactory.openInternalURL(activity, url, TabManager.getINSTANCE().getTapp(tappId));
    }
}
