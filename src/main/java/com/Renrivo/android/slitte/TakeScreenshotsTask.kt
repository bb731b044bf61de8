/*
 * Calls takeScreenshot(1), then posts a DelayedScreenshotTask wrapping itself to the UI handler
 * 2000 ms later.
 */
package com.Renrivo.android.slitte

class TakeScreenshotsTask(private val activity: SlitteActivity) : Runnable {

    override fun run() {
        activity.takeScreenshot(1)
        SlitteActivity.UIHandler?.postDelayed(DelayedScreenshotTask(this), 2000L)
    }
}
