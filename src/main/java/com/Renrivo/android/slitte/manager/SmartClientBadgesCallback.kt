/*
 * Handles the reply to the inbox's unread-count request. A successful JSON reply sets
 * LoginManager.badgesText to the count, or to null when it is zero or less. Then, on the main
 * thread, the text becomes the suffix of the tapp with id R.integer.david3_tappid and the bottom
 * bar's badges are refreshed. Failed requests and unreadable replies are only logged and change
 * nothing.
 */
package com.Renrivo.android.slitte.manager

import android.os.Handler
import android.os.Looper
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The mail server's unread count of the inbox (LoginManager.updateSmartClientBadges): it becomes
 * badgesText and the badge of the mail tapp in the bottom bar (none for 0).
 */
class SmartClientBadgesCallback(private val loginManager: LoginManager) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.w("updateSmartClientBadges", e, "request failed", loginManager.logData)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns.
        response.use {
            if (!it.isSuccessful || it.body == null) {
                Log.w("updateSmartClientBadges", "request not successful", LogData().add("code", it.code))
                return
            }
            try {
                // A missing field counts as 0: {"unreadItemCount": 3} gives "3", and {} gives
                // null.
                val unread = JSONObject(it.body!!.string()).optInt("unreadItemCount", 0)
                loginManager.badgesText = if (unread > 0) unread.toString() else null
            } catch (e: Exception) {
                Log.e("updateSmartClientBadges", e, "response is no unread count")
                return
            }
        }
        // Read before posting, so the main-thread block shows this reply's text.
        val badgesText = loginManager.badgesText
        Handler(Looper.getMainLooper()).post {
            // Without an app context the badge is left as it is.
            val david3TappId = SlitteApp.appContext?.resources?.getInteger(R.integer.david3_tappid) ?: return@post
            TabManager.getINSTANCE().getTapp(david3TappId)?.suffix = Tab.Suffix(badgesText)
            SlitteActivity.instance?.setBottomTabBadges()
        }
    }
}
