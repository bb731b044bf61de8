package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.browser.customtabs.CustomTabsIntent
import android.view.WindowManager
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.helpers.setupAppCenterSdk
import com.Renrivo.android.slitte.utils.Preferences
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONObject

class SlitteApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        appModeSettings = AppModeSettings.load(this)
        registerActivityLifecycleCallbacks(foregroundTracker)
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

        /** The UUID of the GATT service the app's BLE server offers, or null when the app offers none. */
        fun bleServiceUuid(): String? =
            appContext?.getString(R.string.ble_service_uuid)?.takeIf { it.isNotEmpty() }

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

        /** The site's colour, in which the app draws its own buttons and icons. */
        @get:JvmName("defaultColorSchemeColorValue")
        val defaultColorSchemeColor: Int
            get() = ColorManager.getINSTANCE().menuActiveIcon

        fun getDefaultColorSchemeColor(): Int = defaultColorSchemeColor

        /** The height of the system navigation bar in pixels: 48 dp with buttons, less with gestures, 0 without one. */
        fun getNavigationBarHeight(): Int {
            val resources = appContext?.resources ?: return 0
            val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (id > 0) resources.getDimensionPixelSize(id) else 0
        }

        /**
         * How much higher the activity's content starts than in a normal window: the status bar's
         * height when the window lays out under it (FLAG_LAYOUT_IN_SCREEN), else 0. Added to a top
         * margin, it keeps a view clear of the status bar.
         */
        fun getNavigationBarOffset(activity: Activity): Int {
            if (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN == 0) {
                return 0
            }
            val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
        }

        /** The screen's height in pixels. */
        fun getScreenHeight(): Int = appContext?.resources?.displayMetrics?.heightPixels ?: 0

        private const val PREF_DAVID3_DEFAULT_SERVER = "PREF_DAVID3_DEFAULT_SERVER"
        private const val PREF_DAVID3_SERVERS = "PREF_DAVID3_SERVERS"

        /** Whether users may log in and out on this device. */
        var appModeSettings = AppModeSettings()

        /** True when Google Play services can be used (Google sign-in). */
        @get:JvmName("isGooglePlayServicesAvailableValue")
        val isGooglePlayServicesAvailable: Boolean
            get() = checkGooglePlayAvailability()

        fun isGooglePlayServicesAvailable(): Boolean = isGooglePlayServicesAvailable

        /** Opens the URL in a Custom Tab over the activity; as a new task with [newTask] or without an activity. */
        fun openCustomTabIntent(activity: Activity?, newTask: Boolean, url: String?) {
            val context: Context = activity ?: appContext ?: return
            if (url.isNullOrEmpty()) {
                return
            }
            val customTabsIntent = CustomTabsIntent.Builder().setShowTitle(true).build()
            if (newTask || activity == null) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            customTabsIntent.launchUrl(context, Uri.parse(url))
        }

        /** The User-Agent of the app's requests to the account service (AirdentifyManager): the app, its version and the device. */
        fun getUserAgent(): String = getDavid3UserAgent(true)

        /** The User-Agent of the requests to the mail servers: the app and its version, with the device when [withDevice]. */
        fun getDavid3UserAgent(withDevice: Boolean): String {
            val context = appContext
            val version = try {
                context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
            } catch (e: Exception) {
                null
            } ?: "0"
            val agent = "SlitteApp/$version (${context?.packageName})"
            return if (withDevice) "$agent Android/${Build.VERSION.RELEASE} ${Build.MANUFACTURER} ${Build.MODEL}" else agent
        }

        /** The mail server (its davidSiteId) that answered last; LoginManager probes it first. */
        val defaultServer: String?
            get() = appContext?.let { Preferences.getPreference(it, PREF_DAVID3_DEFAULT_SERVER, null as String?) }

        fun setDefaultServer(serverId: String?) {
            appContext?.let { Preferences.setPreference(it, PREF_DAVID3_DEFAULT_SERVER, serverId) }
        }

        /** The user's mail servers as last listed: davidSiteId to endpoint (a base URL ending in "/"). */
        val davidServersPref: Map<String, String>?
            get() {
                val json = appContext?.let { Preferences.getPreference(it, PREF_DAVID3_SERVERS, null as String?) } ?: return null
                val servers = JSONObject(json)
                return servers.keys().asSequence().associateWith { servers.getString(it) }
            }

        fun setDavidServers(servers: Map<String, String>) {
            appContext?.let { Preferences.setPreference(it, PREF_DAVID3_SERVERS, JSONObject(servers).toString()) }
        }

        /** Set once the login state is known: the site's data is then to be loaded. */
        private var isSplashscreenGetSlitteData = false

        fun setIsSplashscreenGetSlitteData(value: Boolean) {
            isSplashscreenGetSlitteData = value
        }

        fun setStatusBarColor(activity: Activity?, color: Int) {
            activity?.runOnUiThread(StatusBarColorTask(activity, color))
        }

        fun setStatusBarTextColor(activity: Activity?, isDark: Boolean) {
            activity?.runOnUiThread(StatusBarTextColorTask(isDark, activity, activity.window.decorView))
        }

        /** The activity turns with the device while the system's auto-rotate is on; else it stays upright. */
        fun setActivityRotation(activity: Activity) {
            val autoRotate = android.provider.Settings.System.getInt(activity.contentResolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1
            activity.requestedOrientation = if (autoRotate) ActivityInfo.SCREEN_ORIENTATION_FULL_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        /** The status bar in the bars' dark or light colour. */
        fun setStatusBarColor(activity: Activity?, isDark: Boolean) {
            val context = activity ?: return
            setStatusBarColor(activity, ContextCompat.getColor(context,
                if (isDark) R.color.custom_bootom_nav_bar_background_dark_mode else R.color.custom_bootom_nav_bar_background_light_mode))
        }

        /** The status bar's height in pixels (0 when unknown). */
        val statusBarHeight: Int
            get() {
                val resources = appContext?.resources ?: return 0
                val id = resources.getIdentifier("status_bar_height", "dimen", "android")
                return if (id > 0) resources.getDimensionPixelSize(id) else 0
            }

        /** The tapp the user sees now (set by the tapp's view when it is resumed in the main screen). */
        var currentTappId = 0

        /** True while one of the app's activities is started (visible). */
        var isActivityInForeground = false
            private set

        private var startedActivities = 0

        /** Counts the started activities, so the app knows whether it is in the foreground. */
        private val foregroundTracker = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
                isActivityInForeground = true
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities = maxOf(0, startedActivities - 1)
                isActivityInForeground = startedActivities > 0
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
    }
}
