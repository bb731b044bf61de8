package com.Renrivo.android.slitte.thread

import android.webkit.CookieManager
import com.Renrivo.android.chayns.calls.data.Callback
import com.tobit.utilities.logger.Log

/**
 * Removes every cookie of the web views (at logout) off the main thread, then calls back with
 * whether that worked.
 */
class RemoveCookiesThread(private val callback: Callback<Boolean?>) : Thread("RemoveCookiesThread") {

    override fun run() {
        val removed = try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeSessionCookies(null)
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            true
        } catch (e: Exception) {
            Log.w("RemoveCookiesThread", e, "removing cookies failed")
            false
        }
        callback.callback(removed)
    }
}
