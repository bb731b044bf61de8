package com.Renrivo.android.chayns.calls.action.general;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallBridge;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A page's call that sets the tapps of the main screen's bottom bar, in the server's form of a
 * tapp, and their icon style: {"tapps": [{"tappID": 1, "text": "Home", "icon": "fa-home"}, ...],
 * "iconStyle": 1}. SlitteActivity.setBottomTapps shows them (SetBottomNavigationItemsTask).
 */
public class SetBottomTappsCall implements ChaynsCallBridge.ChaynsCall {

    private ArrayList<Tab> tapps;
    private IconStyle iconStyle;

    @Override
    public void execute(ChaynsWebView webView, Activity activity, Callback<Object> answer) {
        SlitteActivity main = SlitteActivity.Companion.getInstance();
        if (main != null) {
            main.setBottomTapps(tapps, iconStyle);
        }
    }

    /** The icon style of the bottom tapps; its value is Iconify.FAIconStyle's number, as a page sends it. */
    public enum IconStyle {
        @SerializedName("0") SOLID(0),
        @SerializedName("1") REGULAR(1),
        @SerializedName("2") LIGHT(2);

        private final int value;

        IconStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
