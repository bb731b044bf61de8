/*
 * After the site animation ends, resets the bottom navigation selection and the status bar
 * colours. It then posts a follow-up runnable half a second later.
 */
package com.Renrivo.android.slitte

import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.google.android.material.bottomnavigation.BottomNavigationMenuView

class SiteAnimationEndRunnable(internal val action: SiteEndAction) : Runnable {
    override fun run() {
        val activity = action.listener.activity
        activity.customBottomNavigationView?.clearSelection()
        // In the chayns app, the first child of bottomNavigationView must be a
        // BottomNavigationMenuView, or the cast throws.
        if (SlitteApp.isChaynsApp()) {
            (activity.bottomNavigationView?.getChildAt(0) as BottomNavigationMenuView).setBackgroundColor(
                ContextCompat.getColor(activity, R.color.bnv_inactive_bgcolor)
            )
            activity.clearBottomViewSelection()
        }
        // The status bar colour changes only from API 23 on. Outside the chayns app, the colour
        // manager's tapp background replaces the site colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.chaynsSiteColorMode != null && activity.chaynsSiteViewColor != null) {
            var color: Int = activity.getTappBackground(activity.chaynsSiteColorMode!!, activity.chaynsSiteViewColor)
            if (!SlitteApp.isChaynsApp()) {
                color = ColorManager.getINSTANCE().tappBackground
            }
            SlitteApp.setStatusBarColor(SlitteActivity.instance, color)
        }
        // This is set after the block above, so the status bar text colour below already uses the
        // colour manager's mode.
        if (!SlitteApp.isChaynsApp()) {
            activity.chaynsSiteColorMode = ColorManager.getINSTANCE().mode
        }
        SlitteApp.setStatusBarTextColor(
            SlitteActivity.instance, activity.chaynsSiteColorMode != null &&
                    activity.chaynsSiteColorMode == ColorManager.MODE.DARK
        )
        Handler().postDelayed(SiteAnimationEndDelayedRunnable(this), 500)
    }

}
