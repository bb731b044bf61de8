/*
 * Reacts to the site view animation. Its start pauses the current web page and schedules a
 * runnable ten seconds later. Its end posts a SiteEndAction onto rlChaynsContent.
 */
package com.Renrivo.android.slitte

import android.os.Handler
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import com.Renrivo.android.slitte.fragments.NewURLFragment

class SiteAnimationListener(val activity: SlitteActivity) : Animation.AnimationListener {
    override fun onAnimationStart(paramAnimation: Animation) {
        val currentFragment: Fragment? =
            activity.navigationManager?.currentFragment

        if (currentFragment is NewURLFragment) {
            // Only a NewURLFragment has a web view to pause here.
            currentFragment.webView?.onPause()
        }

        activity.chaynsSiteViewCreated = true

        Handler().postDelayed(
            SiteAnimationStartRunnable(this@SiteAnimationListener),
            10000
        )
    }

    override fun onAnimationEnd(paramAnimation: Animation) {
        // Posting moves the end work onto the view's message queue instead of running it inside
        // the animation callback.
        activity.rlChaynsContent?.post(SiteEndAction(this))
    }

    override fun onAnimationRepeat(paramAnimation: Animation) {
        // nothing
    }

}
