package com.Renrivo.android.slitte.manager

/**
 * Probes the next mail server after one answered with an error (SmartClientServerCallback).
 */
class ServerSwitchRunnable(private val callback: SmartClientServerCallback) : Runnable {

    override fun run() {
        LoginManager.getInstance()?.checkSmartClientServer()
    }
}
