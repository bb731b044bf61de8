/*
 * Each intent names one data type. onHandleIntent fetches the matching JSON with blocking
 * HttpURLConnection calls on the worker thread, parses it with Gson and hands it to the manager
 * singletons. Settings and Tabs each fetch one document and All fetches both, while Suffixes
 * fetches the suffix list and copies each suffix onto a tapp TabManager already holds. After any
 * type that raised no exception, even one that fetched nothing, the main screen is asked through
 * its UI handler to reload its tabs. Push settings load separately, only with a web token, for the
 * User type or when the extra asks for them.
 */
package com.Renrivo.android.slitte.service

import android.app.IntentService
import android.content.Intent
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tobit.utilities.logger.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads the site's settings and tapps from the server into SettingsManager and TabManager, then
 * has the main screen show the tapps.
 */
@Suppress("DEPRECATION")
class SlitteDataService : IntentService("SlitteDataService") {

    /**
     * Builds and reads the intents this service handles; the type travels as a Serializable extra.
     */
    object DataIntentFactory {
        private const val EXTRA_DATA_TYPE = "EXTRA_DATA_TYPE"

        @JvmStatic
        fun createDataRequestIntent(type: Globals.eDataTypes): Intent =
            Intent(SlitteApp.appContext, SlitteDataService::class.java).putExtra(EXTRA_DATA_TYPE, type)

        private const val EXTRA_DATA_PARAM = "EXTRA_DATA_PARAM"

        /** [param]: for Suffixes, the tapp whose badge to load (0: every tapp). */
        @JvmStatic
        fun createDataRequestIntent(type: Globals.eDataTypes, param: Int): Intent =
            createDataRequestIntent(type).putExtra(EXTRA_DATA_PARAM, param)

        /**
         * A missing intent or extra reads as 0, which the Suffixes branch takes to mean every
         * tapp.
         */
        internal fun getParam(intent: Intent?): Int = intent?.getIntExtra(EXTRA_DATA_PARAM, 0) ?: 0

        /**
         * A missing intent, a missing extra or a value of another class falls back to All, so such
         * an intent loads both settings and tapps.
         */
        internal fun getType(intent: Intent?): Globals.eDataTypes =
            intent?.getSerializableExtra(EXTRA_DATA_TYPE) as? Globals.eDataTypes ?: Globals.eDataTypes.All
    }

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        val type = DataIntentFactory.getType(intent)
        // One try covers every fetch, so under All a failed settings load also skips the tapps
        // load and the tab reload.
        try {
            if (type == Globals.eDataTypes.Settings || type == Globals.eDataTypes.All) {
                SettingsManager.getINSTANCE().setSettings(
                    Gson().fromJson(get("settings"), SettingsManager.Settings::class.java)
                )
            }
            if (type == Globals.eDataTypes.Tabs || type == Globals.eDataTypes.All) {
                TabManager.getINSTANCE().setTapps(
                    Gson().fromJson(get("tapps"), object : TypeToken<ArrayList<Tab>>() {}.type)
                )
            }
            if (type == Globals.eDataTypes.Suffixes) {
                val tappId = DataIntentFactory.getParam(intent)
                val suffixes: ArrayList<Tab> = Gson().fromJson(get("suffixes"), object : TypeToken<ArrayList<Tab>>() {}.type)
                // Tapps that TabManager does not hold are skipped by the safe call. For example,
                // param 7 copies only the entry whose tappID is 7, while 0 copies every entry.
                suffixes.filter { tappId == 0 || it.tappID == tappId }
                    .forEach { TabManager.getINSTANCE().getTapp(it.tappID)?.suffix = it.suffix }
            }
            SlitteActivity.UIHandler?.post { SlitteActivity.instance?.loadTabs() }
        } catch (e: Exception) {
            Log.e(TAG, e, "loading $type failed")
        }
        // This sits outside the try above, so a failed data load does not stop the push settings
        // from loading.
        if (type == Globals.eDataTypes.User) {
            loadPushSettings(false)
        }
        // The extra defaults to 0, so only an explicit 1 loads the sites too. A User intent with
        // that extra loads the site's push settings twice.
        if (intent?.getIntExtra(EXTRA_GET_MYCHAYNS_PUSH, 0) == 1) {
            loadPushSettings(true)
        }
    }

    /** Loads the logged-in user's push settings of the site's push types and, with [withSites], of his sites. */
    private fun loadPushSettings(withSites: Boolean) {
        val loginManager = LoginManager.getInstance()
        // Without a logged-in user's token nothing is fetched, and the stored push settings stay
        // unchanged.
        val token = (if (loginManager != null && loginManager.isLoggedIn) loginManager.webToken else null) ?: return
        try {
            val settings: ArrayList<PushSetting> = Gson().fromJson(
                getWithToken(String.format(SettingsManager.PUSH_SETTINGS_URL, SlitteApp.siteID), token),
                object : TypeToken<ArrayList<PushSetting>>() {}.type
            )
            SettingsManager.getINSTANCE().setPushSettings(settings)
            // Site push data are fetched only after the site's push settings were stored, so a
            // failure there leaves those settings already set.
            if (!withSites) {
                return
            }
            val sites: ArrayList<MyChaynsPushData> = Gson().fromJson(
                getWithToken(MyChaynsPushManager.MY_CHAYNS_PUSH_URL, token),
                object : TypeToken<ArrayList<MyChaynsPushData>>() {}.type
            )
            MyChaynsPushManager.getINSTANCE().setMyChaynsPushDatas(MyChaynsPushDatas(sites))
        } catch (e: Exception) {
            Log.e(TAG, e, "loading push settings failed")
        }
    }

    /**
     * Works like get but sends a bearer token and takes a full url, which still passes through
     * SlitteApp.serverUrl. Any answer but 200 throws, and the caller's catch logs it.
     */
    private fun getWithToken(url: String, token: String): String {
        val connection = URL(SlitteApp.serverUrl(url)).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("$url answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun get(what: String): String {
        // For example, what "tapps" and site id 123 give SERVER/123/tapps, which is then passed
        // through serverUrl.
        val url = SlitteApp.serverUrl("$SERVER/${SlitteApp.siteID}/$what")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("$url answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "SlitteDataService"
        /** Extra: 1 loads the user's push settings too (the notification settings screen). */
        private const val EXTRA_GET_MYCHAYNS_PUSH = "GET_MYCHAYNS_PUSH"
        private const val SERVER = "https://webapi.vendor.example/AppData/v1"
    }
}
