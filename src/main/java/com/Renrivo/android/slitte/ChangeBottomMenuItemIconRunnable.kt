package com.Renrivo.android.slitte

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.material.bottomnavigation.BottomNavigationItemView

internal class ChangeBottomMenuItemIconRunnable internal constructor(
    private val itemIcon: ImageView?,
    private val rlMenuItemIcon: View,
    private val layoutParams: ViewGroup.LayoutParams,
    private val navItem: BottomNavigationItemView?,
    private val icon: Bitmap
) : Runnable {
    /**
     * Swaps the item's default icon for a custom icon view. On any exception it is only printed, and
     * the steps already done stay applied.
     */
    override fun run() {
        try {
            // hides the default icon
            if (itemIcon != null) {
                itemIcon.visibility = View.GONE
            }

            // Pass design layoutparams
            rlMenuItemIcon.layoutParams = layoutParams

            // Add relative layout to the item
            if (navItem != null) {
                // addView throws if rlMenuItemIcon already has a parent. The catch below then
                // skips the remaining steps.
                navItem.addView(rlMenuItemIcon)
            }

            // Make sure it's visible
            rlMenuItemIcon.visibility = View.VISIBLE

            // Set the generated icon to the imageview
            val menuItemIcon = rlMenuItemIcon.findViewById<ImageView>(R.id.menuItemIcon)
            // The lookup runs inside rlMenuItemIcon, so the bitmap is set only if that layout
            // contains R.id.menuItemIcon.
            menuItemIcon?.setImageBitmap(icon)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
