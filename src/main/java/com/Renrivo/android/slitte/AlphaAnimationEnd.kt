package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** At the end of the wait cursor's fade-out, starts the main layout's fade-in (animator). */
internal class AlphaAnimationEnd(val animator: Animator, val activity: SlitteActivity) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        activity.runOnUiThread(AlphaAnimationEndRunnable(this))
    }
}
