/*
 * Copies each animated alpha value onto the bottom navigation container and the QR scanner panel,
 * skipping whichever is null. The first frame whose value is below 0.9 while animationStarted is
 * false sets that flag and posts AlphaAnimationDelayRunnable after 2000 ms.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.os.Handler

internal class AnimateMainLayoutAlphaListener(internal val activity: SlitteActivity) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float

        if (activity.rlBottomNavigationViewContainer != null) {
            activity.rlBottomNavigationViewContainer!!.alpha = value
        }

        if (activity.slidingQRScannerLayout != null) {
            activity.slidingQRScannerLayout!!.alpha = value
        }

        // Because the flag is set before posting, later frames below 0.9 return here and post
        // nothing more while it stays true.
        if (value >= 0.9f || activity.animationStarted) {
            return
        }

        activity.animationStarted = true

        Handler().postDelayed(AlphaAnimationDelayRunnable(this), 2000L)
    }
}
