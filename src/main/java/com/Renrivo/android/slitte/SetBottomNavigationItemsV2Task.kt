package com.Renrivo.android.slitte

import android.os.Handler

/** Preloads the bottom tapps, then shows the current one (ShowTappsTask). */
internal class SetBottomNavigationItemsV2Task(internal val parent: SlitteActivity?) : Runnable {
    override fun run() {
        Handler().post(ShowTappsTask(this))
    }
}
