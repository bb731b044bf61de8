/*
 * Runs a tapp in kiosk mode. It keeps the navigation and status bars hidden and restarts the app
 * when the user leaves. It opens the app-mode settings only after a run of quick taps, checked by
 * a password when one is set. dispatchTouchEvent counts touch-downs, and a delayed
 * AppModeResetTask clears the count after two seconds without a tap. changingAppModeSettings is
 * set before the preference screen opens and is read in onStop and onResume. While it is set,
 * leaving for the preferences does not force a restart, and coming back re-checks the settings.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.view.MotionEvent
import android.view.View
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.manager.DialogManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.tobit.utilities.logger.Log

class KioskTappActivity : ExclusiveActivity() {
    /**
     * Created on the main looper in onCreate, so the reset tasks run on the UI thread.
     */
    private var m_handler: Handler? = null
    private var m_appModeClickCount = 0
    /**
     * True from the moment the preference screen is opened until the next onResume handles the
     * return.
     */
    private var changingAppModeSettings = false
    private var m_appModeSettings: AppModeSettings? = null
    private var m_appModeResetTask: AppModeResetTask? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideNavBar()
        // The system can show the bars again, for example after a swipe, so every visibility
        // change hides them once more.
        window.decorView.setOnSystemUiVisibilityChangeListener { hideNavBar() }
        m_handler = Handler(mainLooper)
        m_urlFragment?.setIamKioskMode(true)
    }

    /**
     * Only ACTION_DOWN counts as a tap, and the event is always passed on to super afterwards.
     * Example: with tapCount 5, five touch-downs less than two seconds apart open the settings. A
     * pause of two seconds or more resets the count to 0.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            m_appModeClickCount++
            if (m_appModeSettings != null && m_appModeClickCount >= m_appModeSettings!!.tapCount) {
                m_appModeClickCount = 0
                val passwordLength = if (m_appModeSettings != null && m_appModeSettings!!.password != null) m_appModeSettings!!.password.length else 0
                if (passwordLength > 0) {
                    DialogManager.showInputDialog(this@KioskTappActivity, R.string.STR_SETTINGS_APPMODE_DIALOG_TITLE,
                        IValueCallback<String> { obj -> if (obj != null && m_appModeSettings != null && m_appModeSettings!!.password != null && m_appModeSettings!!.password.contentEquals(obj)) {// close and show preferences
                            changingAppModeSettings = true
                            startActivity(Intent(this@KioskTappActivity, AppModePreferenceActivity::class.java))
                        }
                            hideNavBar()
                        },
                        m_appModeSettings!!.automaticClose
                    )
                } else {
                    // close and show preferences
                    changingAppModeSettings = true
                    startActivity(Intent(this@KioskTappActivity, AppModePreferenceActivity::class.java))
                }
            }
            // The earlier pending reset is cancelled, so the two-second window always starts again
            // from the latest tap.
            if (m_appModeResetTask != null) {
                m_handler?.removeCallbacks(m_appModeResetTask!!)
                m_appModeResetTask = null
            }
            val task = AppModeResetTask()
            m_appModeResetTask = task
            m_handler?.postDelayed(task, 2000)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        // The settings are read again on each resume, so changes made in the preference screen
        // take effect here.
        m_appModeSettings = SlitteApp.appModeSettings
        if (changingAppModeSettings) {
            changingAppModeSettings = false
            // reset after changing back from pref
            // check change in tappId
            val t = tab
            // If the settings are null, the elvis operator falls back to the current tappID, so
            // the comparison is equal and the activity does not finish.
            if (t != null && (m_appModeSettings?.tappId ?: t.tappID) != t.tappID) {
                finish()
            } else if (m_appModeSettings != null && !m_appModeSettings!!.isEnabled) {
                finish()
            } else {
                hideNavBar()
            }
        }
        if (m_appModeSettings?.isNFCAlwaysEnabled == true) {
            EventBus.getInstance().post(OnNFCEvent(true))
        }
        try {
            EventBus.getNotificationInstance().unregister(m_busEventListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * super is never called, so Back cannot close the kiosk. While a web dialog is shown, Back is
     * passed on as an OnBackPressedEvent.
     */
    override fun onBackPressed() {
        val webDialog = WebDialog.getInstance()
        if (webDialog.isWebDialogIsShown) {
            EventBus.getInstance().post(OnBackPressedEvent())
        }
    }

    override fun onStop() {
        super.onStop()
        Log.v(TAG, "onStop")
        // A stop caused by opening the preferences is excluded here. Any other stop, when the
        // restart option is on, relaunches the splash screen as a fresh task and ends the current
        // process.
        if (!changingAppModeSettings && m_appModeSettings != null && m_appModeSettings!!.isForceRestartAfterLeaving) {
            val hIntent = Intent(this, SlitteSplashScreenActivity::class.java)
            hIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(hIntent)
            finish()
            Process.killProcess(Process.myPid())
        }
    }

    private fun hideNavBar() {
        // Navigation bar hiding:  Backwards compatible to ICS.
        var newUiOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else View.SYSTEM_UI_FLAG_VISIBLE

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Each flag is a separate bit and starts cleared, so xor here adds it to the mask.
            newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        // Immersive sticky mode from KitKat on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        window.decorView.systemUiVisibility = newUiOptions
    }

    /**
     * Posted 2000 ms after each touch-down. It runs only if no further tap cancels it first.
     */
    private inner class AppModeResetTask : Runnable {
        override fun run() {
            Log.v(TAG, "AppModeResetTask")
            m_appModeClickCount = 0
        }
    }

    companion object {
        private val TAG = KioskTappActivity::class.java.name
    }
}
