package com.Renrivo.android.slitte.web;

import android.app.Dialog;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

/**
 * The app's web dialog (one at a time): a dialog page shown over the activity, whose result (the
 * button pressed and the selection, {"buttonType": n, "selection": [...]}) goes to the callback of
 * the one who opened it. Closed without a choice, the callback gets the default value
 * {"buttonType": -1}. While it is shown, activities hand the back key to it through
 * OnBackPressedEvent, which closes it that way.
 */
public class WebDialog {

    /** The buttonType of a dialog closed without pressing one of its buttons. */
    public static final int BUTTON_TYPE_CANCEL = -1;

    private static WebDialog INSTANCE;

    private Dialog webViewDialog;
    private Callback<JsonObject> callback;
    private boolean webDialogIsShown;

    private WebDialog() {
        EventBus.getInstance().register(this);
    }

    public static synchronized WebDialog getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WebDialog();
        }
        return INSTANCE;
    }

    /** The dialog shown now, or null. */
    public Dialog getWebViewDialog() {
        return webViewDialog;
    }

    public boolean isWebDialogIsShown() {
        return webDialogIsShown;
    }

    /** Answers the open dialog's callback with the default value (no button, no selection); once. */
    public void returnDefaultValue() {
        Callback<JsonObject> pending = callback;
        callback = null;
        if (pending != null) {
            JsonObject value = new JsonObject();
            value.addProperty("buttonType", BUTTON_TYPE_CANCEL);
            pending.callback(value);
        }
    }

    /** Closes the dialog, if one is open, and forgets it and its callback. */
    public void resetWebDialogs() {
        if (webViewDialog != null && webViewDialog.isShowing()) {
            webViewDialog.dismiss();
        }
        webViewDialog = null;
        callback = null;
        webDialogIsShown = false;
    }

    /** The back key closes a shown dialog without a choice. */
    @Subscribe
    public void onBackPressed(OnBackPressedEvent event) {
        if (webDialogIsShown) {
            returnDefaultValue();
            resetWebDialogs();
        }
    }
}
