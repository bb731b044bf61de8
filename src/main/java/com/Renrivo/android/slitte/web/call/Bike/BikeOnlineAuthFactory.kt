/*
 * Fetches a bike-control auth answer from a web API for the logged-in user. executeAuth answers at
 * once when multi is set or no web token exists; otherwise it posts a JSON request on a new thread
 * and parses a 200 answer with Gson. Every outcome reaches the callback through a main-looper
 * Handler, so the callback is never run on the caller's stack.
 */
package com.Renrivo.android.slitte.web.call.Bike

import android.os.Handler
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult.BikeException
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.Gson
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.tobit.utilities.logger.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The bike control's online auth: the server gives the logged-in person's key for the bike
 * (POST {"authType", "bikeId", "body"} with the web token; qa asks the QA server). A search for
 * nearby bikes needs none. Answers on the main thread; a refusal comes as a BikeException with the
 * server's status.
 */
class BikeOnlineAuthFactory {

    fun executeAuth(multi: Boolean, authType: Int, bikeId: String?, body: JSONObject?, qa: Boolean,
                    callback: BikeControlAuthResponse.Callback) {
        // Even the early answers are posted through this handler, so callers always get their
        // answer later and on the main thread.
        val main = Handler(Looper.getMainLooper())
        if (multi) {
            main.post { callback.onResponseReceived(null) }
            return
        }
        val loginManager = LoginManager.getInstance()
        // The token is null both when there is no LoginManager and when nobody is logged in; both
        // cases end in the 401 answer below.
        val token = if (loginManager != null && loginManager.isLoggedIn) loginManager.webToken else null
        if (token == null) {
            main.post { callback.onError(BikeException(HttpURLConnection.HTTP_UNAUTHORIZED, "not logged in")) }
            return
        }
        // org.json's put with null drops the key, so body is given as JSONObject.NULL to keep
        // "body" present; a null bikeId does drop the "bikeId" key.
        val request = JSONObject().put("authType", authType).put("bikeId", bikeId).put("body", body ?: JSONObject.NULL)
        // The request runs off the main thread, where Android refuses network calls.
        Thread {
            try {
                val connection = URL(SlitteApp.serverUrl(if (qa) AUTH_URL_QA else AUTH_URL)).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Authorization", "Bearer $token")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(request.toString().toByteArray()) }
                    // Reading responseCode sends the request and waits for the status.
                    val status = connection.responseCode
                    // Only 200 counts as success; any other status, including other 2xx codes,
                    // reaches the callback as a BikeException carrying that status.
                    if (status == HttpURLConnection.HTTP_OK) {
                        val response = Gson().fromJson(connection.inputStream.bufferedReader().use { it.readText() }, BikeControlAuthResponse::class.java)
                        main.post { callback.onResponseReceived(response) }
                    } else {
                        main.post { callback.onError(BikeException(status, "online auth refused")) }
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "online auth failed")
                main.post { callback.onError(BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "online auth failed: " + e.message)) }
            }
        }.start()
    }

    companion object {
        private val TAG = BikeOnlineAuthFactory::class.java.simpleName
        const val AUTH_URL = "https://webapi.vendor.example/BikeControl/v1/auth"
        const val AUTH_URL_QA = "https://webapi-qa.vendor.example/BikeControl/v1/auth"
    }
}
