/*
 * Opens a login session with the given alias and password through LoginManager, then schedules
 * ScreenShotResetRunnable 10 seconds later.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.manager.LoginManager

// Versuche Session für Screenshots
internal class ScreenShotSessionRunnable(private val activity: SlitteActivity, private val loginAlias: String?, private val loginPassword: String?) : Runnable {
    override fun run() {
        val loginManager = LoginManager.getInstance()!!

        loginManager.openTobitSession(null, null, loginAlias, loginPassword)
        // If UIHandler is null, postDelayed is never called and the reset is not scheduled.
        SlitteActivity.UIHandler?.postDelayed(ScreenShotResetRunnable(this), 10000)
    }
}
