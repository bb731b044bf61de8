/*
 * A beacon action that opens a site, optionally at a given tapp and with extra query text, inside
 * the main activity. Its fields come from JSON through BeaconAction.parseAction. openIfPossible
 * checks the activity state and only then calls open. open builds a bundle of intent extras and
 * hands it to createChaynsSiteView.
 */
package com.Renrivo.android.slitte.data.model.BeaconAction;

import android.os.Bundle;
import android.os.Looper;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteActivity;
import com.tobit.utilities.logger.Log;

public class ChaynsLocation extends BeaconAction {

    private static final String TAG = ChaynsLocation.class.getSimpleName();

    private String siteId;
    private int tappId;
    private String queryParameter;

    public String getSiteId() {
        return siteId;
    }

    public int getTappId() {
        return tappId;
    }

    public String getQueryParameter() {
        return queryParameter;
    }

    /**
     * siteId is the only required field; tappId and queryParameter are optional.
     */
    public boolean isValid() {
        return !StaticMethods.isNullOrEmpty(siteId);
    }

    /**
     * checks UI elements and opens location if possible
     */
    public void openIfPossible() {
        // Nothing happens when no activity instance exists, when a site view already exists, or
        // when a tab other than the first is selected, so a beacon does not replace an open site
        // view.
        SlitteActivity activity = SlitteActivity.Companion.getInstance();
        if (activity != null) {
            if (activity.isChaynsSiteViewCreated()) {
                Log.v(TAG, "chayns site view already created, don't switch to other location");
            } else if (!SlitteActivity.Companion.isFirstTabSelected()) {
                Log.v(TAG, "don't open location, because first tab is not selected");
            } else {
                open();
            }
        }
    }

    /**
     * Does nothing when siteId is null or empty.
     */
    public void open() {
        if (isValid()) {
            // open chayns site immediately
            Bundle intentExtras = new Bundle();
            // The address is the fixed base plus siteId, then "/tapp/index/<tappId>" when tappId
            // is positive, then queryParameter appended verbatim. For example, siteId "A1", tappId
            // 7 and queryParameter "?x=1" give base + "A1/tapp/index/7?x=1", so queryParameter
            // must carry its own leading separator.
            String extraUrlExtern = "https://chayns.net/" + siteId;
            if (tappId > 0)
                extraUrlExtern += "/tapp/index/" + tappId;
            if (!StaticMethods.isNullOrEmpty(queryParameter)) {
                extraUrlExtern += queryParameter;
                // The additional-param key is written in both branches and holds null when there
                // is no query text.
                intentExtras.putString("TAPP_ADDITIONAL_PARAM", queryParameter);
            } else
                intentExtras.putString("TAPP_ADDITIONAL_PARAM", null);

            intentExtras.putString("INTENT_SITEID", siteId);

            // TAPP_ID is stored as a string and is left out entirely when tappId is 0 or negative.
            if (tappId > 0)
                intentExtras.putString("TAPP_ID", tappId + "");
            intentExtras.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", false);
            intentExtras.putString("INTENT_EXTRA_TITLE", null);
            intentExtras.putString("TAPP_ID_URL", null);
            intentExtras.putString("INTENT_MAIN_COLOR", null);
            intentExtras.putString("INTENT_EXTRA_URL_EXTERN", extraUrlExtern);
            intentExtras.putBoolean("INTENT_LOGIN", true);
            intentExtras.putBoolean("INTENT_NOPUSHNOTIFICATION", false);

            Log.v(TAG, "createChaynsSiteView by beacon response handler");
            if (SlitteActivity.Companion.getInstance() != null) {
                // Prepares a message looper on the calling thread, which per the log line above is
                // the beacon response handler, before the site view is created. Looper.prepare
                // throws if that thread already has a looper.
                Looper.prepare();
                SlitteActivity.Companion.getInstance().createChaynsSiteView(intentExtras);
            }
        }
    }
}
