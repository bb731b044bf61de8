/*
 * Shows the chayns location on the activity, either by reusing a loaded location web view or by
 * opening the location again from the bundle. Reuse happens only when the site view exists, the
 * location is not sticky, and a location fragment with a web view exists whose tapp id is not
 * david3's. When reusing, a different location blanks the web view and schedules a reload, while
 * the same location selects the bundle's tapp through JavaScript or loads the location URL. Every
 * path ends with the bottom navigation and the QR panel fully opaque.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.tobit.utilities.logger.Log

internal class HandleLocationFragmentRunnable(
    internal val activity: SlitteActivity,
    private val stickyLocation: Boolean,
    internal val bundle: Bundle
) : Runnable {
    override fun run() {
        // A sticky location always takes the outer else path, so it is opened again even when the
        // site view already exists.
        if (activity.isChaynsSiteViewCreated && !stickyLocation) {
            val david3_tappid = activity.resources.getInteger(R.integer.david3_tappid)
            // An already loaded location fragment is reused unless it belongs to the david3 tapp
            if ((activity.navigationManager?.chaynsLocationFragment == null || activity.navigationManager?.chaynsLocationFragment!!.fragmentTappId != david3_tappid) && activity.navigationManager?.chaynsLocationFragment?.webView != null) {
                // wir kommen von ner anderen Seite als david3 und dort war schon mindestens ne Location offen
                activity.navigationManager?.chaynsLocationFragment?.webView?.onResume()
                activity.setChaynsWebviewSettings()
                // Unless the fragment is sticky, the activity takes the fragment's center icon
                // when it has one and otherwise keeps its own.
                if (activity.navigationManager?.chaynsLocationFragment == null || !activity.navigationManager?.chaynsLocationFragment!!.isStickyLocation) {
                    activity.centerIcon = if (activity.navigationManager?.chaynsLocationFragment?.centerIcon != null) activity.navigationManager?.chaynsLocationFragment?.centerIcon else activity.centerIcon
                }
                if (activity.differentLocation) {
                    activity.getChaynsViewIcon(activity.currentSiteId)
                    activity.onLocationAnimationInEnd()
                    // The old page is blanked first, and DelayedLocationReloadRunnable runs 200 ms
                    // later with this runnable as its owner.
                    activity.navigationManager?.chaynsLocationFragment?.webView?.loadUrl("about:blank")
                    Handler().postDelayed(DelayedLocationReloadRunnable(this), 200)
                    activity.centerIcon?.visibility = View.VISIBLE
                } else {
                    activity.centerIcon?.visibility = View.GONE

                    val tappIdString = bundle.getString("TAPP_ID")
                    // A TAPP_ID in the bundle selects that tapp through chayns JavaScript instead
                    // of loading the location URL.
                    if (!TextUtils.isEmpty(tappIdString)) {
                        try {
                            // The id must be numeric: "42" with additionParam "x" gives
                            // window.chayns.selectTapp({"id":42}, "x"), while "abc" throws in
                            // toInt and is only logged, so no tapp is selected.
                            val tapJS = String.format("window.chayns.selectTapp({\"id\":%d}, \"%s\")", tappIdString!!.toInt(), activity.additionParam)
                            // muss an chayns gesendet werden, legt da bissel Zeit zwischen
                            Handler().postDelayed(DelayedTappSelectRunnable(this, tapJS), 2000)
                        } catch (e: Exception) {
                            Log.e(SlitteActivity.TAG, e, "handleLocationFragment: String.format")
                        }
                    } else {
                        activity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(activity.externalUrl, activity.additionParam, bundle)
                    }
                    activity.onLocationAnimationInEnd()
                }
                // Both reuse branches end by showing the location fragment for
                // SlitteActivity.firstTappId.
                activity.navigationManager?.showHideChaynsLocationFragment(SlitteActivity.firstTappId, true)
            } else {
                // The location is opened first; the fragment is then looked up again to load the
                // URL, and if none exists the load is skipped.
                activity.navigationManager?.openChaynsLocation(bundle, true)
                activity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(activity.externalUrl, activity.additionParam, bundle)
            }
        } else {
            (activity.navigationManager?.currentFragment as? NewURLFragment)?.webView?.chaynsCalls?.tappVisibilityChanged("onLeave")
            // A current NewURLFragment has just been told onLeave, and the last selected tapp now
            // falls back to firstTappId before the location opens.
            activity.navigationManager?.lastSelectedTappId = SlitteActivity.firstTappId
            activity.navigationManager?.openChaynsLocation(bundle, true)
            activity.navigationManager?.chaynsLocationFragment?.loadLocationUrl(activity.externalUrl, activity.additionParam, bundle)
            if (activity.navigationManager?.chaynsLocationFragment == null || !activity.navigationManager?.chaynsLocationFragment!!.isStickyLocation) {
                activity.centerIcon = if (activity.navigationManager?.chaynsLocationFragment?.centerIcon != null) activity.navigationManager?.chaynsLocationFragment?.centerIcon else activity.centerIcon
            }
        }
        // Restore full opacity of the bottom navigation and the QR scanner panel
        activity.rlBottomNavigationViewContainer?.alpha = 1f
        activity.slidingQRScannerLayout?.alpha = 1f
    }
}
