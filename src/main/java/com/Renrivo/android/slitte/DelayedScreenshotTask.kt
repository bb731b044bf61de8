package com.Renrivo.android.slitte

/**
 * The second screenshot of screenshot mode (TakeScreenshotsTask): the same screen once the tapp's
 * page had two more seconds to load and the bar's animations are done.
 */
class DelayedScreenshotTask(private val task: TakeScreenshotsTask) : Runnable {

    override fun run() {
        SlitteActivity.instance?.takeScreenshot(2)
    }
}
