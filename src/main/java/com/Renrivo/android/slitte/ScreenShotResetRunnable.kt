package com.Renrivo.android.slitte

/**
 * Screenshot mode, once the session had its time to open (ScreenShotSessionRunnable): the main
 * screen goes back to its first tapp, its page loaded anew for the logged-in user, and the
 * screenshots are taken (TakeScreenshotsTask).
 */
internal class ScreenShotResetRunnable(private val sessionRunnable: ScreenShotSessionRunnable) : Runnable {

    override fun run() {
        val activity = SlitteActivity.instance ?: return
        activity.selectFirstTapp()
        activity.navigationManager?.removeFragment(SlitteActivity.firstTappId)
        activity.navigationManager?.setFragmentNew(SlitteActivity.firstTappId, true)
        SlitteActivity.UIHandler?.post(TakeScreenshotsTask(activity))
    }
}
