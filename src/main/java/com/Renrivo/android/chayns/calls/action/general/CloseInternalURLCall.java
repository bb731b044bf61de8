package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;
import android.content.Intent;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.google.gson.JsonElement;
import com.tobit.utilities.logger.Log;
import com.tobit.utilities.logger.LogData;

/**
 * A page's call that closes the view it is shown in, with data for the page that opened it:
 * {"data": {...}}. A thread view goes back to its opener (IntercomThreadActivity.removeLastView);
 * a URL shown in its own screen (WebActivity) finishes with the data as JSON in the extra
 * "BUNDLE_RESULT_OBJECT", which reaches the opener's page (ChaynsUIActionFactory's
 * INTERNAL_URL_CLOSE_RESULT, ChaynsWebView.closeInternalFired). The main screen is no such view.
 */
public class CloseInternalURLCall implements ChaynsCallBridge.ChaynsCall {

    private static final String TAG = CloseInternalURLCall.class.getSimpleName();

    private JsonElement data;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        if (activity instanceof IntercomThreadActivity) {
            ((IntercomThreadActivity) activity).removeLastView(new CloseInternalURLCallData(data));
        } else if (activity instanceof WebActivity) {
            Intent result = new Intent();
            if (data != null) {
                result.putExtra("BUNDLE_RESULT_OBJECT", data.toString());
            }
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } else {
            Log.w(TAG, "no view to close", new LogData().add("activity", activity));
        }
    }

    /** The data handed back to the page that opened the view: {"data": {..., "replace": bool}}. */
    public static class CloseInternalURLCallData {
        private Object data;

        public CloseInternalURLCallData() {
        }

        public CloseInternalURLCallData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }
}
