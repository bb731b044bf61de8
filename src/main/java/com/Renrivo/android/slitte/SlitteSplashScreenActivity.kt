package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The app's start over again (KioskTappActivity restarts the app through it): it opens the main
 * screen as a new task and closes.
 */
class SlitteSplashScreenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val main = Intent(this, SlitteActivity::class.java)
        main.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(main)
        finish()
    }
}
