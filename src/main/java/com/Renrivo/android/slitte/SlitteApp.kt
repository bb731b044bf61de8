package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.helpers.setupAppCenterSdk
import com.Renrivo.android.slitte.utils.Preferences
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class SlitteApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        setupAppCenterSdk(this)
    }

    companion object {
        /** The setting that points every server URL the code names at one server (scheme and host). */
        const val PREF_SERVER_URL = "PREF_SERVER_URL"

        @get:JvmName("appContextValue")
        var appContext: Context? = null

        fun getAppContext(): Context? = appContext

        /** This build shows every tapp of the site in its own view. */
        @get:JvmName("isChaynsAppValue")
        val isChaynsApp = true

        fun isChaynsApp(): Boolean = isChaynsApp

        /** The number of items that fit in the bottom bar. */
        val maxNumberOfItems = 5

        /** The tapps of the "more" view: those that don't fit in the bottom bar. */
        val myChaynsMoreViewTapps = ArrayList<Tab>()

        val siteID: String
            get() = appContext!!.getString(R.string.site_id1) + "-" + appContext!!.getString(R.string.site_id2)

        fun isDarkModeOn(context: Context?): Boolean =
            context != null && context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

        fun checkGooglePlayAvailability(): Boolean {
            val context = appContext ?: return false
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }

        /** The given URL on the server that PREF_SERVER_URL names, or the URL as it is while that is not set. */
        fun serverUrl(url: String): String {
            val server = appContext?.let { Preferences.getPreference(it, PREF_SERVER_URL, null as String?) } ?: return url
            return url.replaceFirst(Regex("^https?://[^/]+"), server.trimEnd('/'))
        }

        fun setStatusBarColor(activity: Activity?, color: Int) {
            activity?.runOnUiThread(StatusBarColorTask(activity, color))
        }

        fun setStatusBarTextColor(activity: Activity?, isDark: Boolean) {
            activity?.runOnUiThread(StatusBarTextColorTask(isDark, activity, activity.window.decorView))
        }
    }
}
