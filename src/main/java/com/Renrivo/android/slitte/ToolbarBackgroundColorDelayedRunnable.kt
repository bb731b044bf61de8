package com.Renrivo.android.slitte

/** Once the colour animation's time has passed, the bar's container keeps the new colour. */
internal class ToolbarBackgroundColorDelayedRunnable(private val runnable: ToolbarBackgroundColorRunnable) : Runnable {
    override fun run() {
        runnable.activity.rlBottomNavigationViewContainer?.setBackgroundColor(runnable.color)
    }
}
