/*
 * Hosts the settings screen: onCreate mounts the preference fragment under a tag that onResume
 * later looks up, paints the background and publishes the instance through a static field that
 * onDestroy clears. It also holds a hidden gesture, where repeated taps on the app-mode menu item
 * open the app-mode settings screen. The taps must each come within two seconds of the previous
 * one. A password prompt comes first when one is configured. The tap threshold, password and
 * auto-close flag come from app mode settings that are re-read on every resume.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.WebDialog
import com.tobit.utilities.logger.Log

class SlittePreferenceActivity : BaseActivity() {

    /**
     * Taps counted toward the threshold; set back to 0 when the threshold is reached or when the
     * reset task fires.
     */
    private var m_appModeClickCount: Int = 0
    /**
     * Main-looper handler that schedules the reset task; it is created in onCreate, so scheduling
     * is skipped while it is null.
     */
    private var m_handler: Handler? = null
    /**
     * The pending reset task is kept so the next tap can cancel it before scheduling a fresh one.
     */
    private var m_appModeResetTask: AppModeResetTask? = null
    /**
     * While this is null, taps are counted but never open anything.
     */
    private var m_appModeSettings: AppModeSettings? = null
    private var m_previousColorMode: ColorManager.MODE? = null
    private var m_isColorModeReset: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        SlitteApp.setActivityRotation(this)
        registerRotationSensor(this)
        super.onCreate(savedInstanceState)

        // onResume finds the fragment by this same tag and casts it without a null check, so both
        // strings must stay identical.
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, SlittePreferenceFragment(), "PREF_FRAGMANET").commit()


        setContentColor()
        m_handler = Handler(mainLooper)

        // The web dialog defaults are restored and the dialogs are reset only when a web view
        // dialog exists; onDestroy repeats the same step.
        if (WebDialog.getInstance().webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
        // The instance is published only after setup has finished.
        prefActivity = this
    }


    public override fun onDestroy() {
        // Cleared before super.onDestroy, so the static reference is dropped as teardown starts.
        prefActivity = null
        super.onDestroy()
        if (WebDialog.getInstance().webViewDialog != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.v(TAG, "onCreateOptionsMenu")
        menuInflater.inflate(R.menu.menu_settings, menu)

        // Clearing right after inflating leaves the menu with none of the menu_settings items.
        menu.clear()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide-out-to-right exit animation is applied after the default back handling.
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
    }

    fun updateColorMode() {
        setContentColor()
        setActionBarColor()
        setStatusBarColor()
    }


    private fun setContentColor() {
        // Non-chayns apps use the tapp background color. Otherwise the screen is dark grey when
        // the open location fragment reports DARK or system dark mode is on. Example: with no
        // SlitteActivity instance the mode is null, and with dark mode off the light color is
        // used.
        if (!SlitteApp.isChaynsApp) {
            findViewById<View>(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        } else {
            val activity = SlitteActivity.instance
            val mode = activity?.navigationManager?.openChaynsLocationFragment?.colorMode
            if (mode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)) {
                findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor("#F9F9F9"))
            }
        }
    }


    override fun onPause() {
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        // Re-read on each resume, so a changed tap count or password applies on return to this
        // screen.
        m_appModeSettings = SlitteApp.appModeSettings
        val fragment = fragmentManager.findFragmentByTag("PREF_FRAGMANET") as SlittePreferenceFragment
        if (fragment.isVisible) {
            fragment.onResume()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button behaves exactly like back, including the exit animation.
        if (item.itemId==android.R.id.home) {
            onBackPressed()

        } else if (item.itemId == R.id.menu_item_settings_app_mode) {
            // Tapping this item tapCount times in a row opens the app mode settings
            m_appModeClickCount++

            if (m_appModeSettings != null && m_appModeClickCount >= m_appModeSettings!!.tapCount) {
                // Example with tapCount 5: taps one to four only count, and the fifth resets the
                // count to 0 and opens the screen.
                m_appModeClickCount = 0

                // A non-empty password requires input first; a null or empty password opens the
                // screen directly.
                if (m_appModeSettings!!.password != null && m_appModeSettings!!.password!!.length > 0) {
                    DialogManager.showInputDialog(this, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE, object : IValueCallback<String> {
                        override fun callback(value: String?) {
                            // Only an exact match opens the screen; a null or wrong entry silently
                            // does nothing.
                            if (value == null) {
                                return
                            } else if (m_appModeSettings!!.password!!.contentEquals(value)) {
                                startActivity(Intent(this@SlittePreferenceActivity, AppModePreferenceActivity::class.java))
                            }
                        }
                    }, m_appModeSettings!!.automaticClose)
                } else {
                    this.startActivity(Intent(this@SlittePreferenceActivity, AppModePreferenceActivity::class.java))
                }
            }

            // Cancelling the older task restarts the two-second window. Example: taps at 0 s and
            // 1.5 s leave a single reset at 3.5 s.
            if (m_appModeResetTask != null) {
                m_appModeResetTask?.let { m_handler?.removeCallbacks(it) }
                m_appModeResetTask = null
            }

            val task = AppModeResetTask()
            m_appModeResetTask = task
            m_handler?.postDelayed(task, APPMODE_RESET_TIME)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs on the main looper, the same thread that handles the taps, so the counter is only
     * touched from one thread.
     */
    private inner class AppModeResetTask : Runnable {
        override fun run() {
            Log.v(TAG, "AppModeResetTask")
            m_appModeClickCount = 0
        }
    }

    companion object {

        /**
         * Readable from Java as a static; only this class assigns it.
         */
        @JvmStatic
        var prefActivity: SlittePreferenceActivity? = null
            private set

        /**
         * Maximum gap in milliseconds between taps before the count resets.
         */
        private const val APPMODE_RESET_TIME = 2000L


        private val TAG = SlittePreferenceActivity::class.java.name
    }
}
