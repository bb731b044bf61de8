package com.Renrivo.android.slitte

/** Two seconds into the main layout's fade-in: the faded views are shown fully. */
internal class AlphaAnimationDelayRunnable(private val listener: AnimateMainLayoutAlphaListener) : Runnable {
    override fun run() {
        listener.activity.rlBottomNavigationViewContainer?.alpha = 1f
        listener.activity.slidingQRScannerLayout?.alpha = 1f
    }
}
