/*
 * Reacts to a boolean result by recording the current time as the last check-in dialog display and
 * then opening a dialog with the configured check-in notice, whose confirm click runs
 * CheckInDialogAction for the same activity.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

class CheckInDialogCallback(private val activity: SlitteActivity) : IValueCallback<Boolean> {

    override fun callback(value: Boolean?) {
        // Both null and false return here, so neither the timestamp nor the dialog is produced.
        if (value != true) {
            return
        }

        Preferences.setPreference(SlitteApp.appContext, "PREFERENCES_LAST_CHECKIN_DIALOG_SHOW", System.currentTimeMillis())
        DialogManager.show(activity, null, SettingsManager.getINSTANCE().checkInNotice, "CheckIn",
                CheckInClickListener(CheckInDialogAction(activity)), activity.resources.getString(R.string.cancel), null, false)
    }
}
