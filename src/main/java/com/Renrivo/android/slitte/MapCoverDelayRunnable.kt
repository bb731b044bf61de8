package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout

/** A tap on the map cover, once the keyboard is hidden: the scanner panel closes. */
internal class MapCoverDelayRunnable(private val listener: MapCoverTouchListener) : Runnable {
    override fun run() {
        listener.activity.slidingQRScannerLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
}
