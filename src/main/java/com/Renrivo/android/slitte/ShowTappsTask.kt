/*
 * Preloads the bottom tabs after the first one. Tabs at indexes 1 through 4, or 1 through 5 when
 * the DAVID3 preference is set, get a non-current fragment, and their IDs are marked false in
 * preLoadPagesStatus. The current tapp ID is read before this loop and is handed to
 * ShowCurrentTappTask, which is posted 300 ms later.
 */
package com.Renrivo.android.slitte

import android.os.Handler

import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences

internal class ShowTappsTask(internal val parent: SetBottomNavigationItemsV2Task?) : Runnable {
    override fun run() {
        val tappId = TabManager.getINSTANCE().currentTappId
        val davidAvailable = Preferences.getPreference(SlitteApp.appContext, "PREF_DAVID3_AVAILABLE", false)
        val amountToLoad = if (davidAvailable) 5 else 4
        for ((index, tab) in parent!!.parent!!.currentBottomTabs.orEmpty().withIndex()) {
            // Index 0 is never handled here. Example: with the preference set and seven tabs,
            // indexes 1 to 5 are loaded, and index 1 also opens the DAVID3 location.
            if (index in 1..amountToLoad) {

                // if is David3-Button:
                if (index == 1 && davidAvailable) {
                    parent.parent!!.openDavid3Location(false)
                }

                parent.parent!!.navigationManager?.setFragmentNew(tab.tappID, false)
                parent.parent!!.preLoadPagesStatus!!.put(tab.tappID, false)
            }
        }
        Handler().postDelayed(ShowCurrentTappTask(this, tappId), 300)
    }

}
