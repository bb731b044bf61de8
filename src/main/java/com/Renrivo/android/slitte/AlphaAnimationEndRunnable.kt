/*
 * Starts the owner's animator first, then tells the owner's activity to handle a screen size
 * change with true and 0.
 */
package com.Renrivo.android.slitte

internal class AlphaAnimationEndRunnable(private val owner: AlphaAnimationEnd) : Runnable {
    override fun run() {
        owner.animator.start()
        owner.activity.handleScreenSizeChanged(true, 0)
    }
}
