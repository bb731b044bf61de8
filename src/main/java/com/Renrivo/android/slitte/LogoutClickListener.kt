/*
 * Logs the user out through the shared login manager on any click, passing false.
 */
package com.Renrivo.android.slitte

import android.view.View

import com.Renrivo.android.slitte.manager.LoginManager

object LogoutClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        LoginManager.instance!!.logout(false)
    }
}
