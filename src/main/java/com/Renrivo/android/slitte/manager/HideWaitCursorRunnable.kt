package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.StartLoginActivity

/**
 * Hides the login screen's small wait cursor when a sign-in failed or was cancelled.
 */
class HideWaitCursorRunnable(private val activity: StartLoginActivity) : Runnable {

    override fun run() {
        activity.hideSmallWaitCursor()
    }
}
