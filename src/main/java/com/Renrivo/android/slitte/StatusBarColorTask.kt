/*
 * Runnable that sets the activity window's status bar color to the color given at construction.
 */
package com.Renrivo.android.slitte

import android.app.Activity

class StatusBarColorTask(private val activity: Activity, private val color: Int) : Runnable {

    override fun run() {
        activity.window.statusBarColor = color
    }
}
