package com.Renrivo.android.slitte

import android.os.Bundle
import android.widget.CheckBox

/**
 * The app-mode settings, opened by the hidden unlock of the settings screen and the kiosk: whether
 * users may log in and out on this device. A change applies at once and is kept for the next start.
 */
class AppModePreferenceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_mode_preference)
        val settings = SlitteApp.appModeSettings

        val cbDeactivateLogin = findViewById<CheckBox>(R.id.cbDeactivateLogin)
        cbDeactivateLogin.isChecked = settings.isDeactivateLogin
        cbDeactivateLogin.setOnCheckedChangeListener { _, checked ->
            settings.isDeactivateLogin = checked
            settings.store(this)
        }

        val cbDeactivateLogout = findViewById<CheckBox>(R.id.cbDeactivateLogout)
        cbDeactivateLogout.isChecked = settings.isDeactivateLogout
        cbDeactivateLogout.setOnCheckedChangeListener { _, checked ->
            settings.isDeactivateLogout = checked
            settings.store(this)
        }
    }
}
