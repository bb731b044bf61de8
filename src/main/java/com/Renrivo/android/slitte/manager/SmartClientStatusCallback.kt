/*
 * Handles the response that lists the available servers. It stores the JSON array on the login
 * manager, rebuilds the shared davidSiteId-to-endpoint map, publishes the map to the app and
 * starts probing from the first server through checkSmartClientServer. An empty list, a missing
 * body, a non-success status or any exception while parsing disables the smart client instead. A
 * network failure posts a StatusRetryRunnable built from this callback after 5000 ms.
 */
package com.Renrivo.android.slitte.manager

import android.os.Handler
import android.os.Looper

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.utilities.logger.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray

class SmartClientStatusCallback(private val loginManager: LoginManager) : Callback{
    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).postDelayed(
            StatusRetryRunnable(
                this
            ), 5000
        )
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                if (response.body == null) {
                    loginManager.disableSmartClient()
                } else {
                    // serversResponse is replaced even when the new array turns out to be empty.
                    loginManager.serversResponse = JSONArray(response.body!!.string())
                    if (loginManager.serversResponse!!.length() > 0) {
                        // The map is cleared only when the list has entries, so an empty response
                        // keeps the previous map. If a davidSiteId appears twice, its last
                        // endpoint wins.
                        LoginManager.serversMap.clear()
                        for (i in 0 until loginManager.serversResponse!!.length()) {
                            val jsonObject = loginManager.serversResponse!!.getJSONObject(i)
                            LoginManager.serversMap[jsonObject.getString("davidSiteId")] =
                                jsonObject.getString(
                                    "endpoint"
                                )
                        }
                        SlitteApp.setDavidServers(LoginManager.serversMap)
                        // The preference records that servers have been seen; the bottom
                        // navigation is rebuilt only on its first change from false to true.
                        val davidWasActiveBefore =
                            Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DAVID3_AVAILABLE", false)
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_DAVID3_AVAILABLE", true)
                        if (!davidWasActiveBefore) {
                            val slitteActivity = SlitteActivity.getInstance()
                            slitteActivity?.setBottomNavigationItemsV2()
                        }
                        // Probing restarts at index 0, and the early return skips the NO_SERVER
                        // warning below.
                        loginManager.serverIndex = 0
                        loginManager.checkSmartClientServer()
                        return
                    } else {
                        loginManager.disableSmartClient()
                    }
                }
            } else {
                response.close()
                loginManager.disableSmartClient()
            }
        } catch (ex: Exception) {
            // Any exception, such as a missing davidSiteId or endpoint key, disables the smart
            // client.
            loginManager.disableSmartClient()
            Log.e(
                "checkSmartClientStatus", ex, "SmartClientStatus request NO_SERVER",
                loginManager.logData
            )
        }
        Log.w("checkSmartClientStatus", "SmartClientStatus request NO_SERVER", loginManager.logData)
    }
}
