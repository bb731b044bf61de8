/*
 * Handles the result of a reachability request to the entry of the login manager's server list
 * selected by serverIndex. A successful response with a body marks the smart client ACTIVE, makes
 * the server the default and reconnects the badges socket. A network failure advances serverIndex
 * and calls checkSmartClientServer again, so servers are tried in list order. When the list runs
 * out, the status becomes SERVER_NOT_REACHABLE and a delayed retry wraps back to the first server.
 * SSL handshake failures take their own path: an entry with serverStatus 3 is marked ACTIVE if its
 * endpoint matches one in serversMap. The LoginManager state involved (serversResponse,
 * serverIndex, smartClientStatus, logData) is read and written from OkHttp callback threads and
 * the main looper.
 */
package com.Renrivo.android.slitte.manager

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager.SmartClientStatus
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogstashData

import java.io.IOException

import javax.net.ssl.SSLHandshakeException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SmartClientServerCallback(private val loginManager: LoginManager) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (e is SSLHandshakeException) {
            try {
                Log.i(
                    "checkSmartClientServer", e, "SSLHandshakeException self-signed certificate",
                    loginManager.logData
                )
                // serversResponse must be non-null and serverIndex in range. Any exception in this
                // block, such as a missing key, drops to the catch below, which only prints a
                // stack trace.
                SlitteApp.setDefaultServer(
                    loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex)
                        .getString("davidSiteId")
                )
                val endpoint = loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex)
                    .getString("endpoint")
                // Only entries whose serverStatus equals 3 get the same-server check; for any
                // other value the status stays as it was and only the warning below is logged.
                if (loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex).getInt("serverStatus") == 3) {
                    // Look for the endpoint among the known servers
                    var wasFromSameServer = false
                    // Compares the endpoint case-insensitively against every value in serversMap,
                    // ignoring the keys, and stops at the first match.
                    val iterator = LoginManager.serversMap.entries.iterator()
                    while (iterator.hasNext()) {
                        val (_, value) = iterator.next()
                        if (value.equals(endpoint, ignoreCase = true)) {
                            wasFromSameServer = true
                            break
                        }
                    }
                    if (wasFromSameServer) {
                        Log.i(
                            "checkSmartClientServer",
                            "self-signed certificate is from same server",
                            loginManager.logData
                        )
                        loginManager.smartClientStatus = SmartClientStatus.ACTIVE
                    } else {
                        Log.i(
                            "checkSmartClientServer", e,
                            "self-signed certificate is from other server, trying with next server...",
                            loginManager.logData
                        )
                        // Example: with three servers and serverIndex 1, the index moves to 2 and
                        // the check runs again; at index 2 there is no next server, so the status
                        // becomes SERVER_NOT_REACHABLE and no retry is scheduled.
                        if (loginManager.serverIndex + 1 < loginManager.serversResponse!!.length()) {
                            loginManager.serverIndex++
                            loginManager.checkSmartClientServer()
                        } else {
                            Log.i(
                                "checkSmartClientServer", e,
                                "self-signed certificate is from other server, no more servers",
                                loginManager.logData
                            )
                            loginManager.smartClientStatus = SmartClientStatus.SERVER_NOT_REACHABLE
                        }
                    }
                }
            } catch (ex: Exception) {
                try {
                    e.printStackTrace()
                } catch (exc: Exception) {
                    e.printStackTrace()
                }
            }
            // Logged for every handshake failure, after whichever branch above ran.
            Log.w("checkSmartClientServer", e, "SSLHandshakeException", loginManager.logData)
        } else {
            // logData is created lazily so the Server-Id can be attached, tagged with personID
            // when one is set.
            if (loginManager.logData == null) {
                loginManager.logData = LogstashData()
                if (!TextUtils.isEmpty(loginManager.personID)) {
                    loginManager.logData!!.setPersonId(loginManager.personID!!)
                }
            }
            try {
                // A failure to read this entry is only logged and does not stop the server
                // fallback below.
                loginManager.logData!!.add(
                    "Server-Id",

                    loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex)
                        .getString("davidSiteId")

                    )
            } catch (ex: Exception) {
                Log.w(
                    "checkSmartClientServer", ex, "request failed SERVER_NOT_REACHABLE",
                    loginManager.logData
                )
            }
            Log.w("checkSmartClientServer", e, "request failed SERVER_NOT_REACHABLE", loginManager.logData)
            // Example: with two servers, a failure at index 0 moves to index 1 at once; a failure
            // there sets SERVER_NOT_REACHABLE and schedules the delayed retry.
            if (loginManager.serverIndex + 1 < loginManager.serversResponse!!.length()) {
                loginManager.serverIndex++
                loginManager.checkSmartClientServer()
            } else {
                loginManager.smartClientStatus = SmartClientStatus.SERVER_NOT_REACHABLE
                // Retry later, wrapping around to the first server
                Handler(Looper.getMainLooper()).postDelayed({
                    // After 5000 ms the retry runs only if the user is still logged in and no
                    // later check has made the status ACTIVE. It advances serverIndex, or resets
                    // it to 0 once the last index is reached, and then runs the check again.
                    if (loginManager.isLoggedIn && loginManager.smartClientStatus !== SmartClientStatus.ACTIVE) {
                        if (loginManager.serverIndex + 1 < loginManager.serversResponse!!.length()) {
                            ++loginManager.serverIndex
                        } else {
                            loginManager.serverIndex = 0
                        }
                        loginManager.checkSmartClientServer()
                    }
                }, 5000)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                // A successful response without a body returns here and leaves smartClientStatus
                // unchanged.
                if (response.body == null) {
                    return
                }
                response.body!!.close()
                loginManager.smartClientStatus = SmartClientStatus.ACTIVE
                // The default server is taken from loginManager.serverId, not from the
                // serversResponse entry at serverIndex.
                SlitteApp.setDefaultServer(loginManager.serverId)
                val slitteActivity = SlitteActivity.getInstance()
                slitteActivity?.connectBadgesSocket()
                return
            } else {
                response.close()
                // On a non-success status, the shared client's pooled connections are evicted and
                // its cache closed before the status is set to INACTIVE.
                loginManager.mOkHttpClient!!.connectionPool.evictAll()
                loginManager.mOkHttpClient!!.cache?.close()
                loginManager.smartClientStatus = SmartClientStatus.INACTIVE
                try {
                    if (loginManager.logData == null) {
                        loginManager.logData = LogstashData()
                    }
                    loginManager.logData!!.add(
                        "Server-Id",
                        loginManager.serversResponse!!.getJSONObject(loginManager.serverIndex)
                            .getString("davidSiteId")
                    )
                        .add("code", response.code)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // A bad status moves to the next server only when one exists, posting a
                // ServerSwitchRunnable built from this callback after 1000 ms. On the last server
                // nothing further is scheduled.
                if (loginManager.serversResponse!!.length() > loginManager.serverIndex + 1) {
                    loginManager.serverIndex++
                    Handler(Looper.getMainLooper())
                        .postDelayed(ServerSwitchRunnable(this), 1000)
                }
            }
        } catch (ex: Exception) {
            // Any exception in this handler, including a null mOkHttpClient or serversResponse,
            // resets the status to NOT_SET.
            loginManager.smartClientStatus = SmartClientStatus.NOT_SET
            Log.w(
                "checkSmartClientServer", ex, "response is not successful, server is INACTIVE",
                loginManager.logData
            )
        }
        // Reached after the non-success branch and after the catch, because the success path
        // returns early.
        Log.w(
            "checkSmartClientServer", "response is not successful, server is INACTIVE",
            loginManager.logData
        )
    }


}
