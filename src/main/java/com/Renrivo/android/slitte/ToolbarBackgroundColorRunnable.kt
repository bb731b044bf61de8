/*
 * Carries precomputed toolbar colours. run() colours moreBottomTabs and schedules a delayed
 * runnable after the navigation animation duration. It then hands itself to ToolbarColorCallback,
 * which reads these fields once the sliding QR layout colour is set and starts colorAnimation.
 */
package com.Renrivo.android.slitte

import android.animation.ValueAnimator
import android.os.Handler

class ToolbarBackgroundColorRunnable(
    internal val activity: SlitteActivity,
    internal val isSameState: Boolean,
    internal val moreBottomColor: Int,
    internal val moreBottomTextColor: Int,
    internal val nameColor: Int,
    internal val iconColor: Int,
    internal val moreBottomStartColor: Int,
    internal val color: Int,
    internal val greyColor: Int,
    internal val startColor: Int,
    internal val colorAnimation: ValueAnimator
) :
    Runnable {

    override fun run() {
        // When the state is unchanged, moreBottomColor is also passed as the start colour;
        // otherwise moreBottomStartColor is passed.
        if (isSameState) {
            activity.moreBottomTabs?.setBackgroundColor(
                moreBottomColor,
                moreBottomTextColor,
                moreBottomColor,
                nameColor,
                iconColor
            )
        } else {
            activity.moreBottomTabs?.setBackgroundColor(
                moreBottomColor,
                moreBottomTextColor,
                moreBottomStartColor,
                nameColor,
                iconColor
            )
        }
        Handler().postDelayed(
            ToolbarBackgroundColorDelayedRunnable(this@ToolbarBackgroundColorRunnable),
            activity.resources.getInteger(R.integer.navigation_animation_duration).toLong()
        )
        // This runnable does not start colorAnimation itself. ToolbarColorCallback starts it, and
        // that callback is registered only when slidingQRScannerLayout is not null.
        activity.slidingQRScannerLayout
            ?.setSlidingColor(
                color, greyColor, activity.locationColorMode,
                ToolbarColorCallback(this@ToolbarBackgroundColorRunnable)
            )
    }
}
