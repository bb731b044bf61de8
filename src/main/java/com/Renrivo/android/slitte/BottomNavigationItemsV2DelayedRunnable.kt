/*
 * When posted, runs a SetBottomNavigationItemsV2Task for the parent's activity directly on this
 * runnable's thread.
 */
package com.Renrivo.android.slitte

internal class BottomNavigationItemsV2DelayedRunnable(private val parent: BottomNavigationItemsV2Runnable) : Runnable {
    override fun run() {
        SetBottomNavigationItemsV2Task(parent.activity).run()
    }
}
