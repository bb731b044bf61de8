package com.Renrivo.android.slitte.manager

/**
 * Asks for the mail-server list again after the request failed (SmartClientStatusCallback). The
 * status is still REQUESTED then, so the request is forced.
 */
class StatusRetryRunnable(private val callback: SmartClientStatusCallback) : Runnable {

    override fun run() {
        LoginManager.getInstance()?.checkSmartClientStatus(true)
    }
}
