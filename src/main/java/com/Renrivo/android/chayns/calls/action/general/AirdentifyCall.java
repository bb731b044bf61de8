package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.AirdentifyManager;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;

/**
 * A page's call for the logged-in person's airdentify settings (AirdentifyManager): without a range
 * it is answered the status (AirdentifyStatusResponse); {"range": n} saves the range and is answered
 * whether it was saved.
 */
public class AirdentifyCall implements ChaynsCallBridge.ChaynsCall {

    private Integer range;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        if (range == null) {
            AirdentifyManager.INSTANCE.requestAirdentifyStatus(answer::callback);
        } else {
            AirdentifyManager.INSTANCE.setAirdentifyRange(range, answer::callback);
        }
    }
}
