package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.StartLoginActivity

/**
 * Shows the login screen's small wait cursor while a sign-in goes on.
 */
class ShowWaitCursorRunnable(private val activity: StartLoginActivity) : Runnable {

    override fun run() {
        activity.showSmallWaitCursor()
    }
}
