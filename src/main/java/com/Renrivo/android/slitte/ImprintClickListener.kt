/*
 * Handles any click by posting a TAPPID tap-selection event on the shared event bus, built from
 * the imprint settings' tapp id and parameter.
 */
package com.Renrivo.android.slitte

import android.view.View

import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus

object ImprintClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        val imprint = SettingsManager.getINSTANCE().imprint
        EventBus.getInstance().post(OnSelectTapEvent(true, imprint.imprintTappId, imprint.imprintParam, OnSelectTapEvent.TapEventType.TAPPID, false))
    }
}
