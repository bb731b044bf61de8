/*
 * When the view is clicked, starts a LoginManager check-in with the dialog action's activity and
 * callback manager.
 */
package com.Renrivo.android.slitte

import android.view.View
import com.Renrivo.android.slitte.manager.LoginManager

class CheckInClickListener(private val action: CheckInDialogAction) : View.OnClickListener {

    override fun onClick(view: View) {
        LoginManager.instance!!.checkIn(action.activity, action.activity.callbackManager)
    }

}
