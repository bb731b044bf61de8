package com.Renrivo.android.slitte

import android.view.View
import com.Renrivo.android.slitte.manager.LoginManager

class CheckInClickListener(private val action: CheckInDialogAction) : View.OnClickListener {

    override fun onClick(view: View) {
        LoginManager.getInstance()!!.checkIn(action.activity, action.activity.callbackManager)
    }

}
