package com.Renrivo.android.slitte

import android.view.View

/** Ten seconds after a site began to open: its centre icon makes way for the page, loaded or not. */
internal class SiteAnimationStartRunnable(private val listener: SiteAnimationListener) : Runnable {
    override fun run() {
        listener.activity.centerIcon?.visibility = View.GONE
    }
}
