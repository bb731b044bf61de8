package com.Renrivo.android.slitte

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager

/**
 * The base of the app's settings screens: an action bar with an up button, which with the status
 * bar takes the colour of the current colour mode (dark: when the main screen's open location or
 * the system is dark in the chayns app, when the site is dark otherwise; light: the site's colour).
 */
open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActionBarColor()
        setStatusBarColor()
    }

    private fun isDark(): Boolean = if (SlitteApp.isChaynsApp()) {
        SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK
                || SlitteApp.isDarkModeOn(this)
    } else {
        ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK
    }

    private fun barColor(): Int = if (isDark()) {
        ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)
    } else {
        ColorManager.getINSTANCE().toolbar
    }

    fun setActionBarColor() {
        supportActionBar?.setBackgroundDrawable(ColorDrawable(barColor()))
    }

    fun setStatusBarColor() {
        SlitteApp.setStatusBarColor(this, barColor())
        // both bar colours are dark enough for light icons
        SlitteApp.setStatusBarTextColor(this, true)
    }
}
