package com.Renrivo.android.slitte

/** Tells the shown site's page which tapp to select (window.chayns.selectTapp). */
internal class DelayedTappSelectRunnable(private val runnable: HandleLocationFragmentRunnable, private val js: String) : Runnable {
    override fun run() {
        runnable.activity.navigationManager?.chaynsLocationFragment?.webView?.evaluateJavascript(js, null)
    }
}
