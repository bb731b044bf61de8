package com.Renrivo.android.slitte

/** Half a second after the site's grow animation ended and its colours were set: the site view is shown. */
internal class SiteAnimationEndDelayedRunnable(private val runnable: SiteAnimationEndRunnable) : Runnable {
    override fun run() {
        runnable.action.listener.activity.onLocationAnimationInEnd()
    }
}
