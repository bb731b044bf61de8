/*
 * Syncs the bottom navigation menu with the activity's bottom tabs. When the menu has room, it
 * adds one item per visible tab, with its icon, badge and a delayed icon-loading task. When the
 * menu is already full, it only refreshes the badges of existing items and checks the item of the
 * most recent tapp. Menu items are matched to tabs by the tapp ID stored as condensed title text,
 * so the build pass must run before the update pass can find anything. The tab list that was
 * applied is kept in currentBottomTabs, so an unchanged list returns early.
 */
package com.Renrivo.android.slitte

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.TextView

import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.Iconify
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView

/**
 * The icon loader tasks posted from run get this task and the item position as constructor
 * arguments.
 */
internal class SetBottomNavigationItemsTask(internal val activity: SlitteActivity, style: SetBottomTappsCall.IconStyle?) : Runnable {
    /**
     * Set once in init from the call's icon style, and null when no style was given; it is passed
     * to every iconAsBitmap call.
     */
    private val iconStyle: Iconify.FAIconStyle?

    private fun getBottomNavigationItemView(index: Int): BottomNavigationItemView {
        val bottomNavigationMenuView = activity.bottomNavigationView!!.getChildAt(0) as BottomNavigationMenuView
        return bottomNavigationMenuView.getChildAt(index) as BottomNavigationItemView
    }

    /**
     * Takes one of two paths: build the items when the menu is below the item limit, otherwise
     * update badges and the checked item.
     */
    override fun run() {
        // Returns early only when a non-empty list was already applied and checkArrayLists reports
        // true for it and the new list; an empty or missing current list always goes on.
        if (activity.currentBottomTabs != null && activity.currentBottomTabs?.size?.let { it > 0 } == true && activity.checkArrayLists(
                activity.currentBottomTabs, activity.bottomTabs)) {
            return
        }
        // Limit of items the navigation view accepts; it is 0 when there is no view, so the build
        // branch is then skipped.
        val totalNumberOfTapps = if (activity.bottomNavigationView != null) activity.bottomNavigationView?.maxItemCount ?: 0 else 0
        // Stored before building, so the next run compares against this list even if the build
        // below stops partway.
        activity.currentBottomTabs = activity.bottomTabs
        // Outside the chayns app the menu is always emptied, so the build branch runs every time;
        // inside it, existing items are kept and a full menu goes to the update branch.
        if (!SlitteApp.isChaynsApp) {
            activity.bottomNavigationView?.menu?.clear()
        }
        if (activity.bottomNavigationView?.menu != null && activity.bottomNavigationView?.menu?.size() ?: 0 < totalNumberOfTapps) {

            if (activity.bottomTabs != null && activity.bottomTabs?.size ?: 0 > 0) {
                // Counts the items added so far; it is both the menu order and the item view index
                // that the badge and icon tasks use.
                var counter = 0

                loop@ for (bottomTab in activity.bottomTabs.orEmpty()) {

                    // Null tabs are skipped without using up a position.
                    if (bottomTab == null) continue@loop

                    // Exclusive view-mode tabs never get a bottom item.
                    if (bottomTab.layoutOptions.viewMode === LayoutOptions.ViewModes.EXCLUSIVE) continue@loop

                    if (activity.bottomNavigationView?.menu != null) {
                        // Skips a tab once the limit is reached or when its tapp ID already has an
                        // item, so duplicate IDs yield one item.
                        if (activity.bottomNavigationView?.menu?.size() ?: 0 >= totalNumberOfTapps || activity.bottomNavigationView?.menu?.findItem(
                                bottomTab.tappID) != null) continue@loop

                        // Tabs without an icon name fall back to the plus icon.
                        val iconStr: String? = bottomTab.getIcon() ?: "fa-plus"
                        val iconBitmap = activity.iconAsBitmap(iconStr, false, false, iconStyle)

                        val iconDrawable: Drawable = BitmapDrawable(activity.resources, iconBitmap)
                        // Item ID is the tapp ID and order is the counter, all in group 0.
                        // Example: tabs 10, exclusive 11 and 12 give items 10 at position 0 and 12
                        // at position 1, and counter ends at 2.
                        activity.bottomNavigationView?.menu?.add(
                            0, bottomTab.getTappID(), counter, bottomTab.getText())
                            ?.setIcon(iconDrawable)
                            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT)

                        val menuItem = activity.bottomNavigationView?.menu?.findItem(bottomTab.getTappID())

                        // The tapp ID as text is what the update branch parses back with toInt to
                        // pair menu items with tabs.
                        menuItem?.setTitleCondensed(bottomTab.getTappID().toString())

                        // In the chayns app the item at position 4 gets no badge and no icon task
                        // here.
                        if (SlitteApp.isChaynsApp && counter == 4) continue@loop

                        // item view may not exist yet, so look it up without failing
                        val itemView = (activity.bottomNavigationView?.getChildAt(0) as? BottomNavigationMenuView)
                            ?.getChildAt(counter) as? BottomNavigationItemView

                        if (itemView != null) {
                            // A badge is shown only for non-empty suffix text with suffix type 1;
                            // any other case removes an existing badge view.
                            if (!TextUtils.isEmpty(bottomTab.getSuffix()?.getText()?.value)) {
                                val type = bottomTab.getSuffix()?.type
                                if (type != null && type == 1) {

                                    // Reuses the badge view from an earlier run or inflates a new
                                    // one; it is inflated unattached and then added by hand.
                                    val badgeView =
                                        itemView.findViewById<View>(R.id.rlBadge)
                                            ?: LayoutInflater.from(
                                                activity
                                            ).inflate(
                                                R.layout.badge_layout, itemView, false)
                                                .also {
                                                    itemView.addView(it)
                                                }


                                    val textView =
                                        badgeView.findViewById<TextView>(R.id.badge)
                                    textView?.text = bottomTab.getSuffix()?.getText()?.value
                                    textView?.visibility = View.VISIBLE


                                } else {
                                    itemView.removeView(itemView.findViewById(R.id.rlBadge))
                                }
                            } else {
                                itemView.removeView(itemView.findViewById(R.id.rlBadge))
                            }
                        }

                        val tappUrl = bottomTab.getIconUrl()
                        val tappIconBase64 = bottomTab.getIconBase64()
                        // A base64 icon wins over a URL; both are loaded by a task posted 100 ms
                        // later for this item position, and with neither the item's icon is reset.
                        if (StaticMethods.isBase64(tappIconBase64)) {
                            Handler().postDelayed(
                                BottomNavigationBase64IconTask(
                                    this,
                                    tappIconBase64,
                                    counter
                                ), 100)
                        } else if (URLUtil.isValidUrl(tappUrl)) {
                            Handler().postDelayed(
                                BottomNavigationUrlIconTask(
                                    this,
                                    tappUrl,
                                    counter
                                ), 100)
                        } else {
                            activity.resetBottomMenuItemIcon(counter)
                        }
                        counter++
                    }
                }
            }
        } else {

            // Update branch: nothing to do without tabs or without a menu.
            if (activity.bottomTabs == null || activity.bottomTabs?.size ?: 0 <= 0) return

            if (activity.bottomNavigationView?.menu == null) return

            // Each tab is checked against every menu item, so the cost is tabs times items.
            for (bottomTab in activity.bottomTabs.orEmpty()) {

                for (a in 0 until activity.bottomNavigationView!!.menu.size()) {

                    val v = getBottomNavigationItemView(a)
                    val mi = activity.bottomNavigationView!!.menu.getItem(a)

                    if (v == null || mi == null || mi.titleCondensed == null) continue

                    // Only the item whose stored tapp ID equals the tab's ID is touched.
                    if (bottomTab.getTappID() != mi.titleCondensed.toString().toInt()) continue

                    val tabSuffix = bottomTab.getSuffix()

                    if (tabSuffix != null && !TextUtils.isEmpty(tabSuffix.getText().value)) {
                        val type = tabSuffix.type
                        if (type != null && type == 1) {

                            val inflatedView = v.findViewById<View>(R.id.rlBadge)
                                ?: LayoutInflater.from(activity)
                                    .inflate(R.layout.badge_layout, v, false)
                                    ?.also {
                                        v.addView(it)
                                    }
                            val view = inflatedView?.findViewById<View>(R.id.badge) as TextView
                            view.text = tabSuffix.getText().value
                            view.visibility = View.VISIBLE

                            // Skips the badge removal below for the item that just got its badge.
                            continue
                        }
                    }

                    // reset other suffixes:
                    v.removeView(v.findViewById(R.id.rlBadge))
                }
            }


            // The most recent entry of lastTapps decides the checked item; if no menu item carries
            // that tapp ID, nothing is checked.
            if (activity.lastTapps != null && activity.lastTapps!!.size > 0 && activity.bottomNavigationView != null) {
                val tappID = activity.lastTapps!![activity.lastTapps!!.size - 1]
                var a = 0
                while (a < activity.bottomNavigationView!!.menu.size()) {
                    val mi = activity.bottomNavigationView!!.menu.getItem(a)
                    if (mi.titleCondensed != null && tappID == mi.titleCondensed.toString()
                            .toInt()
                    ) {
                        // Makes group 0 exclusively checkable, so checking this item clears the
                        // others, then stops at the first match.
                        activity.bottomNavigationView!!.menu.setGroupCheckable(0, true, true)
                        mi.isChecked = true
                        break
                    }
                    ++a
                }
            }
        }
    }

    init {
        iconStyle = if (style != null) Iconify.FAIconStyle.fromInt(style.value) else null
    }
}
