/*
 * Runs after the sliding QR layout has taken its new colour. If the custom bottom navigation is
 * not already showing the target colour, it recolours the navigation, may update the navigation
 * bar, and sets the QR layout background for dark or light mode. The runnable's colorAnimation is
 * started either way.
 */
package com.Renrivo.android.slitte

import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager

class ToolbarColorCallback(private val runnable: ToolbarBackgroundColorRunnable) :
    Callback<Void?> {
    override fun callback(v: Void?) {
        if (!runnable.activity.isCurrentBackgroundColor(
                runnable.activity.customBottomNavigationView,
                runnable.color
            )
        ) {
            //change backgroundColor
            if (runnable.isSameState) {
                // With isSameState, both colours given to the view are color; otherwise startColor
                // is the second one.
                runnable.activity.customBottomNavigationView?.setViewBackgroundColor(
                    runnable.color,
                    runnable.color
                )
            } else {
                runnable.activity.customBottomNavigationView?.setViewBackgroundColor(
                    runnable.color,
                    runnable.startColor
                )
            }
            // The navigation bar colour is updated only when the QR layout is almost opaque.
            // slidingQRScannerLayout must not be null here.
            if (runnable.activity.slidingQRScannerLayout!!.alpha > 0.9f) {
                runnable.activity.setNavigationBarColor()
            }
            val isDarkMode: Boolean = if (SlitteApp.isChaynsApp()) {
                // In the chayns app dark mode comes from the system setting or a dark location
                // colour mode.
                SlitteApp.isDarkModeOn(SlitteActivity.instance) || (runnable.activity.locationColorMode === ColorManager.MODE.DARK)
                        || (!SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().mode === ColorManager.MODE.DARK)
            } else {
                // Outside the chayns app the colour manager's mode decides.
                ColorManager.getINSTANCE().mode === ColorManager.MODE.DARK
            }
            val backgroundColor: Int = if (isDarkMode) {
                ContextCompat.getColor(
                    runnable.activity,
                    R.color.fragment_background_dark_mode
                )
            } else {
                ContextCompat.getColor(
                    runnable.activity,
                    R.color.fragment_background_light_mode
                )
            }
            runnable.activity.slidingQRScannerLayout?.setBackgroundColor(backgroundColor)
        }
        // Started even when the background colour was already current.
        runnable.colorAnimation.start()
    }
}
