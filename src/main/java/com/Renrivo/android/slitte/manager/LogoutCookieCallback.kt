package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.data.Callback
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

/**
 * The result of removing the web views' cookies at logout (RemoveCookiesThread).
 */
object LogoutCookieCallback : Callback<Boolean?> {

    override fun callback(value: Boolean?) {
        Log.v(LoginManager.TAG, "delete_cookies done", LogData().add("removed", value))
    }
}
