package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.events.OnBackPressedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

    /**
     * Shows a dialog over the activity from the config (a JSON object as Gson maps and lists):
     * "message"; "list" of {"name", "isSelected", "value"} entries, checkable when "multiselect";
     * "buttons" of {"text", "buttonType"} (1: positive, -1: negative). A button answers the callback
     * with {"buttonType": n, "selection": [entries checked, each {"value": v, "name": n}]}; closed
     * otherwise, with the default value. Any open web dialog is answered with its default value and
     * closed first. The dialog keeps its size and dim and has no title (fullscreen, noDim and title
     * are not taken).
     *
     * @param cancelable          a tap outside the dialog closes it (as without a choice)
     * @param onDismissListener   told when the dialog is gone, or null
     */
    public void createWebDialog(Activity activity, Callback<JsonObject> callback, boolean fullscreen, boolean cancelable,
                                boolean noDim, String title, Object config, DialogInterface.OnDismissListener onDismissListener) {
        returnDefaultValue();
        resetWebDialogs();

        JsonObject data = new Gson().toJsonTree(config).getAsJsonObject();
        final JsonArray list = data.has("list") ? data.getAsJsonArray("list") : new JsonArray();
        final boolean multiselect = data.has("multiselect") && data.get("multiselect").getAsBoolean();
        final boolean[] selected = new boolean[list.size()];
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            JsonObject entry = list.get(i).getAsJsonObject();
            names[i] = entry.has("name") ? entry.get("name").getAsString() : "";
            selected[i] = entry.has("isSelected") && entry.get("isSelected").getAsBoolean();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (data.has("message") && !data.get("message").getAsString().isEmpty()) {
            builder.setMessage(data.get("message").getAsString());
        }
        if (multiselect) {
            builder.setMultiChoiceItems(names, selected, (dialog, which, isChecked) -> selected[which] = isChecked);
        }
        if (data.has("buttons")) {
            for (JsonElement element : data.getAsJsonArray("buttons")) {
                JsonObject button = element.getAsJsonObject();
                final int buttonType = button.get("buttonType").getAsInt();
                String text = button.has("text") ? button.get("text").getAsString() : "";
                DialogInterface.OnClickListener onClick = (dialog, which) -> answer(buttonType, list, selected);
                if (buttonType == 1) {
                    builder.setPositiveButton(text, onClick);
                } else {
                    builder.setNegativeButton(text, onClick);
                }
            }
        }
        builder.setOnCancelListener(dialog -> {
            returnDefaultValue();
            resetWebDialogs();
        });
        builder.setOnDismissListener(onDismissListener);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        this.callback = callback;
        webViewDialog = dialog;
        webDialogIsShown = true;
        dialog.show();
    }

    /** Answers the callback with the button and the checked entries, and closes the dialog. */
    private void answer(int buttonType, JsonArray list, boolean[] selected) {
        JsonObject result = new JsonObject();
        result.addProperty("buttonType", buttonType);
        JsonArray selection = new JsonArray();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                JsonObject entry = list.get(i).getAsJsonObject();
                JsonObject chosen = new JsonObject();
                chosen.add("value", entry.get("value"));
                chosen.add("name", entry.get("name"));
                selection.add(chosen);
            }
        }
        result.add("selection", selection);
        Callback<JsonObject> pending = callback;
        callback = null;
        resetWebDialogs();
        if (pending != null) {
            pending.callback(result);
        }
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
