/*
 * Adjusts status bar icon contrast by writing system UI flags onto the activity's content view
 * when run.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.view.View

class StatusBarTextColorTask
(private val isDark: Boolean, private val activity: Activity, private val decorView: View) : Runnable {

    override fun run() {
        // Dark clears only the light-status-bar bit from the decor view's flags; otherwise the
        // content view gets that bit alone.
        if (isDark) {
            @Suppress("DEPRECATION")
            activity.findViewById<View>(android.R.id.content).systemUiVisibility = decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            @Suppress("DEPRECATION")
            activity.findViewById<View>(android.R.id.content).systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}
