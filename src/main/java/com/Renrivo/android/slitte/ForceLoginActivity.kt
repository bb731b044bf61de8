package com.Renrivo.android.slitte

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.manager.LoginManager

/**
 * The login screen of a build that is no chayns app, when the site may only be used logged in:
 * it opens the site's login page, and closes once the user is logged in.
 */
class ForceLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginManager.getInstance()?.login(this, false)
    }

    override fun onResume() {
        super.onResume()
        if (LoginManager.getInstance()?.isLoggedIn == true) {
            finish()
        }
    }
}
