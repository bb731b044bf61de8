package com.Renrivo.android.slitte

/** After the reused site view was cleared: the new location's page loads in it. */
internal class DelayedLocationReloadRunnable(private val runnable: HandleLocationFragmentRunnable) : Runnable {
    override fun run() {
        val activity = runnable.activity
        activity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(activity.externalUrl, activity.additionParam, runnable.bundle)
    }
}
