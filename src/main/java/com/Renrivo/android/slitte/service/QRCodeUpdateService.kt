/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads the web token from
 * LoginManager, then either clears the stored tickets or fetches them with a blocking OkHttp call
 * and stores the raw response text unchanged.
 */
package com.Renrivo.android.slitte.service

import android.app.IntentService
import android.content.Intent
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Keeps the user's QR tickets (the codes he shows at the entrance) in the settings
 * (PREF_QR_TICKETS): loads them from the server while he is logged in, forgets them otherwise.
 * Started by LoginManager at login and logout.
 */
@Suppress("DEPRECATION")
class QRCodeUpdateService : IntentService("QRCodeUpdateService") {

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        val loginManager = LoginManager.getInstance()
        // A missing LoginManager, a logged-out user or a null web token all lead to the same
        // branch, which clears the stored tickets so that no old tickets outlive a logout.
        val token = if (loginManager != null && loginManager.isLoggedIn) loginManager.webToken else null
        if (token == null) {
            Preferences.setPreference(this, PREF_QR_TICKETS, null as String?)
            return
        }
        val request = Request.Builder()
            .url(SlitteApp.serverUrl(TICKETS_URL))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .build()
        try {
            // execute() blocks, which suits the worker thread, and use closes the response on
            // every path. On a non-2xx answer the stored tickets are kept as they were.
            OkHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful && response.body != null) {
                    Preferences.setPreference(this, PREF_QR_TICKETS, response.body!!.string())
                } else {
                    Log.w(TAG, "loading QR tickets refused", LogData().add("code", response.code))
                }
            }
        } catch (e: Exception) {
            // Network and I/O failures are only logged, and the previously stored tickets stay.
            Log.w(TAG, e, "loading QR tickets failed")
        }
    }

    companion object {
        private const val TAG = "QRCodeUpdateService"
        private const val TICKETS_URL = "https://webapi.vendor.example/QrCodeService/v1/tickets"
        const val PREF_QR_TICKETS = "PREF_QR_TICKETS"
    }
}
