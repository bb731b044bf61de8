package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.Intent;

import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.data.model.Tab;

/**
 * The UI actions pages call. A URL a page opens in its own screen reports its closing to the
 * opener's onActivityResult under INTERNAL_URL_CLOSE_RESULT, the result in the extra
 * "BUNDLE_RESULT_OBJECT".
 */
public class ChaynsUIActionFactory {

    public static final int INTERNAL_URL_CLOSE_RESULT = 4712;

    /** Opens the URL, else the tapp, in its own screen (WebActivity); with neither, that screen closes itself. */
    public static void openInternalURL(Activity activity, String url, Tab tapp) {
        Intent intent = new Intent(activity, WebActivity.class);
        if (url != null) {
            intent.putExtra("INTENT_EXTRA_URL_EXTERN", url);
        } else if (tapp != null) {
            intent.putExtra(WebActivity.INTENT_EXTRA_TAPP, tapp);
        }
        activity.startActivityForResult(intent, INTERNAL_URL_CLOSE_RESULT);
    }
}
