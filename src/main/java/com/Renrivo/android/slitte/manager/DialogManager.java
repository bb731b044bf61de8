package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.StringRes;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's own dialogs over an activity.
 */
public class DialogManager {

    /**
     * Shows a dialog with an optional title, a message and two buttons; each button runs its
     * listener (none for a null one) and closes the dialog. Only a cancelable dialog closes on back
     * or a touch outside.
     */
    public static void show(Activity activity, String title, String message, String positiveText,
                                   View.OnClickListener positiveListener, String negativeText,
                                   View.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, null)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.dismiss();
            positiveListener.onClick(view);
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            dialog.dismiss();
            if (negativeListener != null) {
                negativeListener.onClick(view);
            }
        });
    }

    /**
     * Shows a message with one OK button, which closes the dialog and runs the listener (none for
     * a null one). Only a cancelable dialog closes on back or a touch outside.
     */
    public static void showOkDialog(Activity activity, String message, View.OnClickListener okListener, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            dialog.dismiss();
            if (okListener != null) {
                okListener.onClick(view);
            }
        });
    }

    /** How long an input dialog that closes by itself stays open, in ms. */
    static final long INPUT_DIALOG_AUTOMATIC_CLOSE_TIME = 10_000;

    /**
     * Asks for a hidden text (a password) under the title: OK answers the callback with the text,
     * Cancel, back or a touch outside with null. With automaticClose the dialog closes by itself
     * (as cancelled) INPUT_DIALOG_AUTOMATIC_CLOSE_TIME after it opened.
     */
    public static void showInputDialog(Activity activity, @StringRes int title, IValueCallback<String> callback, boolean automaticClose) {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        boolean[] answered = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    answered[0] = true;
                    callback.callback(input.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(d -> {
                    if (!answered[0]) {
                        answered[0] = true;
                        callback.callback(null);
                    }
                })
                .create();
        dialog.show();
        if (automaticClose) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }, INPUT_DIALOG_AUTOMATIC_CLOSE_TIME);
        }
    }
}
