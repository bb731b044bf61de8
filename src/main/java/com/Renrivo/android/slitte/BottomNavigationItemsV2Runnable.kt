/*
 * Rebuilds the bottom navigation from the activity's tab list when needed, then refreshes
 * selection, badges and icon padding. A rebuild replaces the custom bottom navigation view, sizes
 * it and fills the separate bottomNavigationView menu with up to four tapps. It reads and writes
 * shared SlitteActivity state such as currentBottomTabs and isFirstStart.
 */
package com.Renrivo.android.slitte

import android.content.res.Resources
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.RelativeLayout
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.manager.TabManager
import kotlin.math.roundToInt

class BottomNavigationItemsV2Runnable(internal val activity: SlitteActivity) : Runnable {

    override fun run() {
        // A rebuild happens when there are no current tabs, when checkArrayLists returns false for
        // the current and new lists, or when isNewConfig is set. Otherwise only the steps after
        // this block run.
        if ((activity.currentBottomTabs?.size ?: 0) <= 0 || !activity.checkArrayLists(
                activity.currentBottomTabs,
                activity.bottomTabs
            ) || activity.isNewConfig
        ) {
            activity.currentBottomTabs = activity.bottomTabs
            // On the first start in the chayns app, a delayed runnable is posted one second later.
            // Clearing isFirstStart keeps later runs from posting it again.
            if (activity.isFirstStart && SlitteApp.isChaynsApp()) {
                Handler().postDelayed(
                    BottomNavigationItemsV2DelayedRunnable(this@BottomNavigationItemsV2Runnable),
                    1000
                )
                activity.isFirstStart = false
            }

            activity.customBottomNavigationView?.clearSelection()

            activity.customBottomNavigationView =
                CustomBottomNavigationView(activity, activity.currentBottomTabs)
            activity.setToolbarBackgroundColor(
                activityStart = false,
                isNewBadge = true,
                activity = activity
            )

            // height in dp, reduced by one pixel and rounded to two decimals
            val viewHeight =
                (((if (SlitteApp.isChaynsApp()) 55.5 else 56.0) - (1 / activity.resources.displayMetrics.density)).times(
                    100
                )).roundToInt() / 100.0

            // Example for the chayns app at density 2: 55.5 − 0.5 = 55.0 dp, which is 110 px. For
            // other apps at density 3: 56 − 0.333 = 55.67 dp, and 55.67 × 3 truncated gives 167
            // px. The pixel conversion uses the system density.
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (viewHeight * Resources.getSystem().displayMetrics.density).toInt()
            )
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM)
            activity.rlBottomNavigationView?.addView(
                activity.customBottomNavigationView,
                layoutParams
            )


            //add Items to bottomNavigationView
            val maxItems = activity.bottomNavigationView?.maxItemCount ?: 0
            // Items are added only when the menu exists, holds fewer than maxItemCount entries and
            // bottomTabs is not empty. The size limit is rechecked for each item.
            if (activity.bottomNavigationView?.menu != null && (activity.bottomNavigationView?.menu?.size()
                    ?: 0 < maxItems) && (activity.bottomTabs?.size
                    ?: 0) > 0
            ) {
                var tappCount = 0
                for (item in activity.bottomTabs!!) {
                    // Null and exclusive-mode tabs and tapps already in the menu are skipped.
                    // tappCount caps additions at four (0 to 3) and also sets each item's order.
                    if (tappCount <= 3 && item != null && item.layoutOptions.viewMode != LayoutOptions.ViewModes.EXCLUSIVE && activity.bottomNavigationView!!.menu.size() < maxItems && activity.bottomNavigationView?.menu?.findItem(
                            item.tappID
                        ) == null
                    ) {
                        activity.bottomNavigationView?.menu?.add(
                            Menu.NONE,
                            item.tappID,
                            tappCount,
                            item.text
                        )?.setIcon(null)?.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_WITH_TEXT
                        )
                        // The tapp id is also stored as the condensed title text.
                        activity.bottomNavigationView?.menu?.findItem(item.tappID)
                            ?.setTitleCondensed("${item.tappID}")
                        tappCount++
                    }
                }
            }
        }
        // This runs on every call, whether or not a rebuild happened.
        val currentTabId = TabManager.getINSTANCE().currentTappId
        activity.setSelectedTabItem(currentTabId)
        activity.setBottomViewSelectedItem(0)
        activity.setBottomTabBadges()
        // This is −2.5 dp in pixels, truncated toward zero. At density 3 it is −7.5, which gives
        // −7.
        val iconPos = (-2.5f * Resources.getSystem().displayMetrics.density).toInt()
        activity.customBottomNavigationView?.getMenuItemAt(0)?.iconPadding = iconPos
    }
}
