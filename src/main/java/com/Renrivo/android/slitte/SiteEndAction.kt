package com.Renrivo.android.slitte

/** The end of a site's grow animation, posted to the content's queue: runs SiteAnimationEndRunnable. */
class SiteEndAction(val listener: SiteAnimationListener) : Runnable {
    override fun run() {
        SiteAnimationEndRunnable(this).run()
    }
}
